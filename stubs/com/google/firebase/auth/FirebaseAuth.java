// Stand-in for firebase-auth's FirebaseAuth (not served here): accounts kept in memory for this JVM, one instance.
package com.google.firebase.auth;

import androidx.annotation.Nullable;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser current;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    @Nullable public synchronized FirebaseUser getCurrentUser() { return current; }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Every failure is a plain Exception with a message, not the real typed FirebaseAuth
        // exceptions, and neither the email format nor the real six-character password minimum is
        // checked.
        if (users.containsKey(email)) return Tasks.forException(new Exception("The email address is already in use by another account."));
        passwords.put(email, password);
        return signIn(email, null, true);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!users.containsKey(email)) return Tasks.forException(new Exception("There is no user record corresponding to this identifier. The user may have been deleted."));
        if (!password.equals(passwords.get(email))) return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        return signIn(email, null, false);
    }

    // The Google id token of the sign-in stand-in reads "gid|<email>|<display name>".
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] t = credential.idToken == null ? new String[0] : credential.idToken.split("\\|", 3);
        if (t.length < 2 || !t[0].equals("gid")) return Tasks.forException(new Exception("The supplied auth credential is malformed or has expired."));
        return signIn(t[1], t.length > 2 ? t[2] : null, !users.containsKey(t[1]));
    }

    public synchronized void signOut() { current = null; }

    private Task<AuthResult> signIn(String email, String name, boolean isNew) {
        FirebaseUser user = users.get(email);
        if (user == null) users.put(email, user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), email, name));
        current = user;
        // Tasks.forResult gives a task that is already complete, where the real calls finish
        // later, after a round trip to the service.
        return Tasks.forResult(new AuthResult(user, isNew));
    }
}
