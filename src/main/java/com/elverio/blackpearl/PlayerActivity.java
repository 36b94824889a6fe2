/*
 * Shows a fullscreen ExoPlayer for the channel list that BlackPearlPlugin left in the static
 * pending field. onCreate() takes that Session and builds the player plus a view tree: player
 * surface, centred status line and bottom-left channel bar. It then calls playCurrent() for the
 * item at session.index. Remote keys call zap(), toggleFavourite() and showInfo(), which all read
 * and change the same Session in place. Leaving the screen finishes the activity, so onDestroy()
 * releases the player and emits the closed event.
 */
package com.elverio.blackpearl;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.List;

/**
 * Native fullscreen player.
 *
 * Session data travels through a static handoff and the favourite marks / the
 * "closed" notification travel back through BlackPearlPlugin.
 */
public class PlayerActivity extends Activity {

    /**
     * One playable entry. fav is mutable because MENU flips it here as well as reporting the
     * toggle to JS.
     */
    static final class Item {
        final String url, title, id;
        boolean fav;

        Item(String url, String title, String id, boolean fav) {
            this.url = url;
            this.title = title;
            this.id = id;
            this.fav = fav;
        }
    }

    static final class Session {
        final List<Item> items;
        /**
         * index is not final: zap() moves it, and every other method finds the current item
         * through it.
         */
        int index;
        final boolean live;
        final String section;

        Session(List<Item> items, int index, boolean live, String section) {
            this.items = items;
            this.index = index;
            this.live = live;
            this.section = section;
        }
    }

    /** Set by BlackPearlPlugin.play() right before startActivity(). */
    static Session pending;

    private static final int GOLD = Color.parseColor("#C9A45C");
    private static final int PEARL = Color.parseColor("#F5F3EE");

    private ExoPlayer player;
    private PlayerView view;
    private TextView status, infoTitle, infoSub;
    private LinearLayout infoBox;

    private Session session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideInfo = () -> infoBox.setVisibility(View.GONE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // pending is read once here. A missing or empty session closes the screen before any
        // player is built, which is why onDestroy() checks player for null.
        session = pending;
        if (session == null || session.items.isEmpty()) {
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Player-side HTTP settings match the proxy: the same user agent and timeouts, and
        // redirects between http and https are allowed.
        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory()
                .setUserAgent(LocalProxy.USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000);

        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSource))
                .build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Only buffering and ready change the status line. Idle and ended leave the
                // current message in place, so an error text stays until the next buffering phase.
                if (state == Player.STATE_BUFFERING) {
                    setStatus("Loading…");
                } else if (state == Player.STATE_READY) {
                    setStatus(null);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                setStatus("Stream unavailable");
            }
        });

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        view = new PlayerView(this);
        view.setPlayer(player);
        view.setKeepScreenOn(true);
        // Live channels are driven by the D-pad and the custom bar; only VOD gets the control overlay.
        view.setUseController(!session.live);
        root.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Buffering / error line, centred.
        status = new TextView(this);
        status.setTextColor(GOLD);
        status.setTextSize(22);
        status.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(status, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // Channel bar: title + hints, bottom-left.
        infoBox = new LinearLayout(this);
        infoBox.setOrientation(LinearLayout.VERTICAL);
        infoBox.setPadding(48, 28, 48, 28);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#E6141416"));
        bg.setCornerRadius(28);
        bg.setStroke(2, Color.parseColor("#2A2A2E"));
        infoBox.setBackground(bg);

        infoTitle = new TextView(this);
        infoTitle.setTextColor(PEARL);
        infoTitle.setTextSize(26);
        infoTitle.setTypeface(Typeface.DEFAULT_BOLD);
        infoSub = new TextView(this);
        infoSub.setTextColor(GOLD);
        infoSub.setTextSize(16);
        infoBox.addView(infoTitle);
        infoBox.addView(infoSub);

        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.START | Gravity.BOTTOM);
        barParams.setMargins(64, 0, 0, 64);
        root.addView(infoBox, barParams);

        setContentView(root);
        playCurrent();
    }

    private void playCurrent() {
        // index must lie within items; get() throws otherwise.
        Item item = session.items.get(session.index);
        // Setting a new media item and preparing again restarts playback from the new URL on every
        // channel change.
        player.setMediaItem(MediaItem.fromUri(Uri.parse(item.url)));
        player.prepare();
        player.play();
        // Each switch also reshows the channel bar with the default hints.
        showInfo(null);
    }

    private void showInfo(String subtitle) {
        Item item = session.items.get(session.index);
        SpannableStringBuilder title = new SpannableStringBuilder();
        // The heart prefix marks a favourite; the span colours only its first character gold.
        if (item.fav) {
            title.append("♥︎  ");
            title.setSpan(new ForegroundColorSpan(GOLD), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        title.append(item.title);
        infoTitle.setText(title);
        // A null subtitle selects the key hints, which mention channel keys only for live
        // sessions.
        infoSub.setText(subtitle != null ? subtitle
                : (session.live ? "▲ ▼ change channel   ·   ≡ favourite   ·   Back to exit"
                                : "≡ favourite   ·   Back to exit"));
        infoBox.setVisibility(View.VISIBLE);
        // Removing the pending hide first restarts the timer, so repeated key presses keep the bar
        // up until 4000 ms after the last one.
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, 4000);
    }

    private void setStatus(String message) {
        status.setText(message == null ? "" : message);
        status.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    private void zap(int delta) {
        int size = session.items.size();
        // Wraps at both ends. With 5 items, index 0 and delta -1 gives (0 + -1 + 5) % 5 = 4, and
        // index 4 with delta 1 gives (4 + 1 + 5) % 5 = 0. delta % size keeps larger steps within
        // one lap: delta -7 becomes -2.
        session.index = (session.index + delta % size + size) % size;
        playCurrent();
    }

    private void toggleFavourite() {
        Item item = session.items.get(session.index);
        // The flag flips locally so the bar shows the new state. JS receives only the section and
        // id, not the new value.
        item.fav = !item.fav;
        BlackPearlPlugin.emitFavourite(session.section, item.id);
        showInfo(item.fav ? "Added to favourites" : "Removed from favourites");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // MENU marks the current channel, live or VOD.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleFavourite();
            return true;
        }
        // Up moves to the previous channel and down to the next. These keys and centre/enter are
        // consumed only in live sessions; otherwise they fall through to default handling.
        if (session.live) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                zap(-1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                zap(1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_ENTER) {
                showInfo(null);
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (player.isPlaying()) player.pause(); else player.play();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any move away from the screen ends the session rather than leaving it stopped in the
        // background, and onDestroy() then reports closed.
        finish(); // leaving the player closes it
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending hideInfo so it cannot run after teardown.
        handler.removeCallbacksAndMessages(null);
        // player is null when onCreate() finished early; closed is still emitted in that case.
        if (player != null) player.release();
        BlackPearlPlugin.emitClosed();
    }
}
