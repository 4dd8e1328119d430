// Stand-in for firebase-auth's AuthResult (not served here): the user signed in and whether the account is new.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public class AuthResult {
    private final FirebaseUser user;
    private final AdditionalUserInfo info;

    AuthResult(FirebaseUser user, boolean isNewUser) { this.user = user; info = new AdditionalUserInfo(isNewUser); }

    @Nullable public FirebaseUser getUser() { return user; }
    @Nullable public AdditionalUserInfo getAdditionalUserInfo() { return info; }
}
