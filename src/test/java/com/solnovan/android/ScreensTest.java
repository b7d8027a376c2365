/*
 * Drives the app's screens on Robolectric: each test opens activities, clicks views, then checks
 * what was scheduled, started, stored or sent to the backend. Helpers find views by string
 * resource, start the main player from Main through PlayerLauncher, read the latest toast and
 * consent status, and turn a star count into a touch on a RatingBar. Shared state is the app's
 * preferences read through db(), the backend's record of requests and the consent singleton, so
 * each test sets what it needs first.
 */
package com.solnovan.android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.solnovan.android.activity.Contact;
import com.solnovan.android.activity.Main;
import com.solnovan.android.activity.Settings;
import com.solnovan.android.activity.SleepMode;
import com.solnovan.android.activity.Splash;
import com.solnovan.android.playertype.MainPlayer;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import app.media.helper.AppHelper;
import app.media.helper.PlayerLauncher;

public class ScreensTest extends AppTestBase {
    /**
     * Tests AND an intent's flags with this mask, so other flags on the intent do not matter.
     */
    private static final int NEW_CLEAR = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /**
     * Returns the first view in the window whose text matches the resource string; throws if there
     * is none.
     */
    private static View byText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Launches the player for a fixed tone stream, then builds MainPlayer from the intent Main was
     * asked to start.
     */
    private MainPlayer player(Main main) {
        PlayerLauncher.launch(main, "mainplayer", "true", "1", "Tone Radio", "http://media.example:8090/media/tone.wav", "", "", "");
        return launch(MainPlayer.class, nextActivity());
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private ConsentStatus consent() {
        return ConsentInformation.getInstance(app).getConsentStatus();
    }

    private static void rate(RatingBar bar, float stars) {
        // Aims at the middle of the requested star: the usable width is split into five and the
        // touch falls half a star before that star's end. Example: width 500, no padding, 2 stars
        // gives x = 500 * 1.5 / 5 = 150, the middle of the 100 to 200 span.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (stars - 0.5f) / 5;
        long t = SystemClock.uptimeMillis();
        // A down then an up at the same point set the rating at that position.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void sleepTimer() throws Exception {
        Main main = startMain();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        click(main.findViewById(R.id.nav_SleepMode));
        // The choice at index 2 must set an alarm 30 minutes ahead, with one second of slack for
        // elapsed time.
        pick(2);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 30 * 60000L, alarm.triggerAtTime, 1000);
        // The alarm fires an activity PendingIntent that opens SleepMode in a fresh task.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
        assertEquals(SleepMode.class.getName(), intent.getComponent().getClassName());
        assertEquals(NEW_CLEAR, intent.getFlags() & NEW_CLEAR);
        // Index 0 cancels the timer, leaving no alarm.
        pick(0);
        assertNull(alarms.getNextScheduledAlarm());

        MainPlayer player = player(main);
        // The player has its own sleep button; there index 1 means 15 minutes.
        click(byText(player, R.string.player_Sleep));
        pick(1);
        assertEquals(System.currentTimeMillis() + 15 * 60000L, alarms.getNextScheduledAlarm().triggerAtTime, 1000);
    }

    @Test
    public void contactForm() {
        register();
        Contact contact = launch(Contact.class);
        View send = byText(contact, R.string.contact_Send);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline check.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // Each click checks one rule in order: connectivity, then email, then a message that is
        // not just blanks.
        click(send);
        assertEquals(app.getString(R.string.contact_internet_connection_Error), toast());
        shadowOf(cm).setActiveNetworkInfo(online);
        click(send);
        assertEquals(app.getString(R.string.contact_email_Notfound), toast());
        ((EditText) contact.findViewById(R.id.edt_EmailAdress)).setText(" me@media.example ");
        ((EditText) contact.findViewById(R.id.edt_Message)).setText("  ");
        // The padded address passes, while a message of spaces counts as missing.
        click(send);
        assertEquals(app.getString(R.string.contact_message_Notfound), toast());
        ((EditText) contact.findViewById(R.id.edt_Message)).setText("Hello");
        click(send);
        assertEquals(app.getString(R.string.contact_send_Successful), toast());
        // A successful send closes the screen; the backend record shows the trimmed email, the
        // message and this device's stored number.
        runUntil(contact::isFinishing);
        Map<String, String> sent = backend.received("sendMessage").get(0);
        assertEquals("me@media.example", sent.get("Email"));
        assertEquals("Hello", sent.get("Message"));
        assertEquals(String.valueOf(db().getLong("DeviceNo", 0)), sent.get("DeviceNo"));
    }

