// Stand-in for the shop's backend (saved_domain + api/get_data.php and api/get_ads_value.php),
// which can't be had here: a small server on the JDK's HTTP server that answers from a JSON data
// file with "sessions" (user_id -> session_id), "callers" (phone -> name, language, notes) and
// "ads_values" (user_id -> number). Both paths are served under any base path.
// Start alone: mvn -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=stubs.ShopBackend -Dexec.args="stubs/shop-data.json 8099"
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ShopBackend {
    private final HttpServer server;
    private final JSONObject data;

    private ShopBackend(JSONObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static ShopBackend start(String dataJson, int port) throws Exception {
        return new ShopBackend(new JSONObject(dataJson), port);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8099;
        start(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), port);
        System.out.println("Shop backend stand-in on http://127.0.0.1:" + port + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/api/get_data.php") && "POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, 200, callerData(pairs(body, "&")).toString());
            } else if (path.endsWith("/api/get_ads_value.php")) {
                Map<String, String> cookies = pairs(exchange.getRequestHeaders().getFirst("Cookie"), ";");
                String userId = cookies.get("user_id");
                if (!validSession(userId, cookies.get("session_id"))) {
                    reply(exchange, 403, "forbidden");
                } else {
                    JSONObject adsValues = data.optJSONObject("ads_values");
                    reply(exchange, 200, (adsValues == null ? 0 : adsValues.optInt(userId, 0)) + "\n");
                }
            } else {
                reply(exchange, 404, "not found");
            }
        } catch (Exception e) {
            reply(exchange, 500, e.toString());
        }
    }

    private JSONObject callerData(Map<String, String> form) throws Exception {
        JSONObject answer = new JSONObject();
        if (!validSession(form.get("user_id"), form.get("session_id"))) {
            return answer.put("status", "error");
        }
        String digits = String.valueOf(form.get("phone")).replaceAll("[^0-9]", "");
        JSONObject callers = data.optJSONObject("callers");
        for (Iterator<String> it = callers == null ? null : callers.keys(); it != null && it.hasNext(); ) {
            String phone = it.next();
            if (!digits.isEmpty() && phone.replaceAll("[^0-9]", "").equals(digits)) {
                JSONObject caller = callers.getJSONObject(phone);
                return answer.put("status", "success")
                        .put("name", caller.optString("name"))
                        .put("language", caller.optString("language"))
                        .put("notes", caller.optString("notes"));
            }
        }
        return answer.put("status", "not_found");
    }

    private boolean validSession(String userId, String sessionId) {
        JSONObject sessions = data.optJSONObject("sessions");
        return userId != null && sessionId != null && sessions != null && sessionId.equals(sessions.optString(userId, null));
    }

    private static Map<String, String> pairs(String text, String separator) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim(), "UTF-8"));
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 && body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
