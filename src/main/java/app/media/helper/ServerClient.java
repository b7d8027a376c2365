/*
 * Performs one blocking HTTP request and returns the body as a string, so it must run off the main
 * thread, as its callers do by starting threads. A non-null params map turns the request into a
 * URL-encoded form POST; otherwise the connection's default method is used. Any non-2xx status or
 * thrown exception yields the literal string "error", which callers compare against, and the
 * connection is always closed.
 */
package app.media.helper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ServerClient {

    public String request(String url, Map<String, String> params, Map<String, String> headers, String userAgent) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each get 15 seconds, so a stalled server fails the request instead
            // of hanging.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (userAgent != null && !userAgent.isEmpty())
                conn.setRequestProperty("User-Agent", userAgent);
            // Set after the User-Agent line, so a "User-Agent" entry in headers replaces the agent
            // argument.
            if (headers != null)
                for (Map.Entry<String, String> header : headers.entrySet())
                    conn.setRequestProperty(header.getKey(), header.getValue());
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    // Both names and values are encoded, so a value "a b&c" is sent as "a+b%26c";
                    // pair order follows the map's iteration order.
                    body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
                // Even an empty params map takes this branch and sends a POST with an empty body.
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes("UTF-8"));
                }
            }
            int status = conn.getResponseCode();
            // Redirects not followed automatically and errors such as 404 or 500 all return
            // "error" without reading the body.
            if (status < 200 || status > 299) return "error";
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) result.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return result.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "error";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
