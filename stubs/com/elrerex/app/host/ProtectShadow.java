package com.elrerex.app.host;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for VpnService.protect(DatagramSocket) under Robolectric, where the framework's code
 * calls a libcore-only method. With no tun device routing here, every socket already bypasses the
 * tunnel, so protecting one succeeds.
 */
@Implements(VpnService.class)
public class ProtectShadow extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
