// Stand-in for play-services-auth's GoogleSignInApi (not in this build). No Google screen: the sign-in intent is
// answered by whoever receives it (a test, through the activity result) with the chosen account in EXTRA_EMAIL and
// EXTRA_DISPLAY_NAME. The account's id token reads "gid|<email>|<display name>", which the FirebaseAuth stand-in reads.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import androidx.annotation.Nullable;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "googleSignIn.email";
    public static final String EXTRA_DISPLAY_NAME = "googleSignIn.displayName";

    /**
     * The client is ignored; the real API builds an intent for Google's sign-in screen from the
     * client's options.
     */
    public Intent getSignInIntent(GoogleApiClient client) { return new Intent(ACTION_SIGN_IN); }

    public GoogleSignInResult getSignInResultFromIntent(@Nullable Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) return new GoogleSignInResult(null, new Status(12500, "No Google account was chosen"));
        String name = data.getStringExtra(EXTRA_DISPLAY_NAME);
        return new GoogleSignInResult(new GoogleSignInAccount("gid|" + email + (name == null ? "" : "|" + name)), Status.RESULT_SUCCESS);
    }
}
