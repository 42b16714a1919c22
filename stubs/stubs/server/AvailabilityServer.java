// Stands in for the availability server at http://service.example/availability, which cannot be
// had. GET /availability?networkCountryIso=CC answers 418 when CC is one of the refused countries,
// else 204, with "Cache-Control: max-age=N". It listens on 127.0.0.1; runs and tests reach it
// through the JVM's proxy settings, so the code keeps its URL.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AvailabilityServer implements AutoCloseable {
    private final HttpServer server;
    private final Set<String> refused = new HashSet<>();
    private final long maxAgeSeconds;

    private AvailabilityServer(int port, Collection<String> refusedCountries, long maxAgeSeconds) throws IOException {
        for (String country : refusedCountries) {
            refused.add(country.toUpperCase(Locale.ROOT));
        }
        this.maxAgeSeconds = maxAgeSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/availability", this::handle);
        server.start();
    }

    /**
     * Port 0 picks a free port; see getPort.
     */
    public static AvailabilityServer start(int port, Collection<String> refusedCountries, long maxAgeSeconds) throws IOException {
        return new AvailabilityServer(port, refusedCountries, maxAgeSeconds);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!"GET".equals(exchange.getRequestMethod()) || !"/availability".equals(exchange.getRequestURI().getPath())) {
            status = 404;
        } else {
            String country = queryParam(exchange.getRequestURI().getRawQuery(), "networkCountryIso");
            status = country != null && refused.contains(country.toUpperCase(Locale.ROOT)) ? 418 : 204;
            exchange.getResponseHeaders().set("Cache-Control", "max-age=" + maxAgeSeconds);
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String queryParam(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0 && pair.substring(0, i).equals(name)) {
                return URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
