/*
 * Registers both plugins before super.onCreate, because the Capacitor bridge is built there and
 * only knows plugins registered earlier.
 */
package com.elrerex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.registerPlugin(GoogleAuthBridgePlugin.class);
        this.registerPlugin(VpnProtectionPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
