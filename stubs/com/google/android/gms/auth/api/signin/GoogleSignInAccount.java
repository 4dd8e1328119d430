// Stand-in for play-services-auth's GoogleSignInAccount (not in this build): the chosen account's id token.
package com.google.android.gms.auth.api.signin;

import androidx.annotation.Nullable;

/**
 * Holds only the id token, unlike the real account, which also gives the id, email, display name
 * and photo.
 */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) { this.idToken = idToken; }

    @Nullable public String getIdToken() { return idToken; }
}
