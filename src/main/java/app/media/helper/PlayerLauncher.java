/*
 * Starts playback of one media entry in the player chosen by playerType. Four names map to the
 * in-app MainPlayer activity, which can be replaced by an installed external player when the
 * UseMXPlayer preference is set. Three names map to the BackgroundPlayer service. "popupplayer"
 * first needs the overlay permission and hands its media to the PopupPlayer service through
 * preferences rather than extras. Any other type goes to whatever app handles a video view intent.
 */
package app.media.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.solnovan.android.R;
import com.solnovan.android.playertype.BackgroundPlayer;
import com.solnovan.android.playertype.MainPlayer;
import com.solnovan.android.playertype.PopupPlayer;

public class PlayerLauncher {
    public static void launch(Activity activity, String playerType, String playerControl, String mediaNo, String mediaName, String url, String type, String headers, String agent) {
        SharedPreferences prefs = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        switch (playerType) {
            case "mainplayer":
            case "defaultplayer":
            case "mediaplayer":
            case "vitamioplayer":
                // The external player is used only when the preference is on and one of the
                // packages PlayerUtils looks for is installed; otherwise the in-app player runs.
                String mxPlayer = prefs.getBoolean("UseMXPlayer", false) ? PlayerUtils.findMxPlayer(activity) : null;
                if (mxPlayer != null) {
                    // Only the url is passed to the external app; headers, user agent and the
                    // other media fields are dropped on this path.
                    open(activity, viewIntent(url).setPackage(mxPlayer));
                } else {
                    activity.startActivity(putMedia(new Intent(activity, MainPlayer.class), playerControl, mediaNo, mediaName, url, type, headers, agent));
                }
                break;
            case "backgroundplayer":
            case "defaultserviceplayer":
            case "vitamioserviceplayer":
                AppHelper.startServiceCompat(activity, putMedia(new Intent(activity, BackgroundPlayer.class), playerControl, mediaNo, mediaName, url, type, headers, agent));
                break;
            case "popupplayer":
                // From API 23 the overlay permission must be granted first. Without it, the code
                // only offers the settings screen and breaks, so playback has to be requested
                // again once the permission is granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
                    Intent permIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                    DeviceUtils.showConfirmDialog(activity, activity.getString(R.string.standoutplayer_Permission_Title),
                            activity.getString(R.string.standoutplayer_Permission_Message),
                            activity.getString(android.R.string.ok), (dialog, which) -> open(activity, permIntent),
                            activity.getString(android.R.string.cancel), null);
                    break;
                }
                Toast.makeText(activity, activity.getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PopupPlayer_MediaNo", mediaNo);
                editor.putString("PopupPlayer_MediaName", mediaName);
                editor.putString("PopupPlayer_MediaUrl", url);
                editor.putString("PopupPlayer_MediaType", type);
                editor.putString("PopupPlayer_PlayerControl", playerControl);
                editor.putString("PopupPlayer_Headers", headers);
                editor.putString("PopupPlayer_UserAgent", agent);
                // commit writes synchronously, so the service is started only after its media
                // values are actually stored, and not started at all if the write fails.
                if (editor.commit()) {
                    AppHelper.startServiceCompat(activity, new Intent(activity, PopupPlayer.class));
                }
                break;
            default:
                // Unknown player types fall back to any app that can view video, with the same
                // not-found toast as the external player path.
                open(activity, viewIntent(url));
                break;
        }
    }

    private static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*");
    }

    private static void open(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.helper_NoPlayerApp), Toast.LENGTH_LONG).show();
        }
    }

    private static Intent putMedia(Intent intent, String playerControl, String mediaNo, String mediaName, String url, String type, String headers, String agent) {
        // The extra keys must match the names the player components read; the popup path stores
        // the same values under "PopupPlayer_" preference keys instead.
        return intent.putExtra("MediaNo", mediaNo)
                .putExtra("MediaName", mediaName)
                .putExtra("MediaUrl", url)
                .putExtra("MediaType", type)
                .putExtra("PlayerControl", playerControl)
                .putExtra("Headers", headers)
                .putExtra("UserAgent", agent);
    }
}