    @Test
    public void settings() {
        Settings settings = launch(Settings.class);
        // The option defaults to on, so one click must store false.
        click(settings.findViewById(R.id.AutoMediaListUpdate));
        assertFalse(db().getBoolean("AutoMediaListUpdate", true));

        CheckBox mx = settings.findViewById(R.id.UseMXPlayer);
        // Without the required player package installed, enabling fails: the box stays unchecked,
        // false is stored and an error toast shows.
        click(mx);
        assertFalse(mx.isChecked());
        assertFalse(db().getBoolean("UseMXPlayer", true));
        assertEquals(app.getString(R.string.settings_UseMXPlayer_Error), toast());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.mxtech.videoplayer.ad";
        // Once the package is installed the same click stores true.
        shadowOf(app.getPackageManager()).installPackage(info);
        click(mx);
        assertTrue(db().getBoolean("UseMXPlayer", false));
        click(mx);

        click(settings.findViewById(R.id.UseSensorLandscape));
        assertTrue(db().getBoolean("PLAYER_SENSOR_LANDSCAPE", false));
        // Turning on the dark theme restarts the app from Splash in a cleared task.
        click(settings.findViewById(R.id.UseDarkTheme));
        assertTrue(db().getBoolean("UseDarkTheme", false));
        Intent restart = nextActivity();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
        assertEquals(NEW_CLEAR, restart.getFlags() & NEW_CLEAR);

        Main main = launch(Main.class, register());
        MainPlayer player = player(main);
        // Every screen, the player included, must now use BlackTheme, and the player takes the
        // sensor landscape orientation stored above.
        for (Activity screen : new Activity[] {main, launch(Contact.class), launch(Settings.class), player}) {
            assertEquals(R.style.BlackTheme, (int) shadowOf(screen).callGetThemeResId());
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void adConsentAndAds() {
        // Makes the backend enable banner ads, which brings up the consent dialog on Main.
        backend.settings.setProperty("adMobBannerAds", "true");
        Main main = launch(Main.class, register());
        runUntil(() -> dialog() != null && dialog().isShowing());
        // The details view lists the ad providers; its one entry opens the provider's privacy page
        // in a view intent.
        click(dialog().findViewById(R.id.details));
        ListView providers = dialog().findViewById(R.id.adProviders);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.adMobProviderLayout).getVisibility());
        assertEquals(1, providers.getCount());
        providers.performItemClick(null, 0, 0);
        Intent tab = nextActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.media.example/ad-provider-privacy.html", tab.getDataString());
        // Rejecting stores non-personalized consent, so every ad request built afterwards carries
        // npa = "1", and the banner then becomes visible.
        click(dialog().findViewById(R.id.reject));
        assertEquals(ConsentStatus.NON_PERSONALIZED, consent());
        assertEquals("1", AppHelper.buildAdRequest(app).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        runUntil(() -> main.findViewById(R.id.adMobView).getVisibility() == View.VISIBLE);

        Settings settings = launch(Settings.class);
        // In Settings the option shows unchecked while consent is non-personalized; ticking it
        // reopens the consent dialog, and accepting makes consent personalized, after which npa is
        // absent.
        CheckBox personalize = settings.findViewById(R.id.PersonalizeAds);
        assertEquals(View.VISIBLE, personalize.getVisibility());
        assertFalse(personalize.isChecked());
        click(personalize);
        click(dialog().findViewById(R.id.accept));
        assertEquals(ConsentStatus.PERSONALIZED, consent());
        assertTrue(personalize.isChecked());
        assertNull(AppHelper.buildAdRequest(app).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    }

    @Test
    public void clearUserData() {
        register();
        // Right after registering the option is hidden; it shows once consent is personalized.
        assertEquals(View.GONE, launch(Settings.class).findViewById(R.id.ClearUserData).getVisibility());
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        Settings settings = launch(Settings.class);
        View clear = settings.findViewById(R.id.ClearUserData);
        assertEquals(View.VISIBLE, clear.getVisibility());
        click(clear);
        // Confirming sends one clearData request, empties the preferences, resets consent to
        // UNKNOWN and opens SleepMode in a cleared task.
        click(dialog().getButton(BUTTON_POSITIVE));
        Intent sleep = nextActivity();
        assertEquals(SleepMode.class.getName(), sleep.getComponent().getClassName());
        assertEquals(NEW_CLEAR, sleep.getFlags() & NEW_CLEAR);
        assertEquals(1, backend.received("clearData").size());
        assertTrue(db().getAll().isEmpty());
        assertEquals(ConsentStatus.UNKNOWN, consent());
    }

    @Test
    public void ratingDialog() {
        Intent intent = register();
        // With a stored count of 13, the first launch shows no dialog and the second does.
        app.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE).edit().putInt("SessionCount", 13).commit();
        launch(Main.class, intent);
        assertNull(ShadowDialog.getLatestDialog());
        launch(Main.class, intent);
        RatingBar bar = dialog().findViewById(R.id.ratingBar);
        // Two stars opens the feedback form instead of the store; its text goes to the backend as
        // a sendMessage with the fixed email "RateMe Form".
        rate(bar, 2);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.feedbackLayout).getVisibility());
        ((EditText) dialog().findViewById(R.id.feedbackText)).setText("Too quiet");
        click(dialog().findViewById(R.id.feedbackSubmit));
        assertEquals(app.getString(R.string.rating_dialog_feedback_success), toast());
        runUntil(() -> backend.received("sendMessage").size() == 1);
        assertEquals("RateMe Form", backend.received("sendMessage").get(0).get("Email"));
        assertEquals("Too quiet", backend.received("sendMessage").get(0).get("Message"));

