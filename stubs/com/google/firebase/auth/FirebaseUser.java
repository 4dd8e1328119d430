// Stand-in for firebase-auth's FirebaseUser (not served here): an account of the in-memory FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid, email, displayName;

    FirebaseUser(String uid, String email, String displayName) { this.uid = uid; this.email = email; this.displayName = displayName; }

    @NonNull public String getUid() { return uid; }
    @Nullable public String getEmail() { return email; }
    @Nullable public String getDisplayName() { return displayName; }
    // Stand-in accounts carry no photo.
    @Nullable public Uri getPhotoUrl() { return null; }
    // No mail leaves this machine: the task just succeeds.
    public Task<Void> sendEmailVerification() { return Tasks.forResult(null); }
}
