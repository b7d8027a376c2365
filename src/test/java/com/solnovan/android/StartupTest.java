/*
 * Robolectric tests of the app's first screens. Each test launches an activity through helpers
 * inherited from AppTestBase, then checks the open dialog, the stored preferences, the next
 * started activity and the requests that Backend recorded. Splash shows a licence dialog first,
 * and accepting it stores a flag under the license_agreement_LastUpdate key. The update and
 * server-error tests store that flag as accepted before launching, then wait for the server's
 * dialog. The sleep-screen test moves the main looper's clock forward by hand instead of waiting
 * in real time.
 */
package com.solnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.solnovan.android.activity.Main;
import com.solnovan.android.activity.SleepMode;
import com.solnovan.android.activity.Splash;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class StartupTest extends AppTestBase {

    @Test
    public void licenceAgreementOnFirstRun() {
        Splash splash = launch(Splash.class);
        TextView message = dialog().findViewById(R.id.message);
        assertEquals(2, message.getUrls().length);
        assertEquals("http://www.media.example/privacy_policy.html", message.getUrls()[0].getURL());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // Accepting stores true under the key named by the license_agreement_LastUpdate string.
        // Splash then starts Splash again as the next activity and finishes itself.
        assertTrue(db().getBoolean(app.getString(R.string.license_agreement_LastUpdate), false));
        assertEquals(Splash.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Clearing the preferences makes the second launch a first run again, so the decline path
        // can be tested. Declining must finish Splash and leave the key absent.
        db().edit().clear().commit();
        Splash second = launch(Splash.class);
        click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(second.isFinishing());
        assertFalse(db().contains(app.getString(R.string.license_agreement_LastUpdate)));
    }

    @Test
    public void startUpRegistration() {
        assertEquals(Main.class.getName(), register().getComponent().getClassName());
        Map<String, String> sent = backend.received("appStart").get(0);
        // On a first start the app sends DeviceNo 0 with no matching hash. Backend.register
        // therefore draws 1000 from its counter and a fresh random hash, and the app stores both.
        assertEquals("0", sent.get("DeviceNo"));
        assertEquals("com.solnovan.android", sent.get("PackageName"));
        assertEquals(1000, db().getLong("DeviceNo", 0));
        assertFalse(db().getString("DeviceHash", "").isEmpty());
        // The appStart answer also carries every settings entry, so the URLs must equal Backend's
        // settings. AdsPeriod arrives as a number because Backend turns values of up to nine
        // digits into integers.
        assertEquals(backend.settings.getProperty("mediaServerUrl"), db().getString("MediaServerUrl", ""));
        assertEquals(backend.settings.getProperty("reportServerUrl"), db().getString("ReportServerUrl", ""));
        assertEquals(3, db().getInt("AdsPeriod", 0));

        // a second start keeps the registered device
        register();
        // The stored 1000 and its hash are sent back and match Backend's map, so no new number is
        // drawn.
        assertEquals(String.valueOf(1000), backend.received("appStart").get(1).get("DeviceNo"));
        assertEquals(1000, db().getLong("DeviceNo", 0));
    }

    @Test
    public void updateDialogWhenServerAsksForUpdate() {
        // Backend copies these settings into the appStart answer and turns "true" into a boolean.
        backend.settings.setProperty("updateStatus", "true");
        backend.settings.setProperty("updateMessage", "Please update");
        backend.settings.setProperty("updateServer", "https://www.media.example/app.apk");
        db().edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        Splash splash = launch(Splash.class);
        // The dialog appears only after the server round trip, so the looper runs until it shows.
        runUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals("Please update", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("https://www.media.example/app.apk", nextActivity().getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void serverErrorDialogWhenNoDeviceCameBack() {
        // Closing the backend stops its servers, so the registration request gets no device number
        // back.
        backend.close();
        db().edit().putBoolean(app.getString(R.string.license_agreement_LastUpdate), true).commit();
        Splash splash = launch(Splash.class);
        runUntil(() -> dialog() != null && dialog().isShowing());
        assertEquals(app.getString(R.string.servererror_Message),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Splash.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void sleepScreenClosesAfterThreeSeconds() {
        SleepMode sleep = launch(SleepMode.class);
        // 2.9 s keeps SleepMode open, and 0.2 s more passes 3 s, so the close falls between 2.9
        // and 3.1 s.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse(sleep.isFinishing());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(sleep.isFinishing());
    }
}
