package com.elrerex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.elrerex.app.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Android host under Robolectric: it launches MainActivity, posts messages to
 * the bridge as the page's JavaScript does, plays the user at the activities that the app starts
 * for a result, and runs the services that the app starts, as Android would.
 */
public final class AndroidHost {
    private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    /** Every intent that the app started a service with, in order. */
    public final List<Intent> startedServices = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int callbackId;
    private int startId;
    private String lastScript;

    public Bridge bridge() {
        return activity.getBridge();
    }

    /** Posts one plugin call; returns the answer given to the page, or null while the call waits. */
    public String call(String pluginId, String methodName, JSONObject options) throws Exception {
        JSONObject message = new JSONObject()
                .put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options);
        ((MessageHandler) shadowOf(bridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(message.toString());
        return settle();
    }

    /** Answers the activity that the app last started for a result, as the user would. */
    public String answer(int resultCode, Intent data) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult last = null;
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            last = next;
        }
        if (last == null) {
            throw new IllegalStateException("No activity was started for a result.");
        }
        shadow.receiveResult(last.intent, resultCode, data);
        return settle();
    }

    /** Lets the plugin thread and the main looper finish their work, and starts the services. */
    private String settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            bridge().execute(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
        }
        String script = shadowOf(bridge().getWebView()).getLastEvaluatedJavascript();
        if (script == null || script.equals(lastScript) || !script.startsWith(ANSWER_PREFIX)) {
            return null;
        }
        lastScript = script;
        return script.substring(ANSWER_PREFIX.length(), script.length() - 1);
    }

    private void startServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            startedServices.add(intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                services.remove(name);
            }
        }
    }

    /** An activity result's data: null without extras, else an intent holding them. */
    public static Intent resultData(JSONObject extras) throws JSONException {
        if (extras == null) {
            return null;
        }
        Intent data = new Intent();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof Integer) {
                data.putExtra(key, (int) value);
            } else {
                data.putExtra(key, String.valueOf(value));
            }
        }
        return data;
    }
}
