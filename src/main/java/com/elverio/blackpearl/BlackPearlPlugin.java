/*
 * Exposes the native player and the local proxy to the web layer. load() starts the proxy and
 * keeps its port for info(). play() turns the JS item list into a Session, parks it in
 * PlayerActivity.pending and launches the activity. The static emit methods let that activity send
 * favourite and closed events back through the single plugin instance saved in load().
 */
package com.elverio.blackpearl;

import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Capacitor bridge for the native player.
 *
 * - `info()` reports the port of the embedded local proxy.
 * - `play(items, index, live, section)` starts PlayerActivity with the given channel list.
 * - events fired to JS:
 *   - `favourite` { section, id } — when the viewer toggles MENU
 *   - `closed` — when the native player is dismissed
 */
@CapacitorPlugin(name = "BlackPearl")
public class BlackPearlPlugin extends Plugin {

    /** Set in load(): used by the player screen to emit events back to JS. */
    private static BlackPearlPlugin instance;
    /**
     * Stays -1 when the proxy fails to start, so info() then reports -1.
     */
    private int proxyPort = -1;

    @Override
    public void load() {
        instance = this;
        try {
            proxyPort = new LocalProxy().start();
        } catch (Exception e) {
            Log.e("BlackPearl", "proxy failed to start", e);
        }
    }

    @PluginMethod
    public void info(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("proxyPort", proxyPort);
        call.resolve(ret);
    }

    @PluginMethod
    public void play(PluginCall call) {
        JSArray array = call.getArray("items");
        List<PlayerActivity.Item> items = new ArrayList<>();
        try {
            // Only url is required, because getString throws when it is absent. title and id fall
            // back to empty strings and fav to false. Any exception in this loop rejects the whole
            // call before anything is launched.
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                items.add(new PlayerActivity.Item(
                        o.getString("url"),
                        o.optString("title"),
                        o.optString("id"),
                        o.optBoolean("fav")));
            }
        } catch (Exception e) {
            call.reject("Invalid items", e);
            return;
        }

        // Handed over through a static field rather than Intent extras, so it must be set before
        // startActivity; index defaults to 0, live to false and section to live.
        PlayerActivity.pending = new PlayerActivity.Session(
                items,
                call.getInt("index", 0),
                call.getBoolean("live", false),
                call.getString("section", "live"));

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        getActivity().startActivity(intent);
        // Resolves as soon as the activity is requested, not when playback ends; dismissal is
        // reported later through the closed event.
        call.resolve();
    }

    static void emitFavourite(String section, String id) {
        // Events are dropped if load() never ran.
        if (instance == null) return;
        JSObject data = new JSObject();
        data.put("section", section);
        data.put("id", id);
        instance.notifyListeners("favourite", data);
    }

    static void emitClosed() {
        if (instance != null) instance.notifyListeners("closed", new JSObject());
    }
}
