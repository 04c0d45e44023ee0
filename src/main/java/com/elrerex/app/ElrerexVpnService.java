/*
 * Runs an Android VPN whose only route is a virtual DNS server. Blocked address lookups get a
 * zero-address answer, and all other lookups are relayed to an upstream resolver. onStartCommand
 * starts or stops the tunnel. startVpn establishes the interface and starts a worker thread that
 * runs run(). run() reads packets, passes each through handlePacket and writes any reply back.
 * handlePacket parses the DNS question with DnsPacket and asks VpnProtectionStore whether to block
 * it, then wraps the DNS reply with buildUdpResponse. The running flag, worker and vpnInterface
 * are set by startVpn and cleared by stopVpn, and status text is recorded in VpnProtectionStore at
 * each step.
 */
package com.elrerex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ElrerexVpnService extends VpnService implements Runnable {
    public static final String ACTION_START = "com.elrerex.app.START_VPN";
    public static final String ACTION_STOP = "com.elrerex.app.STOP_VPN";

    /**
     * Address of the tunnel interface itself.
     */
    private static final String VPN_ADDRESS = "10.88.0.2";
    /**
     * Advertised to Android as the DNS server, so lookups arrive in the tunnel addressed here;
     * replies are sent back with source and destination swapped.
     */
    private static final String DNS_ADDRESS = "10.88.0.1";
    /**
     * The default upstream DNS server; the system property elrerex.upstreamDns replaces it.
     */
    private static final String UPSTREAM_DNS = "1.1.1.1";
    private static final String NOTIFICATION_CHANNEL_ID = "elrerex_vpn";
    private static final int NOTIFICATION_ID = 42;

    private Thread worker;
    private ParcelFileDescriptor vpnInterface;
    /**
     * Volatile because stopVpn clears it on the service thread while the worker reads it in its
     * loop.
     */
    private volatile boolean running = false;

    /**
     * Only the stop action stops the service. Any other intent starts the tunnel, including the
     * null intent Android passes when it restarts a sticky service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            VpnProtectionStore.setLastState(this, "Stopped from app");
            stopVpn();
            stopSelf();
            // START_NOT_STICKY keeps Android from restarting a service the user stopped.
            return START_NOT_STICKY;
        }

        try {
            VpnProtectionStore.setLastState(this, "Starting VPN service");
            startVpn();
        } catch (Exception error) {
            VpnProtectionStore.setLastState(this, "VPN start failed");
            VpnProtectionStore.setLastError(
                this,
                error.getClass().getSimpleName() + ": " + error.getMessage()
            );
            VpnProtectionStore.setRunning(this, false);
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        VpnProtectionStore.setLastState(this, "Service destroyed");
        stopVpn();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        VpnProtectionStore.setLastState(this, "VPN permission revoked");
        VpnProtectionStore.setLastError(this, "Android turned off the Elrerex VPN permission.");
        stopVpn();
        super.onRevoke();
    }

    /**
     * Body of the worker thread. Both streams share the tunnel descriptor, and each read returns
     * one packet. The 32767-byte buffer exceeds the 1500-byte MTU set in startVpn.
     */
    @Override
    public void run() {
        try (FileInputStream input = new FileInputStream(vpnInterface.getFileDescriptor());
             FileOutputStream output = new FileOutputStream(vpnInterface.getFileDescriptor())) {
            VpnProtectionStore.setLastState(this, "VPN tunnel active");
            final byte[] buffer = new byte[32767];
            // The flag is checked only between reads. A read that fails after stopVpn has cleared
            // the flag is treated as a normal stop and not reported.
            while (running) {
                final int length = input.read(buffer);
                if (length <= 0) {
                    continue;
                }

                // Runs on the worker thread, including upstream forwarding with its 3-second
                // timeout, so one slow lookup delays every packet behind it.
                final byte[] response = handlePacket(buffer, length);
                if (response != null) {
                    output.write(response);
                }
            }
        } catch (IOException error) {
            if (running) {
                VpnProtectionStore.setLastState(this, "Tunnel read failed");
                VpnProtectionStore.setLastError(
                    this,
                    error.getClass().getSimpleName() + ": " + error.getMessage()
                );
            }
        } finally {
            // Clears the field and the stored flag however the loop ends, so a later start command
            // builds a new tunnel.
            running = false;
            VpnProtectionStore.setRunning(this, false);
        }
    }

    private void startVpn() {
        // Repeated start commands while the tunnel is up do nothing.
        if (running) {
            return;
        }

        VpnProtectionStore.setLastError(this, "");
        VpnProtectionStore.setLastState(this, "Starting foreground notification");
        // The service becomes foreground before the interface exists, so the failure path below
        // has to call stopForeground itself.
        startForeground(NOTIFICATION_ID, buildNotification());

        // Only the virtual DNS server is routed through the tunnel.
        final Builder builder = new Builder()
            .setSession("Elrerex Shield")
            .setMtu(1500)
            .addAddress(VPN_ADDRESS, 32)
            .addDnsServer(DNS_ADDRESS)
            .addRoute(DNS_ADDRESS, 32)
            .setBlocking(true);

        VpnProtectionStore.setLastState(this, "Creating VPN interface");
        // Android returns null here when the app does not hold VPN permission.
        vpnInterface = builder.establish();
        if (vpnInterface == null) {
            VpnProtectionStore.setLastState(this, "VPN interface was not created");
            VpnProtectionStore.setLastError(this, "Android did not establish the VPN interface.");
            VpnProtectionStore.setRunning(this, false);
            stopForeground(true);
            return;
        }

        // The flag is set before the thread starts; otherwise the loop in run would exit at once.
        running = true;
        VpnProtectionStore.setRunning(this, true);
        VpnProtectionStore.setLastState(this, "Launching DNS worker");
        worker = new Thread(this, "ElrerexVpnService");
        worker.start();
    }

    /**
     * Safe to call more than once, as happens when onDestroy follows a stop command. The flag is
     * cleared before the descriptor is closed so that the worker sees any resulting read failure
     * as a stop. Errors from close are ignored.
     */
    private void stopVpn() {
        running = false;
        VpnProtectionStore.setRunning(this, false);
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException ignored) {
            }
            vpnInterface = null;
        }
        stopForeground(true);
    }

    private Notification buildNotification() {
        createNotificationChannel();

        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity when the notification is
        // tapped instead of stacking a new one.
        final Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The channel constructor exists only on Android O and later; older versions use the
        // deprecated builder.
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            : new Notification.Builder(this);

        return builder
            .setContentTitle("Elrerex Website VPN is active")
            .setContentText("Filtering websites that match your active shields.")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build();
    }

    /**
     * Runs on every start. Creating a channel with an existing id does not add a second channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        final NotificationChannel channel = new NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "Elrerex Website VPN",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Shows when Elrerex is filtering website DNS requests.");
        final NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns null, meaning nothing is written back, for anything that is not an IPv4 UDP packet
     * to port 53 carrying an A or AAAA question. The minimum of 28 bytes is a 20-byte IPv4 header
     * plus an 8-byte UDP header.
     */
    private byte[] handlePacket(final byte[] packet, final int length) {
        if (length < 28) {
            return null;
        }

        final int versionAndHeaderLength = packet[0] & 0xff;
        if ((versionAndHeaderLength >> 4) != 4) {
            return null;
        }

        // The low nibble counts 32-bit words: 0x45 gives 5 × 4 = 20 bytes, while a header with
        // options is longer.
        final int ipHeaderLength = (versionAndHeaderLength & 0x0f) * 4;
        // Byte 9 is the IPv4 protocol field; 17 is UDP.
        if (length < ipHeaderLength + 8 || packet[9] != 17) {
            return null;
        }

        final int destinationPort = readUnsignedShort(packet, ipHeaderLength + 2);
        if (destinationPort != 53) {
            return null;
        }

        final int dnsOffset = ipHeaderLength + 8;
        // Copies only the DNS payload, so offset 0 of dnsRequest is the DNS header that DnsPacket
        // expects.
        final byte[] dnsRequest = Arrays.copyOfRange(packet, dnsOffset, length);
        final DnsPacket.Query query = DnsPacket.parseQuery(dnsRequest, length - dnsOffset);
        if (query == null || !query.isAddressQuery()) {
            return null;
        }

        // Every address lookup is recorded before the block decision, blocked or not.
        VpnProtectionStore.recordQueryDomain(this, query.domain);
        final byte[] dnsResponse;
        // A non-null match means the domain is blocked.
        if (VpnProtectionStore.findBlockMatch(this, query.domain) != null) {
            VpnProtectionStore.recordBlockedDomain(this, query.domain);
            dnsResponse = DnsPacket.buildBlockedResponse(dnsRequest, query);
        } else {
            dnsResponse = forwardDnsQuery(dnsRequest);
        }
        // An upstream failure produces no reply at all.
        if (dnsResponse == null) {
            return null;
        }

        // ipHeaderLength is passed twice because the UDP header starts right after the IP header.
        return buildUdpResponse(packet, ipHeaderLength, ipHeaderLength, dnsResponse);
    }

    /**
     * Opens a new socket for each query. A reply that does not arrive within 3000 ms throws
     * SocketTimeoutException, an IOException, so the method returns null.
     */
    private byte[] forwardDnsQuery(final byte[] dnsRequest) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // Keep the upstream request from looping back into the tunnel.
            protect(socket);
            socket.setSoTimeout(3000);
            // Read on every query, so changing the property affects the next lookup. An IP literal
            // is parsed without a name lookup.
            final InetAddress upstream = InetAddress.getByName(
                System.getProperty("elrerex.upstreamDns", UPSTREAM_DNS)
            );
            final DatagramPacket request = new DatagramPacket(
                dnsRequest,
                dnsRequest.length,
                upstream,
                53
            );
            socket.send(request);

            final byte[] response = new byte[4096];
            final DatagramPacket responsePacket = new DatagramPacket(response, response.length);
            socket.receive(responsePacket);
            // Replies longer than the 4096-byte buffer are cut off by DatagramPacket. The copy
            // trims the array to the bytes actually received.
            return Arrays.copyOf(responsePacket.getData(), responsePacket.getLength());
        } catch (IOException error) {
            VpnProtectionStore.setLastState(this, "Upstream DNS request failed");
            return null;
        }
    }

    /**
     * Builds the reply by reusing the request's IP and UDP headers, including any IP options, and
     * changing only addresses, ports, lengths and checksums. With a 20-byte header and a 39-byte
     * blocked reply, the total is 67 and the UDP length is 47.
     */
    private byte[] buildUdpResponse(
        final byte[] request,
        final int ipHeaderLength,
        final int udpOffset,
        final byte[] dnsResponse
    ) {
        final int udpHeaderLength = 8;
        final int dnsOffset = ipHeaderLength + udpHeaderLength;
        final int totalLength = dnsOffset + dnsResponse.length;
        final byte[] response = new byte[totalLength];
        System.arraycopy(request, 0, response, 0, dnsOffset);

        // Swap source and destination addresses.
        for (int index = 0; index < 4; index++) {
            response[12 + index] = request[16 + index];
            response[16 + index] = request[12 + index];
        }

        // Swap source and destination ports.
        response[udpOffset] = request[udpOffset + 2];
        response[udpOffset + 1] = request[udpOffset + 3];
        response[udpOffset + 2] = request[udpOffset];
        response[udpOffset + 3] = request[udpOffset + 1];
        writeShort(response, 2, totalLength);
        // The checksum field is zeroed while the other fields are written; its final value is
        // computed below.
        writeShort(response, 10, 0);
        writeShort(response, udpOffset + 4, udpHeaderLength + dnsResponse.length);
        writeShort(response, udpOffset + 6, 0);
        System.arraycopy(dnsResponse, 0, response, udpOffset + udpHeaderLength, dnsResponse.length);

        // Computed after every header field is final.
        writeShort(response, 10, ipChecksum(response, 0, ipHeaderLength));
        // A zero UDP checksum means "not computed" for IPv4.
        writeShort(response, udpOffset + 6, 0);
        return response;
    }

    /**
     * Ones' complement sum of the header's 16-bit words, skipping the checksum field at byte 10
     * and folding carries back in. For example, a sum of 0x2ABCD folds to 0xABCD + 0x2 = 0xABCF,
     * whose complement is 0x5430. IPv4 header lengths are multiples of 4, so there is never an odd
     * byte.
     */
    private int ipChecksum(final byte[] data, final int offset, final int length) {
        long sum = 0;
        for (int index = offset; index < offset + length; index += 2) {
            if (index == offset + 10) {
                continue;
            }
            sum += readUnsignedShort(data, index);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return (int) (~sum & 0xffff);
    }

    /**
     * Sums a pseudo-header of source, destination, a zero byte, protocol 17 and the UDP length,
     * followed by the UDP bytes padded to an even length. With udpLength 47, pseudoLength is 12 +
     * 47 + 1 = 60. The packet's checksum field must be zero before the call, because it is summed
     * with the rest.
     */
    private int udpChecksum(
        final byte[] packet,
        final int ipHeaderLength,
        final int udpOffset,
        final int udpLength
    ) {
        final int pseudoLength = 12 + udpLength + (udpLength % 2);
        final ByteBuffer buffer = ByteBuffer.allocate(pseudoLength);
        buffer.put(packet, 12, 4);
        buffer.put(packet, 16, 4);
        buffer.put((byte) 0);
        buffer.put((byte) 17);
        buffer.putShort((short) udpLength);
        buffer.put(packet, udpOffset, udpLength);
        if ((udpLength % 2) != 0) {
            buffer.put((byte) 0);
        }

        final byte[] data = buffer.array();
        long sum = 0;
        for (int index = 0; index < data.length; index += 2) {
            sum += readUnsignedShort(data, index);
        }
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        final int checksum = (int) (~sum & 0xffff);
        // A computed zero is sent as 0xffff, since zero in this field means no checksum.
        return checksum == 0 ? 0xffff : checksum;
    }

    /**
     * Reads a big-endian unsigned 16-bit value; writeShort below writes one the same way.
     */
    private int readUnsignedShort(final byte[] data, final int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private void writeShort(final byte[] data, final int offset, final int value) {
        data[offset] = (byte) ((value >> 8) & 0xff);
        data[offset + 1] = (byte) (value & 0xff);
    }
}
