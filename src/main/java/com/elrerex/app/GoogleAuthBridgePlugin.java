/*
 * Exposes Google Sign-In to the Capacitor web layer. signIn builds a client for the given client
 * ID that asks for email, profile and an ID token. It signs out any cached account and then opens
 * the sign-in activity. handleSignInResult receives that activity's result and resolves the
 * original call with the token, email and name. signInInProgress blocks overlapping attempts until
 * a result arrives or launching fails. signOut uses the client from the last signIn.
 */
package com.elrerex.app;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

@CapacitorPlugin(
        name = "GoogleAuthBridge"
)
public class GoogleAuthBridgePlugin extends Plugin {
    /**
     * Null until the first signIn and replaced by each one.
     */
    private GoogleSignInClient googleSignInClient;
    private boolean signInInProgress = false;

    @PluginMethod
    public void signIn(final PluginCall call) {
        // A second call while one is pending is rejected rather than queued.
        if (this.signInInProgress) {
            call.reject("Google sign-in is already in progress.");
            return;
        }

        // A missing key and a blank value are both treated as missing.
        final String clientId = call.getString("clientId", "").trim();
        if (clientId.isEmpty()) {
            call.reject("Google client ID is missing.");
            return;
        }

        final GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestIdToken(clientId)
                .build();
        this.googleSignInClient = GoogleSignIn.getClient(this.getContext(), options);
        this.signInInProgress = true;

        // Sign out first so the account picker is always shown.
        this.googleSignInClient.signOut().addOnCompleteListener((task) -> {
            try {
                // The string must match the name of the @ActivityCallback method below. The intent
                // is launched whether or not the sign-out succeeded, since the task is not
                // checked.
                this.startActivityForResult(call, this.googleSignInClient.getSignInIntent(), "handleSignInResult");
            } catch (Exception error) {
                this.signInInProgress = false;
                call.reject("Unable to open Google sign-in.", error);
            }
        });
    }

    @ActivityCallback
    private void handleSignInResult(final PluginCall call, final ActivityResult result) {
        // Cleared before any other check, so any outcome allows a new attempt.
        this.signInInProgress = false;
        if (call == null) {
            return;
        }

        if (result == null || result.getData() == null) {
            call.reject("Google sign-in did not return a result.");
            return;
        }

        final Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
        try {
            // getResult throws ApiException on failure. The rejection message gives the numeric
            // status code and its name from GoogleSignInStatusCodes.
            final GoogleSignInAccount account = task.getResult(ApiException.class);
            final String credential = account.getIdToken();
            // A blank token is rejected just like a missing one.
            if (credential == null || credential.trim().isEmpty()) {
                call.reject("Google sign-in did not return an ID token.");
                return;
            }

            final JSObject ret = new JSObject();
            ret.put("credential", credential);
            ret.put("email", account.getEmail());
            ret.put("name", account.getDisplayName());
            call.resolve(ret);
        } catch (ApiException error) {
            final int statusCode = error.getStatusCode();
            final String status = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
            call.reject("Google sign-in failed with code " + statusCode + " (" + status + ").");
        }
    }

    @PluginMethod
    public void signOut(final PluginCall call) {
        // Nothing to sign out of before the first signIn, so the call succeeds at once.
        if (this.googleSignInClient == null) {
            call.resolve();
            return;
        }

        // Resolves when sign-out completes, whether it succeeded or failed.
        this.googleSignInClient.signOut().addOnCompleteListener((task) -> call.resolve());
    }
}
