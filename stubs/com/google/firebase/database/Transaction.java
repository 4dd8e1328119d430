// Stand-in for firebase-database's Transaction (not served here): the handler's result is written to the
// in-memory tree with no other write between its read and that write.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class Transaction {
    public interface Handler {
        @NonNull Result doTransaction(@NonNull MutableData currentData);

        void onComplete(@Nullable DatabaseError error, boolean committed, @Nullable DataSnapshot currentData);
    }

    public static class Result {
        final MutableData data;

        Result(MutableData data) { this.data = data; }
    }

    /**
     * Only success exists here; the real class also offers abort().
     */
    @NonNull public static Result success(@NonNull MutableData resultData) { return new Result(resultData); }
}
