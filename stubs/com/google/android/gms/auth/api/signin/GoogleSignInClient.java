// Stand-in for Google sign-in's client (see GoogleSignIn): it keeps no session, so signing out
// always succeeds, and the sign-in intent opens the account picker.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    public static final String ACTION_PICK_ACCOUNT = "com.google.android.gms.auth.api.signin.PICK_ACCOUNT";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_PICK_ACCOUNT).putExtra("serverClientId", options.serverClientId);
    }
}
