/*
 * Tests MainPlayer after Main starts it from a row: the reports and socket events for playback,
 * the retries on a stream that fails, the channel list with its category and favourite filters,
 * and the volume, brightness, resize, pause and exit controls. play keeps Main in a field so that
 * a test can change Main's state while the player is open. reports and event count what the
 * backend received, and playbackErrors counts the playback errors ExoPlayer logged.
 */
package com.solnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.solnovan.android.activity.Main;
import com.solnovan.android.playertype.MainPlayer;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends AppTestBase {
    private Main main;

    private MainPlayer play(int row) {
        main = startMain();
        // The wait for deviceRegister keeps events from the player from racing the device's
        // registration.
        runUntil(() -> !backend.socketEvents("deviceRegister").isEmpty());
        recycler(main).scrollToPosition(row);
        click(row(main, row));
        return launch(MainPlayer.class, nextActivity());
    }

    /**
     * A down event and an up event are sent, because some keys act only on one of them.
     */
    private static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The method finds the first view whose text matches the string resource and clicks it.
     */
    private static void tap(Activity a, int text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
        click(found.get(0));
    }

    /**
     * The scroll distance is fromY - toY, so a drag up gives a positive distance. The x value
     * picks the side of the screen.
     */
    private static void scroll(MainPlayer p, float x, float fromY, float toY) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0);
        p.onDown(down);
        p.onScroll(down, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, toY, 0), 0, fromY - toY);
    }

    private int reports(String status, String mediaNo) {
        int n = 0;
        for (Map<String, String> r : backend.received("report")) {
            if (status.equals(r.get("Status")) && mediaNo.equals(r.get("MediaNo"))) n++;
        }
        return n;
    }

    private static long playbackErrors() {
        return ShadowLog.getLogsForTag("ExoPlayerImplInternal").stream()
                .filter(l -> l.msg.contains("Playback error")).count();
    }

    private boolean event(String action) {
        return backend.socketEvents("event").stream().anyMatch(e -> e.contains("\"Action\":\"" + action + "\""));
    }

    @Test
    public void playback() throws Exception {
        // contentReport is turned on before play, so the player sends "ok" reports.
        db().edit().putBoolean("contentReport", true).commit();
        MainPlayer p = play(0);
        runUntil(() -> reports("ok", "1") == 1 && event("playing"));
        // The sleep lasts more than a second so that the stop event carries a WatchTime of 1 or
        // more.
        Thread.sleep(1100);
        key(p, KeyEvent.KEYCODE_MEDIA_STOP);
        runUntil(() -> event("stopped"));
        String stopped = backend.socketEvents("event").stream().filter(e -> e.contains("stopped")).findFirst().get();
        assertTrue(stopped, stopped.matches(".*\"WatchTime\":[1-9].*") && stopped.contains("\"MediaNo\":\"1\""));

        // Play/pause on the stopped (idle) player loads the selection again.
        Player player = ((PlayerView) p.findViewById(R.id.playerView)).getPlayer();
        key(p, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        // Play/pause on the idle player loads the item again and starts it.
        runUntil(() -> player.getPlaybackState() != Player.STATE_IDLE && player.getPlayWhenReady());
    }

    @Test
    public void playerRetriesTwiceThenReportsFail() {
        ShadowLog.clear();
        MainPlayer p = play(5);
        String error = app.getString(R.string.player_Error);
        runUntil(() -> ShadowToast.showedToast(error));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Ten seconds of looper time let the retry delays run out. Three errors means the first
        // try and two retries, followed by exactly one "fail" report.
        assertEquals(3, playbackErrors());
        runUntil(() -> reports("fail", "6") == 1);
        assertEquals(1, backend.received("report").size());
        assertEquals(1, reports("fail", "6"));

        // Selected again from the list, the item gets its two retries anew.
        ((ListView) p.findViewById(R.id.MediaList)).performItemClick(null, 3, 3);
        runUntil(() -> reports("fail", "6") == 2);
        assertEquals(6, playbackErrors());
    }

    @Test
    public void playerChannelList() {
        MainPlayer p = play(0);
        ListView list = p.findViewById(R.id.MediaList);
        TextView footer = p.findViewById(R.id.footerMediaName);
        // The player's own list holds 4 entries, not the 6 in Main.
        assertEquals(4, list.getAdapter().getCount());

        click(p.findViewById(R.id.CategoryButton));
        // Category entry 2 is Radio, which narrows the list to 2 entries. Turning the favourite
        // filter on then leaves 0 until the current item is added.
        pick(2);
        assertEquals("Radio", ((Button) p.findViewById(R.id.CategoryButton)).getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        click(p.findViewById(R.id.FavoriteButton));
        assertEquals(0, list.getAdapter().getCount());
        click(p.findViewById(R.id.menuFavorite));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.main_favorite_Added)));
        assertEquals("[\"1\"]", db().getString("Favorites", ""));
        assertEquals(1, list.getAdapter().getCount());
        click(p.findViewById(R.id.FavoriteButton));
        assertEquals(2, list.getAdapter().getCount());
        click(p.findViewById(R.id.menuFavorite));
        assertEquals(app.getString(R.string.main_favorite_Removed), ShadowToast.getTextOfLatestToast());
        assertEquals("[]", db().getString("Favorites", ""));
        click(p.findViewById(R.id.CategoryButton));
        pick(0);
        assertEquals(4, list.getAdapter().getCount());

        key(p, KeyEvent.KEYCODE_MENU);
        assertEquals(3, dialog().getListView().getCount());
        // The current item is no longer a favourite, so the first menu entry offers to add it.
        assertEquals(app.getString(R.string.player_menu_FavoriteAdd), dialog().getListView().getItemAtPosition(0));

        tap(p, R.string.player_Previous);
        // The footer numbers start at 0. Previous from the first entry wraps to the last, and Next
        // wraps back.
        assertEquals("3 - Live Stream", footer.getText().toString());
        tap(p, R.string.player_Next);
        assertEquals("0 - Tone Radio", footer.getText().toString());
        key(p, KeyEvent.KEYCODE_1);
        assertEquals("1 - Tone Page", footer.getText().toString());
        // After a digit key the footer is still visible at 1400 ms and hidden by 1600 ms.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, p.findViewById(R.id.footerLayout).getVisibility());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, p.findViewById(R.id.footerLayout).getVisibility());
        runUntil(() -> reports("ok", "2") == 1);

        // With Music hidden in Main, the second category shown, Radio, is the one applied.
        click(main.findViewById(R.id.nav_Category));
        ListView cats = main.findViewById(R.id.CategoryList);
        click(cats.getAdapter().getView(1, null, cats).findViewById(R.id.VisibilityButton));
        click(p.findViewById(R.id.CategoryButton));
        pick(1);
        assertEquals("Radio", ((Button) p.findViewById(R.id.CategoryButton)).getText().toString());
    }

    @Test
    public void playerControls() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is the starting point for the steps below.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainPlayer p = play(0);
        PlayerView view = p.findViewById(R.id.playerView);
        key(p, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap(p, R.string.player_VolumeDown);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        tap(p, R.string.player_Mute);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The mute key brings back the volume from before Mute, 5.
        key(p, KeyEvent.KEYCODE_MUTE);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        runUntil(() -> reports("ok", "1") == 1);
        tap(p, R.string.player_ScreenMode);
        // Screen mode moves the resize mode to 1 and shows the Scale toast.
        assertEquals(1, view.getResizeMode());
        assertEquals(app.getString(R.string.screenmode_Scale), ShadowToast.getTextOfLatestToast());

        View left = p.findViewById(R.id.leftLayout);
        p.onDoubleTap(null);
        assertEquals(View.INVISIBLE, left.getVisibility());
        // An upward drag at x 300 raises the volume one step, and a downward drag at x 10 sets the
        // window brightness to 0.9.
        scroll(p, 300, 300, 200);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        scroll(p, 10, 200, 300);
        assertEquals(0.9f, p.getWindow().getAttributes().screenBrightness, 0.001f);
        p.onDoubleTap(null);
        assertEquals(View.VISIBLE, left.getVisibility());

        key(p, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(view.getPlayer().getPlayWhenReady());
        key(p, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(view.getPlayer().getPlayWhenReady());
        Intent ring = new Intent("android.intent.action.PHONE_STATE")
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        // A ringing phone-state broadcast pauses playback and shows the Paused toast.
        app.sendBroadcast(ring);
        ShadowLooper.idleMainLooper();
        assertFalse(view.getPlayer().getPlayWhenReady());
        assertEquals(app.getString(R.string.player_Paused), ShadowToast.getTextOfLatestToast());

        // Exit only shows the exit message. The control bar button then shows the controller and
        // hides the left panel.
        tap(p, R.string.player_Exit);
        assertEquals(app.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());
        tap(p, R.string.player_ControlBar);
        assertTrue(view.isControllerVisible());
        assertEquals(View.INVISIBLE, left.getVisibility());
    }
}
