/*
 * Drives the app through socket events pushed by the backend and checks what the app sends back,
 * stores or starts. Each test starts Main first; the notification tests also wait for the socket
 * client to connect so the emitted events have a receiver, and build their payloads with note.
 */
package com.solnovan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solnovan.android.activity.SleepMode;
import com.solnovan.android.activity.Splash;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class ServerCommandsTest extends AppTestBase {

    @Test
    public void serverCommands() throws Exception {
        startMain();
        // On connect the app announces itself with deviceRegister, carrying its number, the hash
        // it stored and its package name.
        runUntil(() -> !backend.socketEvents("deviceRegister").isEmpty());
        JSONObject device = new JSONObject(backend.socketEvents("deviceRegister").get(0));
        assertEquals(1000, device.getLong("DeviceNo"));
        assertEquals(db().getString("DeviceHash", ""), device.getString("DeviceHash"));
        assertEquals("com.solnovan.android", device.getString("PackageName"));

        backend.emit("getIP2Location");
        runUntil(() -> !backend.socketEvents("responseIP2Location").isEmpty());
        // The result is itself a JSON string that is parsed a second time; "-" is the country code
        // expected from the backend here.
        String result = new JSONObject(backend.socketEvents("responseIP2Location").get(0)).getString("result");
        assertEquals("-", new JSONObject(result).getString("country_code"));

        backend.emit("setSettings", Map.of("contentReport", true));
        // setSettings values end up in the app's preferences.
        runUntil(() -> db().getBoolean("contentReport", false));

        // shutdown sends the app to SleepMode in a new, cleared task.
        backend.emit("shutdown");
        Intent sleep = nextActivity();
        assertEquals(SleepMode.class.getName(), sleep.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, sleep.getFlags() & flags);
    }

    @Test
    public void notifications() throws Exception {
        ShadowNotificationManager manager = startWithNotifications();
        // The picture URL is fetched and becomes the large icon.
        backend.emit("showNotification", note("", false, "http://media.example:8090/media/logo.png", "startApp", true));
        runUntil(() -> manager.size() == 1);
        Notification n = manager.getAllNotifications().get(0);
        assertEquals("MessagingService", n.getChannelId());
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.getLargeIcon());
        // Tapping with the startApp URI opens Splash and reports the notification's id back to the
        // backend.
        n.contentIntent.send();
        assertEquals(Splash.class.getName(), nextActivity().getComponent().getClassName());
        runUntil(() -> backend.received("notificationFeedback").size() == 1);
        assertEquals("77", backend.received("notificationFeedback").get(0).get("NotificationID"));
    }

    @Test
    public void notificationPackageRuleMissingPictureAndUri() throws Exception {
        ShadowNotificationManager manager = startWithNotifications();
        String uri = "http://www.media.example/news";
        // The two notes differ only in packageExists and picture; the test waits until one is
        // posted and expects it to have no large icon.
        backend.emit("showNotification", note("com.other.app", true, "", uri, false));
        backend.emit("showNotification", note("com.other.app", false, "http://media.example:8090/media/none.png", uri, false));
        runUntil(() -> manager.size() == 1);
        Notification n = manager.getAllNotifications().get(0);
        assertNull(n.getLargeIcon());
        // A URI other than startApp makes the tap open it with ACTION_VIEW.
        n.contentIntent.send();
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getDataString());
    }

    /**
     * Waits for one connected socket client, so events emitted afterwards reach the app.
     */
    private ShadowNotificationManager startWithNotifications() {
        startMain();
        runUntil(() -> backend.connectedClients() == 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Every field is a fixed value except the package rule, picture, URI and receivedReport flag;
     * id 77 is what the feedback check looks for.
     */
    private static Map<String, Object> note(String pkg, boolean exists, String picture, String uri, boolean report) {
        Map<String, Object> m = new HashMap<>();
        m.put("package", pkg);
        m.put("packageExists", exists);
        m.put("setNotificationID", "77");
        m.put("setTicker", "Ticker");
        m.put("setContentIcon", picture);
        m.put("setContentTitle", "Title");
        m.put("setContentText", "Text");
        m.put("NoClearEnabled", false);
        m.put("SoundEnabled", false);
        m.put("VibrationEnabled", false);
        m.put("openedReport", false);
        m.put("receivedReport", report);
        m.put("setUri", uri);
        return m;
    }
}
