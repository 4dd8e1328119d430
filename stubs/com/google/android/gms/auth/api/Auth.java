// Stand-in for play-services-auth's Auth (not in this build): the Google sign-in API entry points.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class Auth {
    // Token handed to GoogleApiClient.Builder.addApi; play-services-base's Api type is not in this build.
    public static final Object GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();
}
