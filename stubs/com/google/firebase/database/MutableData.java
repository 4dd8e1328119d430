// Stand-in for firebase-database's MutableData (not served here): the value a transaction reads and sets.
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MutableData {
    Object value;

    MutableData(Object value) { this.value = value; }

    @SuppressWarnings("unchecked")
    @Nullable public <T> T getValue(@NonNull Class<T> valueType) { return (T) FirebaseDatabase.convert(value, valueType); }

    public void setValue(@Nullable Object value) { this.value = value; }
}
