// Stand-in for play-services-auth's GoogleSignInResult (not in this build); Status is the real one.
package com.google.android.gms.auth.api.signin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult implements Result {
    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) { this.account = account; this.status = status; }

    public boolean isSuccess() { return status.isSuccess(); }
    @Nullable public GoogleSignInAccount getSignInAccount() { return account; }
    @NonNull public Status getStatus() { return status; }
}
