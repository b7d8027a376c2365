// Stands in for the app's backend servers (HTTPS app API and location service, media files over HTTP, socket.io).
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import io.netty.channel.EventLoopGroup;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend implements AutoCloseable {
    static final String MEDIA = "http://media.example:8090/media/";
    static final ObjectMapper JSON = new ObjectMapper();

    public final Properties settings = new Properties();
    private final Map<String, List<Map<String, String>>> requests = new ConcurrentHashMap<>();
    private final Map<String, List<String>> events = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final AtomicLong nextDeviceNo = new AtomicLong(1000);
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private volatile String playlist;
    private volatile long playlistTime;
    private HttpsServer https;
    private HttpServer http;
    private SocketIOServer socket;

    public static Backend start() throws Exception {
        Backend b = new Backend();
        try {
            b.open();
        } catch (Exception e) {
            b.close();
            throw e;
        }
        return b;
    }

    private void open() throws Exception {
        File dir = new File(System.getProperty("basedir", "."), "stubs/server");
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dir, "settings.properties")), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        setPlaylist(new String(Files.readAllBytes(new File(dir, "playlist.json").toPath()), StandardCharsets.UTF_8));

        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // Binds where stubs/hosts points the app's names (127.0.0.1 there), so no run reaches another machine.
        String address = InetAddress.getByName("media.example").getHostAddress();
        https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx));
        https.createContext("/", this::api);
        https.setExecutor(pool);
        https.start();

        byte[] tone = wav(44100, 1.0, 440);
        byte[] page = ("<html><head><title>Tone</title></head><body><audio controls><source src=\"" + MEDIA
                + "tone.wav\" type=\"audio/wav\"></audio></body></html>").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", logo);
        http = HttpServer.create(new InetSocketAddress(address, 8090), 0);
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/media/tone.wav")) reply(ex, 200, "audio/wav", tone);
            else if (path.equals("/media/page.html")) reply(ex, 200, "text/html; charset=utf-8", page);
            else if (path.equals("/media/logo.png")) reply(ex, 200, "image/png", logo.toByteArray());
            else reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        });
        http.setExecutor(pool);
        http.start();

        Configuration config = new Configuration();
        config.setHostname(address);
        config.setPort(8080);
        config.getSocketConfig().setReuseAddress(true);
        // Long polling only, pinged within OkHttp's 10 s read timeout: a stalled websocket upgrade dropped the player's events.
        config.setTransports(Transport.POLLING);
        config.setPingInterval(4000);
        socket = new SocketIOServer(config);
        for (String event : new String[] {"deviceRegister", "responseIP2Location", "event"}) {
            socket.addEventListener(event, Object.class, (client, data, ack) -> record(events, event, JSON.writeValueAsString(data)));
        }
        socket.start();
    }

    private void api(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        Map<String, String> params = form(uri.getRawQuery());
        params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String answer;
        if (path.equals(URI.create(settings.getProperty("mediaServerUrl", "")).getPath())) {
            record(requests, "mediaList", params);
            answer = playlistTime <= number(params.get("UpdateTime")) ? "pass" : playlist;
        } else if (path.equals(URI.create(settings.getProperty("reportServerUrl", "")).getPath())) {
            record(requests, "report", params);
            answer = "ok";
        } else if (path.equals("/v2/")) {
            record(requests, "location", params);
            // the caller's address looked up: loopback and private ranges have no country ("-")
            InetAddress caller = ex.getRemoteAddress().getAddress();
            String country = caller.isLoopbackAddress() || caller.isSiteLocalAddress() ? "-" : "ZZ";
            answer = JSON.writeValueAsString(Map.of("ip", caller.getHostAddress(), "country_code", country, "country_name", country));
        } else if (path.endsWith("/appStart.php")) {
            record(requests, "appStart", params);
            answer = register(params.getOrDefault("DeviceNo", ""), params.getOrDefault("DeviceHash", ""));
        } else if (path.endsWith("/sendMessage.php") || path.endsWith("/clearData.php")) {
            String hash = params.getOrDefault("DeviceHash", "");
            boolean known = !hash.isEmpty() && hash.equals(devices.get(params.getOrDefault("DeviceNo", "")));
            if (known) record(requests, path.endsWith("/clearData.php") ? "clearData" : "sendMessage", params);
            answer = known ? "ok" : "error";
        } else if (path.endsWith("/notificationFeedback.php")) {
            record(requests, "notificationFeedback", params);
            answer = "ok";
        } else {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private String register(String deviceNo, String deviceHash) throws IOException {
        if (deviceHash.isEmpty() || !deviceHash.equals(devices.get(deviceNo))) {
            deviceNo = String.valueOf(nextDeviceNo.getAndIncrement());
            deviceHash = UUID.randomUUID().toString().replace("-", "");
            devices.put(deviceNo, deviceHash);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("deviceNo", Long.parseLong(deviceNo));
        answer.put("deviceHash", deviceHash);
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key);
            answer.put(key, value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value)
                    : value.matches("-?\\d{1,9}") ? (Object) Integer.valueOf(value) : value);
        }
        return JSON.writeValueAsString(answer);
    }

    public List<Map<String, String>> received(String name) {
        return requests.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    public List<String> socketEvents(String event) {
        return events.computeIfAbsent(event, k -> new CopyOnWriteArrayList<>());
    }

    public void emit(String event, Object... data) {
        socket.getBroadcastOperations().sendEvent(event, data);
    }

    public int connectedClients() {
        return socket.getAllClients().size();
    }

    public void setPlaylist(String text) {
        playlist = text;
        playlistTime = System.currentTimeMillis() / 1000;
    }

    @Override
    public void close() {
        if (socket != null) {
            // stop() alone waits a 2 s quiet period per netty event loop group
            try {
                for (String name : new String[] {"bossGroup", "workerGroup"}) {
                    Field group = SocketIOServer.class.getDeclaredField(name);
                    group.setAccessible(true);
                    ((EventLoopGroup) group.get(socket)).shutdownGracefully(0, 1, TimeUnit.SECONDS);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            socket.stop();
        }
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        pool.shutdownNow();
    }

    private static <T> void record(Map<String, List<T>> map, String name, T item) {
        map.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(item);
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static byte[] wav(int sampleRate, double seconds, double freq) {
        int n = (int) (sampleRate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / sampleRate) * 12000));
        }
        return b.array();
    }
}
