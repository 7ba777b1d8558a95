// Stand-in for the outside servers the app calls (tile servers, the app's geo service, Nominatim,
// Photon, nearby search, map-file search, What3Words, the sync server), which this machine cannot
// reach. It is an HTTP proxy on 127.0.0.1: start() points the JVM's http(s).proxyHost/Port at it,
// so the app keeps its own URLs and hosts. Plain requests arrive as "GET http://host/path";
// HTTPS requests arrive as CONNECT tunnels, which it ends with a certificate for the asked host
// signed by a certificate authority made at run time (StandInCerts), trusted by this run only.
// Nothing is passed on to the outside: each request is answered here by host and path.
// start() also starts the time-server stand-in (StandInTime, SNTP on 127.0.0.1:123).
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

public final class StandInServer {

    private static StandInServer running;

    private final ServerSocket serverSocket;
    private final StandInCerts certs;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });

    /** A request as the handlers see it. */
    public static final class Request {
        public final String method;
        public final String scheme;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final String rawQuery;
        public final byte[] body;

        Request(String method, String scheme, String host, String path, String rawQuery, byte[] body) {
            this.method = method;
            this.scheme = scheme;
            this.host = host;
            this.path = path;
            this.rawQuery = rawQuery;
            this.query = parseQuery(rawQuery);
            this.body = body;
        }

        public String param(String name) {
            for (Map.Entry<String, String> e : query.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
            }
            return null;
        }

        public String url() {
            return scheme + "://" + host + path + (rawQuery == null ? "" : "?" + rawQuery);
        }
    }

    /** A reply: status, content type and body. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response text(int status, String contentType, String text) {
            return new Response(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(String json) {
            return text(200, "application/json; charset=utf-8", json);
        }

        public static Response notFound(Request r) {
            return text(404, "text/plain; charset=utf-8", "not found: " + r.url());
        }
    }

    private StandInServer() throws Exception {
        certs = new StandInCerts();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    /**
     * Starts the stand-in once per JVM, makes this run trust its certificate authority and points
     * the JVM's HTTP and HTTPS proxy settings at it.
     */
    public static synchronized StandInServer start() {
        if (running != null) return running;
        try {
            running = new StandInServer();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        String port = String.valueOf(running.port());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        running.certs.trustInThisRun();
        try {
            new StandInTime();
        } catch (IOException e) {
            // without the right to bind port 123 the time check finds no server
        }
        return running;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                pool.execute(() -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(20000);
            InputStream in = s.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            Map<String, String> headers = readHeaders(in);
            String[] parts = requestLine.split(" ");
            if (parts.length < 3) return;
            if ("CONNECT".equals(parts[0])) {
                String target = parts[1];
                int colon = target.lastIndexOf(':');
                String host = colon > 0 ? target.substring(0, colon) : target;
                OutputStream out = s.getOutputStream();
                // Any host is accepted and the port in the CONNECT target is dropped, so a tunnel
                // to a host that does not exist still gets 200. A forwarding proxy cannot open a
                // tunnel to a host it cannot reach.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                try (SSLSocket tls = certs.wrap(s, host)) {
                    tls.startHandshake();
                    InputStream tin = tls.getInputStream();
                    String line = readLine(tin);
                    if (line == null || line.isEmpty()) return;
                    Map<String, String> h = readHeaders(tin);
                    String[] p = line.split(" ");
                    handle(p[0], "https", host, p[1], h, tin, tls.getOutputStream());
                }
            } else {
                String uri = parts[1];
                String scheme = "http";
                String host = headers.getOrDefault("host", "");
                String pathAndQuery = uri;
                int sep = uri.indexOf("://");
                if (sep > 0) {
                    scheme = uri.substring(0, sep);
                    int slash = uri.indexOf('/', sep + 3);
                    host = slash < 0 ? uri.substring(sep + 3) : uri.substring(sep + 3, slash);
                    pathAndQuery = slash < 0 ? "/" : uri.substring(slash);
                }
                int colon = host.lastIndexOf(':');
                if (colon > 0 && host.indexOf(']') < colon) host = host.substring(0, colon);
                handle(parts[0], scheme, host, pathAndQuery, headers, in, s.getOutputStream());
            }
        } catch (Exception e) {
            // A client that went away or a broken request ends only this connection.
        }
    }

    private void handle(String method, String scheme, String host, String pathAndQuery, Map<String, String> headers,
            InputStream in, OutputStream out) throws IOException {
        byte[] body = readBody(in, headers);
        int q = pathAndQuery.indexOf('?');
        String path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
        String rawQuery = q < 0 ? null : pathAndQuery.substring(q + 1);
        Request r = new Request(method, scheme, host.toLowerCase(Locale.ROOT), path, rawQuery, body);
        Response resp;
        try {
            resp = StandInServices.answer(r);
            if (resp == null) resp = StandInTiles.answer(r);
            if (resp == null) resp = Response.notFound(r);
        } catch (Exception e) {
            resp = Response.text(500, "text/plain; charset=utf-8", "stand-in error: " + e);
        }
        // Every status other than 200 gets the reason phrase "Error", not its standard phrase such
        // as "Not Found". Each connection also carries only one request, since the reply closes
        // it, unlike the persistent connections HTTP/1.1 servers keep by default.
        String head = "HTTP/1.1 " + resp.status + " " + (resp.status == 200 ? "OK" : "Error") + "\r\n"
                + "Content-Type: " + resp.contentType + "\r\n"
                + "Content-Length: " + resp.body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(method)) out.write(resp.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') break;
            if (c != '\r') b.write(c);
        }
        if (c == -1 && b.size() == 0) return null;
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
                b.write(in.readNBytes(size));
                readLine(in);
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            b.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return b.toByteArray();
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (rawQuery == null) return map;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(decode(k), decode(v));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