        // Starting over from 14 with cleared preferences shows the dialog at once; four stars
        // opens the store listing and closes the dialog.
        app.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE).edit().clear().putInt("SessionCount", 14).commit();
        launch(Main.class, intent);
        rate(dialog().findViewById(R.id.ratingBar), 4);
        Intent store = nextActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.solnovan.android", store.getDataString());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void ratingDialogLaterAndNever() {
        SharedPreferences prefs = app.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE);
        prefs.edit().putInt("SessionCount", 14).commit();
        Main main = launch(Main.class, register());
        AlertDialog first = dialog();
        // "Maybe later" closes the dialog and puts the session count back to 0.
        click(first.findViewById(R.id.ratingMaybeLater));
        assertFalse(first.isShowing());
        assertEquals(0, prefs.getInt("SessionCount", -1));
        prefs.edit().putInt("SessionCount", 14).commit();
        // Calling showRatingDialog directly, with the count back at 14, shows a new dialog.
        AppHelper.showRatingDialog(main, db());
        AlertDialog second = dialog();
        assertTrue(second != first && second.isShowing());
        // After "never" the same call shows nothing, so the latest dialog is still the second one.
        click(second.findViewById(R.id.ratingNever));
        prefs.edit().putInt("SessionCount", 14).commit();
        AppHelper.showRatingDialog(main, db());
        assertEquals(second, dialog());
    }
}
