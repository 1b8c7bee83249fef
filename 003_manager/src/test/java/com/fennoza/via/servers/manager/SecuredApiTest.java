/*
 * Runs the manager over HTTPS with its own keystore and checks it against a license server that
 * uses the secured API. The @BeforeAll step builds a key pair and a trust store with keytool in a
 * temporary folder, points the JVM trust store properties at the trust store, and swaps in a fresh
 * default SSLContext. It then starts both servers on the same key, and @AfterAll undoes each of
 * these steps. Both tests share that static setup: one adds the secured server through the admin
 * API, and the other speaks plain HTTP to the HTTPS port.
 */
package com.fennoza.via.servers.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.licenseserver.LicenseServer;

/**
 * The manager with its own keystore (server.ssl.custom), and a license server on its secured API,
 * both with a certificate that the test makes and that the manager trusts.
 */
class SecuredApiTest {
    private static Manager manager;
    private static LicenseServer licenseServer;
    private static SSLContext defaultContext;

    private static void keytool(Path dir, String... args) throws Exception {
        // Runs the JDK's own keytool with one store password, changeit, for every store. Its
        // output is discarded, and a non-zero exit code fails the setup at once.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-noprompt", "-storepass", "changeit"));
        command.addAll(List.of(args));
        assertThat(new ProcessBuilder(command).directory(dir.toFile()).redirectOutput(new File("/dev/null")).start().waitFor()).isZero();
    }

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("ssl");
        keytool(dir, "-genkeypair", "-alias", "test", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext",
            "SAN=ip:127.0.0.1,ip:127.0.0.21", "-storetype", "PKCS12", "-keystore", "keys.p12");
        keytool(dir, "-exportcert", "-alias", "test", "-keystore", "keys.p12", "-file", "test.cer");
        // The exported certificate goes into a separate PKCS12 trust store, so clients trust the
        // self-signed key without holding the private key.
        keytool(dir, "-importcert", "-alias", "test", "-file", "test.cer", "-storetype", "PKCS12", "-keystore", "trust.p12");
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // An earlier test may have made the JVM's default context before the trust store was set.
        defaultContext = SSLContext.getDefault();
        // A context initialised with null managers takes the default trust managers, which read
        // the trust store properties set just above. Making it the default lets clients built
        // afterwards trust the test certificate.
        SSLContext trusting = SSLContext.getInstance("TLS");
        trusting.init(null, null, null);
        SSLContext.setDefault(trusting);
        manager = new Manager(Files.createTempDirectory("manager"), "server.ssl.custom=true\nserver.ssl.key-store=%s\n"
            .formatted(dir.resolve("keys.p12")) + "server.ssl.key-store-password=changeit\nserver.ssl.key-store-type=PKCS12\nserver.ssl.key-alias=test\n", null);
        // Passing a keystore turns on HTTPS and the x-api-key check. The last argument, false,
        // skips the mDNS announcement.
        licenseServer = new LicenseServer("secured", "127.0.0.21", 0, Manager.LICENSES, dir.resolve("keys.p12"), "changeit", false);
    }

    @AfterAll
    static void stop() throws Exception {
        manager.close();
        licenseServer.stop();
        // Clearing the properties and restoring the saved context keeps later test classes in the
        // same JVM from inheriting this trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        SSLContext.setDefault(defaultContext);
    }

    @Test
    void securedServerIsReachedOverHttpsWithTheApiKey() {
        String body = "{\"ip\":\"127.0.0.21\",\"port\":%d,\"hostName\":\"secured\",\"origin\":\"USER\",\"useSecuredAPI\":true}";
        // The secured server answers 401 to any request without an x-api-key header. Getting its
        // license list back therefore shows that the manager sent the key over TLS.
        JsonNode server = Manager.json(manager.admin().postForEntity("/api/servers", Manager.json(body.formatted(licenseServer.getPort())), String.class).getBody());
        assertThat(server.get("online").asText()).isEqualTo("ONLINE");
        assertThat(server.get("useSecuredAPI").asBoolean()).isTrue();
        assertThat(server.get("licenses")).hasSize(1);
    }

    @Test
    void plainHttpOnTheHttpsPortIsToldToUseTls() throws Exception {
        // Uses a raw socket so that no TLS handshake is made and the HTTPS port receives plain
        // bytes.
        try (Socket socket = new Socket("127.0.0.1", manager.port)) {
            socket.getOutputStream().write("GET /api/servers HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // readAllBytes only returns once the manager closes the connection after its 400
            // answer.
            assertThat(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .startsWith("HTTP/1.1 400").contains("This combination of host and port requires TLS.");
        }
    }
}
