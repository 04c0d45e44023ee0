/*
 * Bridges JavaScript calls to the native VPN blocker: configuration is persisted through
 * VpnProtectionStore, and ElrerexVpnService is started or stopped with ACTION_START or ACTION_STOP
 * intents. Starting may first need the user's VPN consent, so start either finishes at once or
 * hands its call to handleVpnPrepare after the system dialog closes. Every successful path
 * resolves with the store's current status snapshot.
 */
package com.elrerex.app;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "VpnProtectionBridge")
public class VpnProtectionPlugin extends Plugin {
  /**
   * Missing arguments default to empty values, so a bare call overwrites the stored config with an
   * empty protection object and an empty site list.
   */
  @PluginMethod
  public void syncConfig(PluginCall call) {
    JSObject protection = call.getObject("protection", new JSObject());
    JSArray sites = call.getArray("sites", new JSArray());
    VpnProtectionStore.saveConfig(getContext(), protection, sites);
    call.resolve(toJsObject(VpnProtectionStore.getStatus(getContext())));
  }

  @PluginMethod
  public void getStatus(PluginCall call) {
    call.resolve(toJsObject(VpnProtectionStore.getStatus(getContext())));
  }

  @PluginMethod
  public void start(PluginCall call) {
    // Config is saved only when both arguments are present; otherwise the previously stored config
    // stays in effect.
    JSObject protection = call.getObject("protection", null);
    JSArray sites = call.getArray("sites", null);
    if (protection != null && sites != null) {
      VpnProtectionStore.saveConfig(getContext(), protection, sites);
    }

    // A null result means consent was already granted; otherwise the call stays pending until the
    // consent activity returns.
    Intent prepareIntent = VpnService.prepare(getContext());
    if (prepareIntent != null) {
      startActivityForResult(call, prepareIntent, "handleVpnPrepare");
      return;
    }

    startVpnService();
    call.resolve(toJsObject(VpnProtectionStore.getStatus(getContext())));
  }

  @ActivityCallback
  private void handleVpnPrepare(PluginCall call, ActivityResult result) {
    if (call == null) {
      return;
    }
    if (result == null || result.getResultCode() != android.app.Activity.RESULT_OK) {
      call.reject("VPN permission was cancelled.");
      return;
    }

    startVpnService();
    call.resolve(toJsObject(VpnProtectionStore.getStatus(getContext())));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Intent stopIntent = new Intent(getContext(), ElrerexVpnService.class);
    stopIntent.setAction(ElrerexVpnService.ACTION_STOP);
    getContext().startService(stopIntent);
    // The running flag is cleared as soon as the intent is sent, without waiting for the service
    // to stop.
    VpnProtectionStore.setRunning(getContext(), false);
    call.resolve(toJsObject(VpnProtectionStore.getStatus(getContext())));
  }

  private void startVpnService() {
    Intent startIntent = new Intent(getContext(), ElrerexVpnService.class);
    startIntent.setAction(ElrerexVpnService.ACTION_START);
    // The flag is set before the service is launched, so a status read right after this reports
    // running even if startup later fails.
    VpnProtectionStore.setRunning(getContext(), true);
    // From Android O on, a service started this way must call startForeground promptly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getContext().startForegroundService(startIntent);
    } else {
      getContext().startService(startIntent);
    }
  }

  private JSObject toJsObject(JSONObject source) {
    try {
      return JSObject.fromJSONObject(source);
    } catch (JSONException error) {
      return new JSObject();
    }
  }
}
