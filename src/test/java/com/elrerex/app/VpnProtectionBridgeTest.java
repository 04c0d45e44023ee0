package com.elrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.elrerex.app.host.AndroidHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnProtectionBridgeTest {
    private final AndroidHost host = new AndroidHost();
    private final Context context = host.activity;

    private JSONObject call(String methodName, String options) throws Exception {
        String answer = host.call("VpnProtectionBridge", methodName, new JSONObject(options));
        return answer == null ? null : new JSONObject(answer);
    }

    private String lastServiceAction() {
        return host.startedServices.get(host.startedServices.size() - 1).getAction();
    }

    @Test
    public void syncConfigStoresShieldsAndNormalizedSites() throws Exception {
        JSONObject status = call("syncConfig", "{protection: {gambling: true, social: false, adult: 'no'},"
                + " sites: ['https://www.Example.com/path', 'example.com:8080', '', 'Reddit.com']}").getJSONObject("data");
        assertEquals(1, status.getInt("enabledCount"));
        assertEquals(2, status.getInt("siteCount"));
        assertEquals("[\"example.com\",\"reddit.com\"]", VpnProtectionStore.getSites(context).toString());
        assertTrue(VpnProtectionStore.getProtection(context).getBoolean("gambling"));
    }

    @Test
    public void getStatusAnswersTheStoredStatus() throws Exception {
        VpnProtectionStore.recordBlockedDomain(context, "www.bet365.com");
        VpnProtectionStore.recordQueryDomain(context, "news.example.org");
        VpnProtectionStore.setLastError(context, null);
        VpnProtectionStore.setLastState(context, "VPN tunnel active");
        VpnProtectionStore.setRunning(context, true);

        JSONObject status = call("getStatus", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("available"));
        assertTrue(status.getBoolean("running"));
        assertEquals("www.bet365.com", status.getString("lastBlockedDomain"));
        assertFalse(status.getString("lastBlockedAt").isEmpty());
        assertEquals("news.example.org", status.getString("lastQueryDomain"));
        assertFalse(status.getString("lastQueryAt").isEmpty());
        assertEquals("", status.getString("lastError"));
        assertEquals("VPN tunnel active", status.getString("lastState"));
    }

    @Test
    public void startWaitsForVpnConsentAndStartsTheService() throws Exception {
        // Refused: rejected, no service; the config sent with it is saved all the same.
        assertNull(call("start", "{protection: {gambling: true}, sites: ['example.com']}"));
        assertEquals("VPN permission was cancelled.", new JSONObject(host.answer(Activity.RESULT_CANCELED, null))
                .getJSONObject("error").getString("message"));
        assertTrue(host.startedServices.isEmpty());

        // Approved: a bare start keeps the stored config.
        assertNull(call("start", "{}"));
        JSONObject status = new JSONObject(host.answer(Activity.RESULT_OK, null)).getJSONObject("data");
        assertTrue(status.getBoolean("running"));
        assertEquals(1, status.getInt("siteCount"));
        assertEquals(ElrerexVpnService.ACTION_START, lastServiceAction());

        // Consent already given: started at once; one field alone is not saved.
        ShadowVpnService.setPrepareResult(null);
        status = call("start", "{protection: {}}").getJSONObject("data");
        assertTrue(status.getBoolean("running"));
        assertEquals(1, status.getInt("enabledCount"));
        assertEquals(2, host.startedServices.size());
    }

    @Test
    public void stopSendsTheStopActionToTheService() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        call("start", "{}");
        assertFalse(call("stop", "{}").getJSONObject("data").getBoolean("running"));
        assertEquals(ElrerexVpnService.ACTION_STOP, lastServiceAction());
    }
}
