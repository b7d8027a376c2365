/*
 * Sends playback reports by two routes. sendStatus collects device, media and player details with
 * the stored token and user id, then posts them as a form to the report server address saved in
 * the "DB" preferences, on a new thread. sendEvent forwards a named JSON payload over the shared
 * socket held in Main.mediaServer.
 */
package app.media.core.helper;

import android.content.Context;
import app.media.helper.DeviceUtils;
import app.media.helper.ServerClient;
import com.solnovan.android.activity.Main;
import io.socket.client.Socket;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public final class ReportHelper {

    public static void sendStatus(Context context, long deviceNo, String deviceHash, String connectionType,
                                  String mediaNo, String status, String player) {
        String url = context.getSharedPreferences("DB", Context.MODE_PRIVATE).getString("ReportServerUrl", "");
        // An empty or absent ReportServerUrl turns status reporting off entirely, before any other
        // preference is read.
        if (url.isEmpty()) return;
        Map<String, String> params = new HashMap<>();
        params.put("DeviceNo", String.valueOf(deviceNo));
        params.put("DeviceHash", deviceHash);
        params.put("ConnectionType", connectionType);
        params.put("MediaNo", mediaNo);
        params.put("Status", status);
        params.put("Player", player);
        params.put("Token", DeviceUtils.getToken(context));
        params.put("UserID", DeviceUtils.getUserId(context));
        // Runs off the calling thread; the response, including an "error" result, is discarded.
        new Thread(() -> new ServerClient().request(url, params, null, null)).start();
    }

    public static void sendEvent(String name, JSONObject data) {
        Socket socket = Main.mediaServer;
        // Events are dropped silently when the socket is missing or disconnected; nothing is
        // queued for later.
        if (socket != null && socket.connected()) socket.emit(name, data);
    }
}
