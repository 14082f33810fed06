/*
 * Stand-in for the game center's server, which can't be had here: the api/android entries the app
 * calls, served on a loopback port from the data a run puts in, and the files those entries name.
 */
package gamecenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class GameCenterServer {
    /** game_one_conf entries, keyed "game_id/appid". */
    public final Map<String, JSONObject> versions = new ConcurrentHashMap<>();
    /** downdata infos, keyed by downrelid. */
    public final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    /** kaipingad infos, keyed by appid; an appid without one gets errno 601. */
    public final Map<String, JSONObject> ads = new ConcurrentHashMap<>();
    /** Files served under /files/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** What downapkok and downapkstatus were sent, in order; each holds its form fields and imei header. */
    public final List<Map<String, String>> downapkok = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> downapkstatus = new CopyOnWriteArrayList<>();
    /** The imei header of each baiduactive ping. */
    public final List<String> baiduactive = new CopyOnWriteArrayList<>();
    /** Pause after each 1 KB of a file, so that a download lasts a while. */
    public volatile long chunkDelayMillis;

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final HttpServer server;

    public GameCenterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of a path on this server, as "http://127.0.0.1:port/path". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    public String apiUrl() {
        return url("api/android/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String imei = exchange.getRequestHeaders().getFirst("imei");
        if (path.startsWith("/files/")) {
            byte[] data = files.get(path.substring("/files/".length()));
            if (data == null) {
                send(exchange, 404, new byte[0]);
            } else {
                sendSlowly(exchange, data);
            }
            return;
        }
        String entry = path.substring(path.lastIndexOf('/') + 1);
        try {
            JSONObject answer = null;
            switch (entry) {
                case "game_one_conf":
                    answer = versions.get(params.get("game_id") + "/" + params.get("appid"));
                    break;
                case "downdata":
                    JSONObject info = apps.get(String.valueOf(params.get("downrelid")));
                    answer = info == null ? null : new JSONObject().put("info", info);
                    break;
                case "downapkok":
                    params.put("imei", imei);
                    downapkok.add(params);
                    answer = new JSONObject().put("errno", "100")
                            .put("info", new JSONObject().put("id", String.valueOf(nextId.getAndIncrement())));
                    break;
                case "downapkstatus":
                    params.put("imei", imei);
                    downapkstatus.add(params);
                    answer = new JSONObject().put("errno", "100");
                    break;
                case "baiduactive":
                    baiduactive.add(String.valueOf(imei));
                    answer = new JSONObject().put("errno", "100");
                    break;
                case "kaipingad":
                    JSONObject ad = ads.get(String.valueOf(params.get("appid")));
                    answer = ad == null ? new JSONObject().put("errno", 601)
                            : new JSONObject().put("errno", 100).put("info", ad);
                    break;
            }
            if (answer == null) {
                send(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new ConcurrentHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private void sendSlowly(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            for (int off = 0; off < body.length; off += 1024) {
                os.write(body, off, Math.min(1024, body.length - off));
                os.flush();
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
