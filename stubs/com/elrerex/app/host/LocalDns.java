package com.elrerex.app.host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the internet's DNS: Debian's dnsmasq on 127.0.0.1 port 53, answering the names
 * given as "name=address" and nothing else. The pom's -Delrerex.upstreamDns=127.0.0.1 points
 * ElrerexVpnService at it in the tests and the start runner.
 */
public final class LocalDns implements AutoCloseable {
    private final Process process;

    public LocalDns(String... hosts) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null",
                "--no-resolv", "--no-hosts", "--bind-interfaces", "--listen-address=127.0.0.1", "--port=53"));
        for (String host : hosts) {
            String[] nameAndAddress = host.split("=", 2);
            command.add("--address=/" + nameAndAddress[0] + "/" + nameAndAddress[1]);
        }
        process = new ProcessBuilder(command).inheritIO().start();
        // Ready once it answers a query.
        byte[] query = LoopbackTunnel.dnsQuery("ready.test", 1);
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.setSoTimeout(100);
            for (int attempt = 0; attempt < 50 && process.isAlive(); attempt++) {
                probe.send(new DatagramPacket(query, query.length, InetAddress.getLoopbackAddress(), 53));
                try {
                    probe.receive(new DatagramPacket(new byte[512], 512));
                    return;
                } catch (SocketTimeoutException notYet) {
                    // Sent again.
                }
            }
        }
        process.destroy();
        throw new IOException("dnsmasq did not start on 127.0.0.1:53");
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
