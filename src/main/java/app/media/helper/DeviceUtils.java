/*
 * Stateless static helpers used across the app. They build hex digests, read or create identity
 * values in the "DB" preferences, and report network state and connection type. They also show a
 * two-button confirm dialog, check whether a service class is running, and toggle window flags for
 * system bars, keeping the screen on and fullscreen or cutout layout. None of the methods depend
 * on each other except through the shared active-network lookup and setupWindow.
 */
package app.media.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import androidx.appcompat.app.AlertDialog;
import java.security.MessageDigest;
import java.util.TimeZone;
import java.util.UUID;

public final class DeviceUtils {

    /**
     * Derives a stable id from text: the same input always gives the same 32-character hex string.
     */
    public static String createId(String text) {
        return digest(text);
    }

    public static String digest(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // MD5 yields 16 bytes; each is printed as two lowercase hex digits, with negative
            // bytes formatted modulo 256, so a byte of -1 becomes "ff".
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Wraps the checked exceptions from the algorithm lookup and encoding, so callers get
            // an unchecked failure instead of a null.
            throw new IllegalStateException(e);
        }
    }

    public static String getToken(Context context) {
        // Returns an empty string, never null, when no token has been stored.
        return context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("Token", "");
    }

    public static String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DB", Context.MODE_PRIVATE);
        String userId = prefs.getString("UserID", "");
        // On the first call a random UUID is created and saved, so later calls return the same id
        // until the preference is cleared.
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("UserID", userId).apply();
        }
        return userId;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none, so callers get a single null
        // check.
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return activeNetwork(context) != null;
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static String getConnectionType(Context context) {
        NetworkInfo info = activeNetwork(context);
        // The result is always one of "none", "wifi", "mobile", "ethernet" or "other".
        if (info == null) return "none";
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return "wifi";
            case ConnectivityManager.TYPE_MOBILE: return "mobile";
            case ConnectivityManager.TYPE_ETHERNET: return "ethernet";
            default: return "other";
        }
    }

    public static String toFileName(String packageName) {
        // Every dot becomes an underscore and ".json" is appended, so "a.b.c" gives "a_b_c.json".
        return packageName.replace('.', '_') + ".json";
    }

    public static void showConfirmDialog(Context context, String title, String message,
                                         String positiveText, DialogInterface.OnClickListener positive,
                                         String negativeText, DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative)
                .show();
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        return false;
    }

    public static void setupWindow(boolean enable, Window window) {
        if (enable) window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    public static void setStatusBarTransparent(boolean enable, Window window) {
        setupWindow(enable, window);
        // Disabling only clears the flag; the status bar color set earlier is left as it was.
        if (enable) window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void setWindowFlags(boolean enable, Window window) {
        if (enable) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void setWindowLayout(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The cutout mode only exists from API 28, so older devices get just the fullscreen flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(params);
        }
    }
}
