/*
 * Stand-in for the servers that the apps fetch from (the hosts under *.transit.example, the fixed
 * addresses and the other hosts they name): one small HTTP server on 127.0.0.1. The apps' setting
 * (for bustracker the system property bustracker.server) rewrites "https://host/path" to
 * "http://127.0.0.1:port/host/path", so a request's first path segment names the host it was
 * meant for. Each handler answers a host and path prefix from the data this stand-in holds.
 */
package transit.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class TransitServer {
    /** Answers one request; a null response is a 404. */
    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static final class Request {
        public final String method;
        /** The host the request was meant for, e.g. "files.transit.example". */
        public final String host;
        /** The path below the host, starting with "/". */
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        /** The request's headers, names in lower case (the first value of each). */
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        Request(String method, String host, String path, String query, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.body = body;
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                    }
                }
            }
        }

        /** The path segments below the host, decoded. */
        public String[] segments() {
            String[] parts = path.substring(1).split("/");
            for (int i = 0; i < parts.length; i++) {
                parts[i] = decode(parts[i]);
            }
            return parts;
        }
    }

    public static final class Response {
        public int status = 200;
        public String type;
        public byte[] body;
        /** Sent as Last-Modified when not 0. */
        public long lastModified;
        /** More headers to send (e.g. ETag). */
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Response of(String type, byte[] body) {
            Response response = new Response();
            response.type = type;
            response.body = body;
            return response;
        }

        public static Response text(String type, String text) {
            return of(type, text.getBytes(StandardCharsets.UTF_8));
        }

        /** A 302 to the location. */
        public static Response redirect(String location) {
            Response response = text("text/plain", location);
            response.status = 302;
            response.headers.put("Location", location);
            return response;
        }

        /** The text zlib-compressed, as the apps' inflating readers expect. */
        public static Response deflated(String type, String text) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (DeflaterOutputStream zip = new DeflaterOutputStream(out)) {
                zip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return of(type, out.toByteArray());
        }

        /** The text gzip-compressed, as the apps' gzip readers expect. */
        public static Response gzipped(String type, String text) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                zip.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return of(type, out.toByteArray());
        }

        public static Response error(int status, String message) {
            Response response = text("text/plain; charset=utf-8", message);
            response.status = status;
            return response;
        }
    }

    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private HttpServer server;
    private HttpServer httpsServer;
    private javax.net.ssl.SSLContext tls;
    private int httpsPort;
    private java.io.File certificate;

    /** Routes requests for host + pathPrefix (e.g. "files.transit.example/bustracker/routes/"). */
    public TransitServer on(String hostAndPathPrefix, Handler handler) {
        handlers.put(hostAndPathPrefix, handler);
        return this;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:40123". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The base URL while started, as start() returned it. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves the same handlers with TLS as well, on another free port of 127.0.0.1, for clients that
     * only speak HTTPS, and returns that base URL, e.g. "https://127.0.0.1:40124". Its key and
     * self-signed certificate (for 127.0.0.1) are made at the first start by the JDK's keytool;
     * certificate() is the certificate's file (DER), for a client's trust setting. After stopHttps()
     * it starts again on the same port with the same key.
     */
    public String startHttps() throws Exception {
        if (tls == null) {
            java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("stand-in-tls");
            java.io.File keyStore = dir.resolve("key.p12").toFile();
            char[] password = "stand-in".toCharArray();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
                    "-storepass", "stand-in", "-keypass", "stand-in").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
            try (InputStream in = new java.io.FileInputStream(keyStore)) {
                store.load(in, password);
            }
            certificate = dir.resolve("certificate.der").toFile();
            java.nio.file.Files.write(certificate.toPath(), store.getCertificate("stand-in").getEncoded());
            javax.net.ssl.KeyManagerFactory keys = javax.net.ssl.KeyManagerFactory.getInstance("SunX509");
            keys.init(store, password);
            // The first security provider's TLS (under Robolectric Conscrypt's, as the JDK's own then
            // fails to start with Conscrypt first).
            tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
        }
        com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        https.createContext("/", this::serve);
        https.start();
        httpsServer = https;
        httpsPort = https.getAddress().getPort();
        return "https://127.0.0.1:" + httpsPort;
    }

    /** Stops serving with TLS (as an outage of an HTTPS server) until startHttps() again. */
    public void stopHttps() {
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
    }

    /** The file of the certificate that the server started by startHttps() shows. */
    public java.io.File certificate() {
        return certificate;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        stopHttps();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String raw = exchange.getRequestURI().getRawPath();
            int slash = raw.indexOf('/', 1);
            String host = decode(slash < 0 ? raw.substring(1) : raw.substring(1, slash));
            String path = slash < 0 ? "/" : raw.substring(slash);
            Request request = new Request(exchange.getRequestMethod(), host, path,
                    exchange.getRequestURI().getRawQuery(), readAll(exchange.getRequestBody()));
            exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(Locale.ROOT), values.get(0)));
            Handler handler = null;
            int longest = -1;
            String key = host + decode(path);
            for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
                if (key.startsWith(entry.getKey()) && entry.getKey().length() > longest) {
                    handler = entry.getValue();
                    longest = entry.getKey().length();
                }
            }
            response = handler == null ? null : handler.handle(request);
            if (response == null) {
                response = Response.error(404, "not found: " + key);
            }
        } catch (Exception e) {
            response = Response.error(500, String.valueOf(e));
        }
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", httpDate.format(new Date()));
        if (response.lastModified != 0) {
            exchange.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(response.lastModified)));
        }
        if (response.type != null) {
            exchange.getResponseHeaders().set("Content-Type", response.type);
        }
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** A file of the stand-in's class path (its data), whole. */
    static byte[] resource(String name) throws IOException {
        try (InputStream in = TransitServer.class.getResourceAsStream(name)) {
            return readAll(in);
        }
    }

    /** A JSON data file of the stand-in's class path. */
    static JSONObject json(String name) {
        try {
            return new JSONObject(new String(resource(name), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
