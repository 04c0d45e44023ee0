package com.elrerex.app.host;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: stand-in for the Android host, the page and the user (AndroidHost), with the tun
 * device (LoopbackTunnel) and an upstream DNS server (LocalDns). It reads a file of JSON lines and
 * prints each line and its answer:
 * {"pluginId":"VpnProtectionBridge","methodName":"getStatus","options":{}} is posted to the bridge;
 * {"resultCode":-1,"extras":{...}} answers the activity that the app last started for a result;
 * {"query":"www.example.com","type":"A"} (optional "port", default 53) is a DNS query that an app
 * on the phone sends through the tunnel.
 * Not a test: main runs it under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    /** The names that the upstream DNS server answers. */
    private static final String[] UPSTREAM_HOSTS = {"news.example.org=192.0.2.10", "accounts.google.com=192.0.2.20"};
    private static final Map<String, Integer> QUERY_TYPES = Map.of("A", 1, "AAAA", 28, "MX", 15);

    public static void main(String[] args) {
        System.setProperty("host.file", args[0]);
        Result result = new JUnitCore().run(HostRunner.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        try (LoopbackTunnel tunnel = new LoopbackTunnel(); LocalDns dns = new LocalDns(UPSTREAM_HOSTS)) {
            AndroidHost host = new AndroidHost();
            for (String line : Files.readAllLines(Paths.get(System.getProperty("host.file")))) {
                if (line.isBlank()) {
                    continue;
                }
                System.out.println("> " + line);
                JSONObject json = new JSONObject(line);
                String answer;
                if (json.has("query")) {
                    tunnel.send(LoopbackTunnel.dnsQueryPacket(
                            json.getString("query"), QUERY_TYPES.get(json.getString("type")), json.optInt("port", 53)));
                    byte[] reply = tunnel.receive(4000);
                    answer = reply == null ? "no answer" : "addresses " + LoopbackTunnel.answerAddresses(reply);
                } else if (json.has("resultCode")) {
                    answer = host.answer(json.getInt("resultCode"), AndroidHost.resultData(json.optJSONObject("extras")));
                } else {
                    answer = host.call(json.getString("pluginId"), json.getString("methodName"),
                            json.optJSONObject("options") == null ? new JSONObject() : json.optJSONObject("options"));
                }
                System.out.println(answer == null ? "(no answer yet)" : answer);
            }
        }
    }
}
