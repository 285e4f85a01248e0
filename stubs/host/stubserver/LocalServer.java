// Local stand-in for the two outside HTTP servers the app calls: FCM's legacy send (POST /fcm/send)
// and the news API (GET /v2/top-headlines, answered from stubs/news.json). JDK + org.json (android-all) only.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalServer {
    /** Raw JSON bodies of every message posted to /fcm/send, oldest first. */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<>());

    private interface Handler { String handle(HttpExchange x) throws Exception; }

    private final HttpServer server;

    private LocalServer(HttpServer server) { this.server = server; }

    /** Serves on 127.0.0.1 at the given port (0 = any free port). */
    public static LocalServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        route(s, "/fcm/send", LocalServer::send);
        route(s, "/v2/top-headlines", LocalServer::headlines);
        s.start();
        return new LocalServer(s);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    // Answers 200 with the handler's JSON, or 400 with the error when the request can't be handled.
    private static void route(HttpServer s, String path, Handler h) {
        s.createContext(path, x -> {
            int code = 200;
            String body;
            try {
                body = h.handle(x);
            } catch (Exception e) {
                code = 400;
                body = "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}";
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(code, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
    }

    private static String send(HttpExchange x) throws Exception {
        String raw = new String(read(x.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject msg = new JSONObject(raw), data = msg.getJSONObject("data");
        MESSAGES.add(raw);
        System.out.println("push to " + msg.optString("to") + ": " + data.optString("title") + " - " + data.optString("body"));
        // The reply always reports one success with a random message id, whatever the target or
        // Authorization header. The real FCM legacy endpoint rejects requests without a valid
        // server key.
        return "{\"multicast_id\":1,\"success\":1,\"failure\":0,\"results\":[{\"message_id\":\"" + UUID.randomUUID() + "\"}]}";
    }

    private static String headlines(HttpExchange x) throws Exception {
        Map<String, String> q = new HashMap<>();
        String query = x.getRequestURI().getRawQuery();
        for (String p : query == null ? new String[0] : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        JSONArray all = new JSONArray(new String(read(new FileInputStream("stubs/news.json")), StandardCharsets.UTF_8)), articles = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            // Only exact country and category matches are kept, and apiKey is ignored. The real
            // news API refuses requests without a key. A missing country or category here simply
            // matches nothing.
            if (a.getString("country").equals(q.get("country")) && a.getString("category").equals(q.get("category")))
                articles.put(new JSONObject().put("title", a.getString("title")).put("publishedAt", a.getString("publishedAt")));
        }
        return new JSONObject().put("status", "ok").put("totalResults", articles.length()).put("articles", articles).toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
