/*
 * Looks for an installed external player by trying two fixed package names in order, returning the
 * first present or null when neither is.
 */
package app.media.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PlayerUtils {

    public static String findMxPlayer(Context context) {
        for (String pkg : new String[]{"com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ad"}) {
            try {
                // Throws when the package is absent, and the loop then tries the next name; only
                // success returns.
                context.getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }
}
