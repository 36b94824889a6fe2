/*
 * Robolectric tests of the full-screen player: each test serves media from a local JDK HttpServer,
 * asks the plugin's play method through Page to open a list of three items, then builds the
 * started PlayerActivity from that intent and drives it with key events. open must run before
 * press or assertChannel, since it fills in the controller and the views, found by their place in
 * the layout. The serving latch lets a test hold back the one playable stream to see the loading
 * state; every other path answers 404.
 */
package com.elverio.blackpearl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private HttpServer upstream;
    /**
     * A latch of zero lets /tone.wav answer at once; a test swaps in a latch of one to hold the
     * answer until countDown, and volatile lets the server thread see the swap.
     */
    private volatile CountDownLatch serving = new CountDownLatch(0);
    private String base;
    private Page page;
    private ActivityController<PlayerActivity> controller;
    private PlayerView view;
    private ExoPlayer player;
    private TextView status, title, hint;
    private View bar;

    @Before
    public void setUp() throws Exception {
        // 30 s of 8 kHz mono 16-bit silence; any other path is missing
        int length = 8000 * 2 * 30;
        // The 44-byte header plus 8000 × 2 × 30 = 480,000 data bytes; allocate zero-fills, so
        // every sample after the header is silent.
        ByteBuffer wav = ByteBuffer.allocate(44 + length).order(ByteOrder.LITTLE_ENDIAN);
        // A standard PCM WAV header: RIFF size 36 + length, a 16-byte fmt chunk with format 1, one
        // channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits, then the data chunk size.
        wav.put(ascii("RIFF")).putInt(36 + length).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put(ascii("data")).putInt(length);
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/tone.wav")) {
                try {
                    // Blocks this request on the server's thread until the test releases it.
                    serving.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.capacity());
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(wav.array());
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        upstream.start();
        base = "http://127.0.0.1:" + upstream.getAddress().getPort();
        page = new Page();
    }

    @After
    public void tearDown() {
        upstream.stop(0);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The id is the lower-cased title, so item "Two" has id "two", as the favourite event expects.
     */
    private static JSONObject item(String url, String title, boolean fav) throws Exception {
        return new JSONObject().put("url", url).put("title", title).put("id", title.toLowerCase()).put("fav", fav);
    }

    private JSONObject play(JSONArray items, int index, boolean live) throws Exception {
        return page.await(page.call("play", new JSONObject()
                .put("items", items).put("index", index).put("live", live).put("section", "tv")));
    }

    /** Calls play() as the page does and starts the player from the intent that it sends. */
    private void open(int index, boolean live) throws Exception {
        // Only item 0 is served and marked favourite; items 1 and 2 get 404.
        JSONArray items = new JSONArray()
                .put(item(base + "/tone.wav", "One", true))
                .put(item(base + "/missing", "Two", false))
                .put(item(base + "/live.m3u8", "Three", false));
        assertTrue(play(items, index, live).getBoolean("success"));
        // play() starts the player from the main activity, so its intent comes from that
        // activity's started-activity record.
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Views are found by position: the content's first child holds the player view, status
        // text and bar, and the bar holds title and hint, so a layout change must keep this order.
        ViewGroup root = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        view = (PlayerView) root.getChildAt(0);
        player = (ExoPlayer) view.getPlayer();
        status = (TextView) root.getChildAt(1);
        bar = root.getChildAt(2);
        title = (TextView) ((ViewGroup) bar).getChildAt(0);
        hint = (TextView) ((ViewGroup) bar).getChildAt(1);
    }

    private void press(int keyCode) throws Exception {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Runs the tasks the key posted without moving the clock.
        page.idle(0);
    }

    private void assertChannel(String url, String name) {
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(title.getText().toString().endsWith(name));
    }

    @Test
    public void playRejectsItemsWithoutUrlAndOpensTheChosenItem() throws Exception {
        // One item without a url fails the whole call and starts no activity.
        JSONObject answer = play(new JSONArray().put(new JSONObject().put("title", "No url")), 0, true);
        assertFalse(answer.getBoolean("success"));
        assertEquals("Invalid items", answer.getJSONObject("error").getString("message"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        open(1, false);
        assertChannel(base + "/missing", "Two");
    }

    @Test
    public void playerShowsTheBarAndTheStreamStatus() throws Exception {
        // Holds /tone.wav so the status stays at Loading… until released.
        serving = new CountDownLatch(1);
        open(0, true);
        assertEquals("♥︎  One", title.getText().toString());
        assertEquals("▲ ▼ change channel   ·   ≡ favourite   ·   Back to exit", hint.getText().toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("Loading…", status.getText().toString());
        // After 4 s with no key the bar hides itself while the stream is still held.
        page.idle(4000);
        assertEquals(View.GONE, bar.getVisibility());
        serving.countDown();
        // Once the stream is released, playback starts and the status hides.
        page.waitFor(() -> status.getVisibility() == View.GONE);

        // DPAD_DOWN moves to item 1, whose 404 yields the error status.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        page.waitFor(() -> "Stream unavailable".contentEquals(status.getText()));
        assertEquals(View.VISIBLE, status.getVisibility());

        // With pending cleared, a PlayerActivity started with nothing to play must finish at once.
        PlayerActivity.pending = null;
        assertTrue(Robolectric.buildActivity(PlayerActivity.class).setup().get().isFinishing());
    }

    @Test
    public void liveKeysChangeChannelWithWrapAroundAndVodKeepsTheController() throws Exception {
        open(0, true);
        assertFalse(view.getUseController());
        // From index 0, up wraps to the last item, 2; CHANNEL_DOWN then wraps 2 to 0; DPAD_DOWN
        // moves 0 to 1; CHANNEL_UP moves 1 back to 0.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertChannel(base + "/live.m3u8", "Three");
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertChannel(base + "/tone.wav", "One");
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertChannel(base + "/missing", "Two");
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        assertChannel(base + "/tone.wav", "One");
        // The bar hides after 4 s, so ENTER must bring it back.
        page.idle(4000);
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals(View.VISIBLE, bar.getVisibility());
        controller.pause().stop().destroy();

        // With live false the player keeps its controller, DPAD_DOWN leaves the item unchanged and
        // the hint drops the channel-change part.
        open(0, false);
        assertTrue(view.getUseController());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertChannel(base + "/tone.wav", "One");
        assertEquals("≡ favourite   ·   Back to exit", hint.getText().toString());
    }

    @Test
    public void menuTogglesTheFavouriteAndTellsThePage() throws Exception {
        // Registered before the player opens; each toggle arrives under this callback id.
        String favourites = page.listen("favourite");
        open(1, true);
        press(KeyEvent.KEYCODE_MENU);
        assertEquals("♥︎  Two", title.getText().toString());
        assertEquals("Added to favourites", hint.getText().toString());
        // The event carries the section passed to play and the item's id.
        JSONObject event = page.await(favourites).getJSONObject("data");
        assertEquals("tv", event.getString("section"));
        assertEquals("two", event.getString("id"));

        press(KeyEvent.KEYCODE_MENU);
        assertEquals("Two", title.getText().toString());
        assertEquals("Removed from favourites", hint.getText().toString());
        assertEquals("two", page.await(favourites).getJSONObject("data").getString("id"));
    }

    @Test
    public void playPauseKeyPausesAndResumes() throws Exception {
        open(0, true);
        // Waits until the player is really playing, so the pause has a state to change.
        page.waitFor(player::isPlaying);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.getPlayWhenReady());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void leavingThePlayerClosesItAndTellsThePage() throws Exception {
        String closed = page.listen("closed");
        open(0, true);
        // Back must finish the activity; destroying it must then release the player and send the
        // closed event.
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertTrue(player.isReleased());
        assertTrue(page.await(closed).getBoolean("success"));

        // For on-demand playback, stopping the activity without Back is enough to finish it.
        open(0, false);
        controller.pause().stop();
        assertTrue(controller.get().isFinishing());
    }
}
