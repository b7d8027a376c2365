/*
 * Tests how Main starts playback. A row click starts MainPlayer, BackgroundPlayer or an outside
 * viewer, and the item menu offers the same choices. An ad appears once every AdsPeriod plays. The
 * popup path checks the overlay permission, and the two players are run as services. Robolectric
 * only records a started service, so popupPlayer and backgroundPlayer build the service themselves
 * with ServiceController and feed it the recorded intent or the preferences. The last test calls
 * LinkResolver directly and captures the Bundle of the message it sends.
 */
package com.solnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.solnovan.android.activity.Main;
import com.solnovan.android.playertype.BackgroundPlayer;
import com.solnovan.android.playertype.MainPlayer;
import com.solnovan.android.playertype.PopupPlayer;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import app.media.helper.LinkResolver;

public class PlayTest extends AppTestBase {
    private static final String TONE = "http://media.example:8090/media/tone.wav";
    private static final String PAGE = "http://media.example:8090/media/page.html";

    /**
     * One second of looper time passes first, and then the row is scrolled into view so that its
     * holder exists.
     */
    private static View item(Main main, int pos) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        recycler(main).scrollToPosition(pos);
        return row(main, pos);
    }

    private static void play(Main main, int pos) {
        click(item(main, pos));
    }

    /**
     * The earlier dialog is kept, so the wait is for a new dialog and not for the one still
     * returned as the latest.
     */
    private static AlertDialog menu(Main main, int pos) {
        AlertDialog before = dialog();
        item(main, pos).performLongClick();
        runUntil(() -> dialog() != before && dialog().isShowing());
        return dialog();
    }

    private Intent nextService() {
        runUntil(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void playAnItem() {
        Main main = startMain();
        play(main, 0);
        Intent intent = nextActivity();
        assertEquals(MainPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(TONE, intent.getStringExtra("MediaUrl"));
        assertEquals("Tone Radio", intent.getStringExtra("MediaName"));
        assertEquals("1", intent.getStringExtra("MediaNo"));

        // Row 1 adds its Referer header as a JSON string extra.
        play(main, 1);
        intent = nextActivity();
        assertEquals(TONE, intent.getStringExtra("MediaUrl"));
        assertEquals("{\"Referer\":\"http://www.media.example/\"}", intent.getStringExtra("Headers"));

        // Row 2 plays as a service instead of an activity.
        play(main, 2);
        intent = nextService();
        assertEquals(BackgroundPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(TONE, intent.getStringExtra("MediaUrl"));

        // Row 4 opens its page with ACTION_VIEW and no package, which leaves the choice of app to
        // the system.
        play(main, 4);
        intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(PAGE, intent.getDataString());
        assertNull(intent.getPackage());

        // With UseMXPlayer set and the named package installed, the stream is sent to that package
        // with ACTION_VIEW.
        db().edit().putBoolean("UseMXPlayer", true).commit();
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        shadowOf(app.getPackageManager()).installPackage(mx);
        play(main, 0);
        intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.mxtech.videoplayer.ad", intent.getPackage());
        assertEquals(TONE, intent.getDataString());
    }

    @Test
    public void interstitialEveryAdsPeriodthPlay() {
        backend.settings.setProperty("adMobInterstitialAds", "true");
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        Main main = startMain();
        assertEquals(3, db().getInt("AdsPeriod", 0));
        boolean[] shown = new boolean[5];
        for (int i = 0; i < 5; i++) {
            // nextAdTime is reset before each play, so it turns positive only on a play that
            // showed an ad. With AdsPeriod 3, plays 0 and 3 show one.
            Main.nextAdTime = 0;
            play(main, 0);
            shown[i] = Main.nextAdTime > 0;
            assertEquals(MainPlayer.class.getName(), nextActivity().getComponent().getClassName());
        }
        assertTrue(shown[0] && !shown[1] && !shown[2] && shown[3] && !shown[4]);
    }

    @Test
    public void itemMenu() {
        ShadowSettings.setCanDrawOverlays(true);
        Main main = startMain();
        assertEquals(7, menu(main, 0).getListView().getCount());
        pick(0);
        assertEquals(MainPlayer.class.getName(), nextActivity().getComponent().getClassName());

        menu(main, 0);
        pick(1);
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());

        menu(main, 0);
        pick(2);
        assertEquals(PopupPlayer.class.getName(), nextService().getComponent().getClassName());

        menu(main, 0);
        pick(3);
        intent = nextService();
        assertEquals(BackgroundPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(TONE, intent.getStringExtra("MediaUrl"));

        assertEquals(3, menu(main, 4).getListView().getCount());
    }

    @Test
    public void popupPlayer() {
        ShadowSettings.setCanDrawOverlays(false);
        Main main = startMain();
        menu(main, 0);
        pick(2);
        // Without the overlay permission, confirming opens the system's overlay settings and
        // starts no service.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        assertNull(shadowOf(app).peekNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        play(main, 0);
        MainPlayer player = launch(MainPlayer.class, nextActivity());
        ArrayList<View> popupButton = new ArrayList<>();
        player.getWindow().getDecorView().findViewsWithText(popupButton, player.getString(R.string.player_Popup), View.FIND_VIEWS_WITH_TEXT);
        // The popup button in MainPlayer writes the PopupPlayer_* entries, starts the service and
        // finishes the player.
        click(popupButton.get(0));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(TONE, db().getString("PopupPlayer_MediaUrl", ""));
        assertEquals("Tone Radio", db().getString("PopupPlayer_MediaName", ""));
        assertEquals(PopupPlayer.class.getName(), nextService().getComponent().getClassName());
        assertTrue(player.isFinishing());

        // The service is built here because the recorded start did not run it. It reads the
        // entries written above.
        ServiceController<PopupPlayer> controller = Robolectric.buildService(PopupPlayer.class).create().startCommand(0, 1);
        PopupPlayer service = controller.get();
        View popup = ReflectionHelpers.getField(service, "popupView");
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(popup));
        Player video = ((PlayerView) popup.findViewById(R.id.popupPlayerView)).getPlayer();
        // The player's states are numbered upward from idle through buffering to ready and ended,
        // so >= READY also accepts a stream that has already ended.
        runUntil(() -> video.getPlaybackState() >= Player.STATE_READY);
        click(popup.findViewById(R.id.popupClose));
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void backgroundPlayer() {
        Main main = startMain();
        menu(main, 0);
        pick(3);
        ServiceController<BackgroundPlayer> controller = Robolectric.buildService(BackgroundPlayer.class, nextService()).create().startCommand(0, 1);
        BackgroundPlayer service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Tone Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        Player player = ReflectionHelpers.getField(service, "player");
        runUntil(() -> player.getPlaybackState() >= Player.STATE_READY);
        // Sending the notification's saved intent, with its stop action, back through
        // onStartCommand stops the service.
        service.onStartCommand(shadowOf(notification.contentIntent).getSavedIntent(), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    /**
     * The media number, name, type and player are fixed. The callback keeps the message's data,
     * and runUntil waits for it because the result arrives from another thread.
     */
    private Bundle resolve(String url, String openType, String pattern, String staticText, String index) {
        Bundle[] out = new Bundle[1];
        new LinkResolver().resolve(app, "2", "Tone Page", url, "wav", "mainplayer", "true", openType,
                pattern, staticText, index, "", "", msg -> {
                    out[0] = msg.getData();
                    return true;
                });
        runUntil(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void linkResolverRules() {
        // With "direct" the url and type pass through unchanged, whatever the pattern.
        Bundle direct = resolve(PAGE, "direct", "<(\\w+)", "x:", "2");
        assertEquals(PAGE, direct.getString("MediaUrl"));
        assertEquals("wav", direct.getString("MediaType"));
        // With "parse" the result is staticText followed by the part of the match that index
        // selects. A pattern that matches nothing, or a page that cannot be loaded, gives back the
        // original url.
        assertEquals("tag:title", resolve(PAGE, "parse", "<(\\w+)", "tag:", "2").getString("MediaUrl"));
        assertEquals("tone.wav", resolve(PAGE, "parse", "tone\\.\\w+", "", "0").getString("MediaUrl"));
        assertEquals(PAGE, resolve(PAGE, "parse", "<video", "", "0").getString("MediaUrl"));
        String missing = "http://media.example:8090/media/missing.html";
        assertEquals(missing, resolve(missing, "parse", "(\\w+)", "", "0").getString("MediaUrl"));
    }
}
