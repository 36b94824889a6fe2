/*
 * Drives the app from a test as its web page would: it launches the launcher activity, posts JSON
 * messages to the bridge's androidBridge interface, and collects the scripts the native side
 * evaluates in the WebView. call and listen post messages under fresh callback ids; idle runs the
 * main looper and parses each window.Capacitor.fromNative script into a queue; await takes a
 * matching message from that queue, pumping idle until one arrives. Answers are only seen while
 * idle runs, so a test must go through await or waitFor rather than read state right after call.
 */
package com.elverio.blackpearl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/** The web page's side of the bridge: it calls plugins and reads their answers as Capacitor's JavaScript does. */
final class Page {

    final BridgeActivity activity;
    private final ShadowWebView webView;
    /**
     * Parsed fromNative payloads not yet claimed by await, in arrival order.
     */
    private final List<JSONObject> fromNative = new ArrayList<>();
    /**
     * The script last recorded, so a script still reported as last is not queued twice.
     */
    private String lastScript;
    /**
     * Numbers callback ids cb1, cb2 and so on, unique within this Page.
     */
    private int callbacks;

    /** Starts the app's launcher activity as Android's launcher would. */
    Page() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Takes the activity class from the launch intent instead of naming it, so the test starts
        // whatever the manifest declares.
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = (BridgeActivity) Robolectric.buildActivity(main, launch).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /** Posts a call to a plugin method; returns its callback id. */
    String call(String method, JSONObject options) throws Exception {
        String callbackId = "cb" + (++callbacks);
        JSONObject message = new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", "BlackPearl")
                .put("methodName", method)
                .put("options", options);
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Listens for a plugin event; each event comes back under the returned callback id. */
    String listen(String event) throws Exception {
        return call("addListener", new JSONObject().put("eventName", event));
    }

    /** Waits for the next answer or event for a callback id. */
    JSONObject await(String callbackId) throws Exception {
        // A one-element array, because the lambda cannot assign a local.
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject message : fromNative) {
                if (callbackId.equals(message.optString("callbackId"))) {
                    // Removed so that a later await on the same id, as with repeated events, gets
                    // the next message; returning at once ends the loop before the removal can
                    // disturb it.
                    fromNative.remove(message);
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Lets the clock and the app's threads run in steps of 10 ms until the condition holds. */
    void waitFor(BooleanSupplier condition) throws Exception {
        // The deadline is 60 s of real time; each round advances the simulated clock 10 ms, then
        // sleeps 10 ms of real time so the proxy and other background threads can progress.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(10);
        }
    }

    /** Moves the clock on, then runs the main looper's due tasks one by one, keeping every script sent to the page. */
    void idle(long millis) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            String script = webView.getLastEvaluatedJavascript();
            // Compared by reference: after a task that evaluates nothing, the same last script
            // comes back and is skipped.
            if (script != null && script != lastScript) {
                lastScript = script;
                String prefix = "window.Capacitor.fromNative(";
                if (script.startsWith(prefix)) {
                    // Strips the prefix and the trailing parenthesis, so
                    // window.Capacitor.fromNative({...}) yields {...}.
                    fromNative.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
                }
            }
        }
    }
}
