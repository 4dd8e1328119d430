// Stand-in for firebase-database's DatabaseReference (not served here): a path in the in-memory tree.
package com.google.firebase.database;

import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, List<String> path) { super(db, path, null, null); }

    /**
     * Keys are not checked; the real reference rejects paths containing '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String path) {
        List<String> p = new ArrayList<>(this.path);
        p.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(db, p);
    }

    // A new child under a key that sorts after every earlier one.
    public DatabaseReference push() { return child(db.pushKey()); }

    // Written at once; null removes the node.
    public Task<Void> setValue(@Nullable Object value) {
        db.write(path, value);
        return Tasks.forResult(null);
    }

    // Runs the handler on the current value and writes its result at once; onComplete on the main looper.
    public void runTransaction(Transaction.Handler handler) { db.transact(path, handler); }

    // Everything is in memory already.
    public void keepSynced(boolean keepSynced) {}
}
