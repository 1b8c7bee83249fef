/*
 * Stand-in for a license server, which cannot be had here. It answers the REST calls of the
 * manager's RESTLicenseDAO under /v0 and announces itself over mDNS. It holds no key, so it
 * refuses every license upload.
 */
package stubs.licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenseServer {

    public static final String SERVICE_TYPE = "_evs-licensing._tcp.local.";

    private final String host;
    private final boolean secured;
    private final HttpServer server;
    private final List<String[]> licenses = new CopyOnWriteArrayList<>();
    private JmDNS jmDNS;

    /**
     * Listens on address:port (0 for any free port); a keystore turns on the secured API, HTTPS
     * with a required x-api-key header.
     */
    public LicenseServer(String host, String address, int port, Path licensesFile, Path keyStore,
                         String keyStorePassword, boolean announce) throws Exception {
        this.host = host;
        this.secured = keyStore != null;
        InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName(address), port);
        if (secured) {
            HttpsServer httpsServer = HttpsServer.create(socketAddress, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore, keyStorePassword)));
            server = httpsServer;
        } else {
            server = HttpServer.create(socketAddress, 0);
        }
        for (String line : Files.readAllLines(licensesFile)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                licenses.add(line.split(";", -1));
            }
        }
        server.createContext("/v0/", this::handle);
        server.start();
        if (announce) {
            jmDNS = JmDNS.create(InetAddress.getByName(address), host);
            jmDNS.registerService(ServiceInfo.create(SERVICE_TYPE, "via-licensing-" + host, getPort(), 0, 0,
                    Map.of("host", host, "securedAPI", String.valueOf(secured))));
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Withdraws the mDNS announcement, then stops answering.
     */
    public void stop() throws IOException {
        if (jmDNS != null) {
            jmDNS.unregisterAllServices();
            jmDNS.close();
        }
        server.stop(0);
    }

    private static SSLContext sslContext(Path keyStore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream is = Files.newInputStream(keyStore)) {
            store.load(is, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (secured && exchange.getRequestHeaders().getFirst("x-api-key") == null) {
                send(exchange, 401, "missing x-api-key");
            } else if (path.equals("/v0/lockcode") && method.equals("GET")) {
                send(exchange, 200, "{\"selector\":\"HOST\",\"value\":\"%s\"}".formatted(lockCode()));
            } else if (path.equals("/v0/licenses") && method.equals("GET")) {
                send(exchange, 200, licenses.stream().map(LicenseServer::toJson).collect(Collectors.joining(",", "[", "]")));
            } else if (path.equals("/v0/licenses") && method.equals("POST")) {
                send(exchange, 201, refuse(exchange));
            } else if (path.startsWith("/v0/licenses/") && method.equals("DELETE")) {
                String hash = path.substring("/v0/licenses/".length());
                boolean removed = licenses.removeIf(row -> row[0].equals(hash));
                send(exchange, removed ? 200 : 404, removed ? "" : "unknown license " + hash);
            } else {
                send(exchange, 404, "not found");
            }
        }
    }

    private String lockCode() {
        return sha256(host.getBytes(StandardCharsets.UTF_8)).substring(0, 16).toUpperCase();
    }

    /**
     * Installs nothing: one refusal per uploaded file, in order.
     */
    private String refuse(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        List<String> answers = new ArrayList<>();
        for (byte[] file : files(exchange.getRequestBody().readAllBytes(), boundary)) {
            String hash = sha256(file);
            answers.add("{\"hash\":\"%s\",\"installed\":false,\"message\":\"license %s refused: no key for lock code %s\"}"
                    .formatted(hash, hash, lockCode()));
        }
        return "[" + String.join(",", answers) + "]";
    }

    /**
     * The contents of the multipart parts named "files".
     */
    static List<byte[]> files(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        List<byte[]> files = new ArrayList<>();
        int start = indexOf(data, delimiter, 0);
        while (start >= 0 && data[start + delimiter.length] != '-') {
            int headersStart = start + delimiter.length;
            int contentStart = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart) + 4;
            int next = indexOf(data, delimiter, contentStart);
            if (next < 0) {
                break;
            }
            if (new String(data, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1).contains("name=\"files\"")) {
                files.add(Arrays.copyOfRange(data, contentStart, next));
            }
            start = next;
        }
        return files;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    private static String toJson(String[] row) {
        return ("{\"hash\":\"%s\",\"featureName\":\"%s\",\"featureVersion\":\"%s\",\"validFrom\":%s,"
                + "\"validUntil\":%s,\"numberOfLicenses\":%s}").formatted(row[0], row[1], row[2],
                quoteOrNull(row[3]), quoteOrNull(row[4]), row[5]);
    }

    private static String quoteOrNull(String value) {
        return value.isEmpty() ? "null" : "\"" + value + "\"";
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Options: --host=NAME --address=IP --port=N --licenses=FILE [--keystore=FILE.p12
     * --keystore-password=PW] [--mdns=false]
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            String[] option = arg.replaceFirst("^--", "").split("=", 2);
            options.put(option[0], option.length > 1 ? option[1] : "true");
        }
        String keyStore = options.get("keystore");
        LicenseServer server = new LicenseServer(options.getOrDefault("host", "license-server"),
                options.getOrDefault("address", "127.0.0.1"), Integer.parseInt(options.getOrDefault("port", "5000")),
                Path.of(options.getOrDefault("licenses", "licenses.txt")), keyStore == null ? null : Path.of(keyStore),
                options.get("keystore-password"), !"false".equals(options.get("mdns")));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        System.out.println("License server stand-in listening on port " + server.getPort());
    }
}
