// Stand-in for play-services-base's GoogleApiClient (left out of this build): nothing to connect to, so it never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public void stopAutoManage(@NonNull FragmentActivity activity) {}

    public static final class Builder {
        public Builder(@NonNull Context context) {}
        public Builder addApi(Object api, GoogleSignInOptions options) { return this; }
        /**
         * The listener is dropped; the real auto-manage ties connecting and disconnecting to the
         * activity's lifecycle.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(); }
    }
}
