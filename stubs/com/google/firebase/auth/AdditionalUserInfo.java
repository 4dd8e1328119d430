// Stand-in for firebase-auth's AdditionalUserInfo (not served here).
package com.google.firebase.auth;

public class AdditionalUserInfo {
    private final boolean newUser;

    AdditionalUserInfo(boolean newUser) { this.newUser = newUser; }

    public boolean isNewUser() { return newUser; }
}
