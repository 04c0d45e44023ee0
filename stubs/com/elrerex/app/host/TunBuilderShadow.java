package com.elrerex.app.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the kernel's tun device under Robolectric, where VpnService.Builder's String
 * overloads call libcore-only methods (NoSuchMethodError) and establish() returns null. The
 * addresses and routes are accepted as given; establish() hands out the service side of a
 * LoopbackTunnel, or null when none is set, as Android does when it builds no interface.
 */
@Implements(VpnService.Builder.class)
public class TunBuilderShadow {
    public static volatile FileDescriptor tunnel;

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        FileDescriptor descriptor = tunnel;
        return descriptor == null ? null : new ParcelFileDescriptor(descriptor);
    }
}
