package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Test helper: an HTTP(S) proxy on 127.0.0.1 that the JVM's proxy settings point at, so code keeps its real URLs
 * and every request is answered here. Routes are host + path (scheme and query ignored); unknown routes answer 404.
 */
public final class OfflineWeb implements AutoCloseable {

    /**
     * An exception thrown by a handler is sent back as a 500 whose body is the exception text.
     */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        public final String url;
        public final Map<String, String> headers;
        public final byte[] body;

        Request(String method, String url, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * Content-Length is added from the byte length of body unless a handler set it.
     */
    public static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        private Response(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }

        public static Response of(int status, String contentType, String body) {
            Response response = new Response(status, body.getBytes(StandardCharsets.UTF_8));
            return response.header("Content-Type", contentType);
        }

        public static Response bytes(int status, String contentType, byte[] body) {
            return new Response(status, body).header("Content-Type", contentType);
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost",
            "https.proxyPort", "http.nonProxyHosts", "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType",
            "javax.net.ssl.trustStorePassword"};

    /**
     * Keyed by lower-cased host plus raw path; serving the same route again replaces its handler.
     */
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Integer> forwards = new ConcurrentHashMap<>();
    private final Map<String, SSLSocketFactory> hostFactories = new ConcurrentHashMap<>();
    /**
     * Connection threads add to this concurrently.
     */
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> saved = new HashMap<>();
    private final ServerSocket server;
    private final HeldCertificate ca;

    private OfflineWeb() throws IOException {
        ca = certificateAuthority();
        // Port 0 picks a free port; binding to loopback keeps the proxy off other interfaces.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "offline-web");
        // A daemon thread, so an instance left open does not keep the JVM running.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static OfflineWeb start() {
        try {
            OfflineWeb web = new OfflineWeb();
            web.install();
            return web;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public OfflineWeb serve(String url, String contentType, String body) {
        return serve(url, request -> Response.of(200, contentType, body));
    }

    public OfflineWeb serve(String url, Handler handler) {
        URI uri = URI.create(url);
        routes.put(key(uri.getHost(), uri.getRawPath()), handler);
        return this;
    }

    /** Requests for this host (plain http, or https once the tunnel's TLS ends here) go to 127.0.0.1:port. */
    public OfflineWeb forward(String host, int port) {
        forwards.put(host.toLowerCase(Locale.ROOT), port);
        return this;
    }

    public List<Request> requests() {
        // Iterating a synchronized list needs its lock, so the copy is made under it.
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        // Restores each property install() saved; one that was unset before is cleared again.
        for (String name : PROPERTIES) {
            String old = saved.get(name);
            if (old == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, old);
            }
        }
        try {
            // Closing the socket makes accept throw, which ends acceptLoop.
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** One CA per JVM: Robolectric loads this class once per sandbox, so the CA is kept in a system property. */
    private static synchronized HeldCertificate certificateAuthority() throws IOException {
        // The PEM holds certificate and private key together, so decode gives back a CA that can
        // still sign.
        Object pem = System.getProperties().get("offlineweb.ca");
        if (pem != null) {
            return HeldCertificate.decode((String) pem);
        }
        // certificateAuthority(0) lets the CA sign leaf certificates only, with no intermediates
        // below it.
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).commonName("offline-ca").build();
        System.getProperties().put("offlineweb.ca", ca.certificatePem() + ca.privateKeyPkcs8Pem());
        return ca;
    }

    private void install() throws Exception {
        for (String name : PROPERTIES) {
            saved.put(name, System.getProperty(name));
        }
        String port = String.valueOf(server.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        // An empty list lets no host, loopback included, bypass the proxy.
        System.setProperty("http.nonProxyHosts", "");

        HandshakeCertificates client = new HandshakeCertificates.Builder()
                .addTrustedCertificate(ca.certificate()).build();
        // Both the default socket factory and the default SSLContext trust the CA, covering
        // clients that take either.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.sslSocketFactory());
        SSLContext.setDefault(client.sslContext());
        // The trust store file covers clients that build trust managers from
        // javax.net.ssl.trustStore; load(null, null) creates the empty store.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("offline-ca", ca.certificate());
        File file = File.createTempFile("offline-ca", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "offline".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "offline");
    }

    private static String key(String host, String path) {
        return host.toLowerCase(Locale.ROOT) + (path == null || path.isEmpty() ? "/" : path);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                // One thread per connection; each connection carries one request, since answers
                // send Connection: close.
                Thread worker = new Thread(() -> serveConnection(socket), "offline-web-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveConnection(Socket socket) {
        try (Socket raw = socket) {
            InputStream in = raw.getInputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = readHeaders(in);
            if ("CONNECT".equals(line[0])) {
                String host = line[1].substring(0, line[1].lastIndexOf(':'));
                OutputStream out = raw.getOutputStream();
                // The 200 must go out before the TLS handshake, which the client starts only after
                // it.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // TLS is layered on the raw socket in server mode with a leaf for this host, so
                // the client sees a certificate chained to the CA.
                SSLSocket tls = (SSLSocket) factoryFor(host).createSocket(raw, host, raw.getPort(), true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                InputStream tin = tls.getInputStream();
                String[] inner = readLine(tin).split(" ");
                Map<String, String> innerHeaders = readHeaders(tin);
                // Inside the tunnel the request line holds only path and query, so the URL is
                // rebuilt from the CONNECT host.
                String url = "https://" + host + inner[1];
                Integer port = forwards.get(host.toLowerCase(Locale.ROOT));
                if (port != null) {
                    forward(inner[0], URI.create(url), innerHeaders, tin, tls.getOutputStream(), port);
                } else {
                    answer(inner[0], url, innerHeaders, tin, tls.getOutputStream());
                }
                tls.close();
            } else {
                URI uri = URI.create(line[1]);
                Integer port = forwards.get(uri.getHost().toLowerCase(Locale.ROOT));
                if (port != null) {
                    forward(line[0], uri, headers, in, raw.getOutputStream(), port);
                } else {
                    // For plain http the proxy request line carries the absolute URL.
                    answer(line[0], line[1], headers, in, raw.getOutputStream());
                }
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private SSLSocketFactory factoryFor(String host) {
        // One leaf per host, created on first use and cached; its subject alternative name is the
        // host.
        return hostFactories.computeIfAbsent(host, h -> {
            HeldCertificate leaf = new HeldCertificate.Builder().addSubjectAlternativeName(h).signedBy(ca).build();
            return new HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate()).build()
                    .sslSocketFactory();
        });
    }

    private void answer(String method, String url, Map<String, String> headers, InputStream in, OutputStream out)
            throws IOException {
        // Recorded before routing, so unrouted requests answered 404 show up in requests() too.
        Request request = new Request(method, url, headers, readBody(in, headers));
        requests.add(request);
        URI uri = URI.create(url);
        Handler handler = routes.get(key(uri.getHost(), uri.getRawPath()));
        Response response;
        try {
            response = handler == null ? Response.of(404, "text/plain", "not found") : handler.handle(request);
        } catch (Exception e) {
            response = Response.of(500, "text/plain", String.valueOf(e));
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.status).append(' ')
                .append(reason(response.status)).append("\r\n");
        boolean hasLength = false;
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            hasLength |= header.getKey().equalsIgnoreCase("Content-Length");
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (!hasLength) {
            head.append("Content-Length: ").append(response.body.length).append("\r\n");
        }
        // With Connection: close the client reads by length and the socket is not reused.
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        // A HEAD answer keeps the full body's Content-Length but sends no body.
        if (!"HEAD".equals(method)) {
            out.write(response.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 301: return "Moved Permanently";
            case 302: return "Found";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 418: return "I'm a teapot";
            case 429: return "Too Many Requests";
            // Other codes get a generic phrase; clients go by the number.
            default: return "Status";
        }
    }

    private void forward(String method, URI uri, Map<String, String> headers, InputStream in, OutputStream out,
                         int port) throws IOException {
        // The body is read in full, chunked or not, and resent with its length.
        byte[] body = readBody(in, headers);
        requests.add(new Request(method, uri.toString(), headers, body));
        try (Socket target = new Socket(InetAddress.getLoopbackAddress(), port)) {
            StringBuilder head = new StringBuilder(method).append(' ')
                    .append(uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                    .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(" HTTP/1.1\r\n");
            head.append("Host: ").append(uri.getHost()).append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                String name = header.getKey();
                // Names are lower-case from readHeaders, so equals matches; framing, hop and proxy
                // headers are replaced or dropped.
                if (!name.equals("host") && !name.equals("connection") && !name.equals("content-length")
                        && !name.equals("transfer-encoding") && !name.startsWith("proxy-")) {
                    head.append(name).append(": ").append(header.getValue()).append("\r\n");
                }
            }
            head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
            OutputStream targetOut = target.getOutputStream();
            targetOut.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            targetOut.write(body);
            targetOut.flush();
            // The target's response is copied as is until it closes the connection.
            target.getInputStream().transferTo(out);
            out.flush();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        // End of stream with nothing read is an error; a last line without a newline is still
        // returned.
        if (b == -1 && line.size() == 0) {
            throw new IOException("closed");
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            // Names are lower-cased and trimmed; a repeated header keeps its last value.
            headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Chunk sizes are hex: 1a reads 26 bytes; the loop ends at the zero chunk.
            for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0;
                 size = Integer.parseInt(readLine(in).trim(), 16)) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            // Reads the empty line after the zero chunk; trailer fields are not expected.
            readLine(in);
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        // Neither chunked nor with a length means an empty body.
        return length == null ? new byte[0] : in.readNBytes(Integer.parseInt(length));
    }
}
