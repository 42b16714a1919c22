// Stand-in for the push server behind com.pelnevel.lite.util.PushUrls (https://push.app.example, a placeholder
// host that can't be had): a small HTTP server on 127.0.0.1 that keeps the push tokens it is sent.
// POST /push/token/v1/upsert with a JSON body {appId, udid, token, platform, pn} stores it as the device's record
// (upsert by udid) and answers 200; a body without udid or token answers 400, other methods 405, other paths 404.
// Runs and tests reach it through the JVM's proxy settings (testsupport.OfflineWeb.forward), the app's URL
// unchanged.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushTokenServer implements Closeable {

    private final HttpServer server;
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();

    private PushTokenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PushTokenServer start() throws IOException {
        return new PushTokenServer();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The record last upserted for the device, or null. */
    public JsonObject device(String udid) {
        return devices.get(udid);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"/push/token/v1/upsert".equals(exchange.getRequestURI().getPath())) {
                answer(exchange, 404, "{\"error\":\"not found\"}");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "{\"error\":\"method not allowed\"}");
            } else {
                upsert(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void upsert(HttpExchange exchange) throws IOException {
        JsonObject record;
        try {
            JsonElement body = JsonParser.parseString(readBody(exchange.getRequestBody()));
            record = body.isJsonObject() ? body.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            record = null;
        }
        if (record == null || !hasText(record, "udid") || !hasText(record, "token")) {
            answer(exchange, 400, "{\"error\":\"udid and token are required\"}");
            return;
        }
        devices.put(record.get("udid").getAsString(), record);
        answer(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static boolean hasText(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && !value.getAsString().isEmpty();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
