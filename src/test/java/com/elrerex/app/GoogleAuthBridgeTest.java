package com.elrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elrerex.app.host.AndroidHost;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthBridgeTest {
    private final AndroidHost host = new AndroidHost();

    private JSONObject call(String methodName, String clientId) throws Exception {
        String answer = host.call("GoogleAuthBridge", methodName, new JSONObject().put("clientId", clientId));
        return answer == null ? null : new JSONObject(answer);
    }

    /** Opens the picker; returns the intent that it was opened with. */
    private Intent openPicker() throws Exception {
        assertNull(call("signIn", "web-client"));
        return shadowOf(host.activity).peekNextStartedActivityForResult().intent;
    }

    private JSONObject answer(int resultCode, Intent data) throws Exception {
        return new JSONObject(host.answer(resultCode, data));
    }

    private String rejection(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    private Intent picked(String extras) throws Exception {
        return AndroidHost.resultData(new JSONObject(extras));
    }

    @Test
    public void signInReturnsThePickedAccount() throws Exception {
        Intent picker = openPicker();
        assertEquals(GoogleSignInClient.ACTION_PICK_ACCOUNT, picker.getAction());
        assertEquals("web-client", picker.getStringExtra("serverClientId"));
        JSONObject account = answer(Activity.RESULT_OK,
                picked("{idToken: 'token-1', email: 'ana@example.org', displayName: 'Ana'}")).getJSONObject("data");
        assertEquals("token-1", account.getString("credential"));
        assertEquals("ana@example.org", account.getString("email"));
        assertEquals("Ana", account.getString("name"));
    }

    @Test
    public void signInRejectionsLeaveItOpenForANewTry() throws Exception {
        assertEquals("Google client ID is missing.", rejection(call("signIn", "  ")));
        openPicker();
        assertEquals("Google sign-in is already in progress.",
                rejection(call("signIn", "web-client")));
        assertEquals("Google sign-in did not return a result.", rejection(answer(Activity.RESULT_CANCELED, null)));
        openPicker();
        assertEquals("Google sign-in failed with code 12501 (SIGN_IN_CANCELLED).",
                rejection(answer(Activity.RESULT_CANCELED, picked("{statusCode: 12501}"))));
        openPicker();
        assertEquals("Google sign-in did not return an ID token.",
                rejection(answer(Activity.RESULT_OK, picked("{email: 'ana@example.org'}"))));
        assertEquals(GoogleSignInClient.ACTION_PICK_ACCOUNT, openPicker().getAction());
    }

    @Test
    public void signOutResolvesBeforeAndAfterSignIn() throws Exception {
        assertTrue(call("signOut", "").getBoolean("success"));
        openPicker();
        host.answer(Activity.RESULT_OK, picked("{idToken: 'token-1'}"));
        assertTrue(call("signOut", "").getBoolean("success"));
    }
}
