package com.elrerex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elrerex.app.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void mainActivityRegistersBothPluginsAndAnswersThePage() throws Exception {
        AndroidHost host = new AndroidHost();
        assertNotNull(host.bridge().getPlugin("VpnProtectionBridge"));
        assertNotNull(host.bridge().getPlugin("GoogleAuthBridge"));

        JSONObject answer = new JSONObject(host.call("VpnProtectionBridge", "getStatus", new JSONObject()));
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("available"));
    }
}
