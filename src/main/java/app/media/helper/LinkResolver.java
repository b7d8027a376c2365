/*
 * Turns a media entry into a playable address on a background thread, then returns it to the
 * caller on the main thread. Unless openType is empty or "direct", it downloads the page at url
 * with optional JSON headers and user agent. It then picks the matching regex occurrence selected
 * by linkIndex and prefixes the capture with staticText. Any failure leaves the original url in
 * place, so the callback always fires.
 */
package app.media.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class LinkResolver {

    public void resolve(Context context, String mediaNo, String mediaName, String url, String type,
                        String playerType, String playerControl, String openType, String patternText,
                        String staticText, String linkIndex, String headers, String userAgent,
                        Handler.Callback callback) {
        new Thread(() -> {
            String mediaUrl = url;
            if (!TextUtils.isEmpty(openType) && !openType.equals("direct")) {
                try {
                    String page = new ServerClient().request(url, null, toMap(headers), userAgent);
                    if (!page.equals("error")) {
                        // A non-numeric or empty linkIndex selects the first match.
                        int index = linkIndex.matches("\\d+") ? Integer.parseInt(linkIndex) : 0;
                        Matcher matcher = Pattern.compile(patternText).matcher(page);
                        int found = -1;
                        while (found < index && matcher.find()) found++;
                        if (found == index)
                            mediaUrl = staticText + matcher.group(matcher.groupCount() > 0 ? 1 : 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Bundle data = new Bundle();
            data.putString("MediaUrl", mediaUrl);
            data.putString("MediaType", type);
            data.putString("Headers", headers);
            data.putString("UserAgent", userAgent);
            Message msg = new Message();
            msg.setData(data);
            // Posted to the main looper so the callback can touch views; the message carries only
            // the data bundle, with what and arg fields left at zero.
            new Handler(Looper.getMainLooper()).post(() -> callback.handleMessage(msg));
        }).start();
    }

    private static Map<String, String> toMap(String headers) {
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(headers);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (Exception e) {
            // Invalid or absent JSON yields null, so the request is sent without extra headers
            // rather than with a partial set.
            return null;
        }
        return map;
    }
}
