package com.elrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.elrerex.app.host.AndroidHost;
import com.elrerex.app.host.LocalDns;
import com.elrerex.app.host.LoopbackTunnel;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ElrerexVpnServiceTest {
    private LoopbackTunnel tunnel;
    private AndroidHost host;
    private Context context;

    @Before
    public void setUp() throws Exception {
        tunnel = new LoopbackTunnel();
        ShadowVpnService.setPrepareResult(null);
        host = new AndroidHost();
        context = host.activity;
        host.call("VpnProtectionBridge", "syncConfig",
                new JSONObject("{protection: {gambling: true}, sites: ['example.com', 'google.com']}"));
    }

    @After
    public void tearDown() throws Exception {
        tunnel.close();
    }

    private byte[] query(String name, int type) throws Exception {
        tunnel.send(LoopbackTunnel.dnsQueryPacket(name, type, 53));
        return tunnel.receive(5000);
    }

    private int readShort(byte[] packet, int offset) {
        return ((packet[offset] & 0xff) << 8) | (packet[offset + 1] & 0xff);
    }

    @Test
    public void blockedNamesGetAZeroAddress() throws Exception {
        host.call("VpnProtectionBridge", "start", new JSONObject());
        byte[] reply = query("www.bet365.com", 1);
        assertEquals(List.of("0.0.0.0"), LoopbackTunnel.answerAddresses(reply));
        assertEquals("www.bet365.com", VpnProtectionStore.getStatus(context).getString("lastBlockedDomain"));
        // The reply packet: addresses and ports swapped, lengths right, a valid IP checksum, and a
        // DNS message of header, question (20 bytes) and one 16-byte A answer, nothing more.
        assertEquals("10.88.0.1 > 10.88.0.2", (reply[12] & 0xff) + "." + reply[13] + "." + reply[14] + "." + reply[15]
                + " > " + (reply[16] & 0xff) + "." + reply[17] + "." + reply[18] + "." + reply[19]);
        assertEquals(53, readShort(reply, 20));
        assertEquals(40000, readShort(reply, 22));
        assertEquals(reply.length, readShort(reply, 2));
        assertEquals(reply.length - 20, readShort(reply, 24));
        assertEquals(28 + 12 + 20 + 16, reply.length);
        int sum = 0;
        for (int offset = 0; offset < 20; offset += 2) {
            sum += readShort(reply, offset);
        }
        assertEquals(0xffff, (sum & 0xffff) + (sum >> 16));

        assertEquals(List.of("0:0:0:0:0:0:0:0"), LoopbackTunnel.answerAddresses(query("best-casino.example.net", 28)));
        assertEquals(List.of("0.0.0.0"), LoopbackTunnel.answerAddresses(query("news.example.com", 1)));
    }

    @Test
    public void allowedNamesAreRelayedUpstream() throws Exception {
        try (LocalDns dns = new LocalDns("news.example.org=192.0.2.10", "accounts.google.com=192.0.2.20")) {
            host.call("VpnProtectionBridge", "start", new JSONObject());
            assertEquals(List.of("192.0.2.10"), LoopbackTunnel.answerAddresses(query("news.example.org", 1)));
            assertEquals("news.example.org", VpnProtectionStore.getStatus(context).getString("lastQueryDomain"));
            // On the safe list, though the custom site google.com matches it.
            assertEquals(List.of("192.0.2.20"), LoopbackTunnel.answerAddresses(query("accounts.google.com", 1)));
        }
    }

    @Test
    public void otherPacketsGetNoReply() throws Exception {
        host.call("VpnProtectionBridge", "start", new JSONObject());
        tunnel.send(LoopbackTunnel.dnsQueryPacket("mx.example.com", 15, 53));
        tunnel.send(LoopbackTunnel.dnsQueryPacket("www.bet365.com", 1, 5353));
        byte[] tcp = LoopbackTunnel.dnsQueryPacket("www.bet365.com", 1, 53);
        tcp[9] = 6;
        tunnel.send(tcp);
        // Packets are handled in order: the first reply is the AAAA one sent last.
        assertEquals(List.of("0:0:0:0:0:0:0:0"), LoopbackTunnel.answerAddresses(query("www.bet365.com", 28)));
        assertNull(tunnel.receive(300));
    }

    @Test
    public void aStartAfterTheTunnelFailedBuildsANewOne() throws Exception {
        // The reply to the waiting query bounces, so the worker's next read fails.
        tunnel.send(LoopbackTunnel.dnsQueryPacket("www.bet365.com", 1, 53));
        tunnel.unplug();
        host.call("VpnProtectionBridge", "start", new JSONObject());
        for (int wait = 0; wait < 500 && VpnProtectionStore.getStatus(context).getBoolean("running"); wait++) {
            Thread.sleep(10);
        }
        assertEquals("Tunnel read failed", VpnProtectionStore.getStatus(context).getString("lastState"));

        tunnel.close();
        tunnel = new LoopbackTunnel();
        host.call("VpnProtectionBridge", "start", new JSONObject());
        assertEquals(List.of("0.0.0.0"), LoopbackTunnel.answerAddresses(query("www.bet365.com", 1)));
    }

    @Test
    public void serviceLifecycleIsRecorded() throws Exception {
        ServiceController<ElrerexVpnService> service = Robolectric.buildService(ElrerexVpnService.class,
                new Intent(ElrerexVpnService.ACTION_START)).create().startCommand(0, 1);
        query("www.bet365.com", 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Elrerex Website VPN is active", notification.extras.getString(Notification.EXTRA_TITLE));
        JSONObject status = VpnProtectionStore.getStatus(context);
        assertTrue(status.getBoolean("running"));
        assertEquals("VPN tunnel active", status.getString("lastState"));

        service.withIntent(new Intent(ElrerexVpnService.ACTION_STOP)).startCommand(0, 2);
        status = VpnProtectionStore.getStatus(context);
        assertFalse(status.getBoolean("running"));
        assertEquals("Stopped from app", status.getString("lastState"));
        assertNull(shadowOf(service.get()).getLastForegroundNotification());

        service.get().onRevoke();
        assertEquals("Android turned off the Elrerex VPN permission.", VpnProtectionStore.getStatus(context).getString("lastError"));

        tunnel.close();
        Robolectric.buildService(ElrerexVpnService.class).create().startCommand(0, 1);
        status = VpnProtectionStore.getStatus(context);
        assertEquals("Android did not establish the VPN interface.", status.getString("lastError"));
        assertFalse(status.getBoolean("running"));
    }
}
