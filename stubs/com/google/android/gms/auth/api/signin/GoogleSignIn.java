// Stand-in for Google sign-in (play-services-auth), which needs Google Play services and Google's
// account servers. The sign-in intent is an account picker that whoever plays the user answers:
// extras idToken, email and displayName carry the chosen account, or statusCode a failure.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        int statusCode = data.getIntExtra("statusCode", CommonStatusCodes.SUCCESS);
        if (statusCode != CommonStatusCodes.SUCCESS) {
            return Tasks.forException(new ApiException(new Status(statusCode)));
        }
        return Tasks.forResult(new GoogleSignInAccount(
                data.getStringExtra("idToken"), data.getStringExtra("email"), data.getStringExtra("displayName")));
    }
}
