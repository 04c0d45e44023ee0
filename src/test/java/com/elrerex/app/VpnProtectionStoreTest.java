package com.elrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnProtectionStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String match(String domain) {
        VpnProtectionStore.BlockMatch match = VpnProtectionStore.findBlockMatch(context, domain);
        return match == null ? null : match.category + " " + match.reason;
    }

    @Test
    public void findBlockMatchKeepsItsOrder() throws Exception {
        VpnProtectionStore.saveConfig(context,
                new JSONObject("{gambling: true, gaming: false, social: true}"),
                new JSONArray("['example.com', 'bet365.com', 'google.com', 'googleapis.com']"));
        // The safe list beats every rule, subdomains included.
        assertNull(match("accounts.google.com"));
        assertNull(match("maps.googleapis.com"));
        // Custom sites come before categories; a subdomain matches, a longer name does not.
        assertEquals("Custom bet365.com", match("www.bet365.com"));
        assertEquals("Custom example.com", match("news.example.com"));
        assertNull(match("badexample.com"));
        // Categories in CATEGORY_IDS order, domains before keywords.
        assertEquals("Gambling draftkings.com", match("casino.draftkings.com"));
        assertEquals("Gambling poker", match("pokerreels.net"));
        assertEquals("Social Media reels", match("reels.net"));
        // A disabled category never matches.
        assertNull(match("store.steampowered.com"));
    }

    @Test
    public void normalizeSiteKeepsTheBareHost() {
        assertEquals("example.com", VpnProtectionStore.normalizeSite("  HTTPS://WWW.Example.com:8080/path?q=1 "));
        assertEquals("sub.www.example.com", VpnProtectionStore.normalizeSite("http://sub.www.example.com"));
        assertEquals("", VpnProtectionStore.normalizeSite(null));
    }

    @Test
    public void corruptStoredJsonReadsBackAsEmpty() throws Exception {
        context.getSharedPreferences("elrerex_vpn_protection", Context.MODE_PRIVATE).edit()
                .putString("protection", "{gambling: tr").putString("sites", "[\"example.com\"").commit();
        assertEquals(0, VpnProtectionStore.getProtection(context).length());
        assertEquals(0, VpnProtectionStore.getSites(context).length());
        assertNull(VpnProtectionStore.findBlockMatch(context, "www.bet365.com"));
    }
}
