/*
 * Test helper that starts the whole manager through its main. It first writes ssl.conf and
 * ldap.conf into the configuration folder and points user.home at the given home folder, then
 * reaches the Spring context through SpringContext's static field. It offers REST clients for any
 * user or for the admin, JSON helpers, a polling wait and license server creation, and closes the
 * context on close. Two open managers would share the config files, the system properties and the
 * static context.
 */
package com.fennoza.via.servers.manager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennoza.via.servers.common.spring.SpringContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import stubs.licenseserver.LicenseServer;

/**
 * Test helper: starts the manager through its main, as a user does, with Config/ssl.conf and
 * Config/ldap.conf in the configuration folder that surefire hands over, and its home folder.
 */
class Manager implements AutoCloseable {
    static final String PLAIN = "server.ssl.enabled=false";
    /**
     * Read from the environment when the class loads; class loading fails if the variable is
     * unset.
     */
    static final Path CONFIG = Path.of(System.getenv("VIA_LICENSE_MANAGER_CONFIG_DIR"), "Config");
    static final Path LICENSES = Path.of("../stubs/license-server/licenses.txt");

    final ConfigurableApplicationContext context;
    final int port;
    private final String scheme;

    Manager(Path home, String sslConf, String ldapConf) throws Exception {
        Files.createDirectories(CONFIG);
        write(CONFIG.resolve("ssl.conf"), sslConf);
        write(CONFIG.resolve("ldap.conf"), ldapConf);
        // Drops any server.ssl.* system properties before start, so none carry over from an
        // earlier manager in the same JVM.
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("server.ssl."));
        System.setProperty("user.home", home.toString());
        // Opening a socket on port 0 picks a free port, which is closed again before the manager
        // binds to it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Any content other than exactly PLAIN is treated as an SSL setup and reached over https.
        scheme = sslConf.equals(PLAIN) ? "http" : "https";
        EvsViaLicensesManagerApplication.main(new String[] {"-server.port=" + port, "-database.file=" + home.resolve("db/LicensingDB")});
        Field field = SpringContext.class.getDeclaredField("context");
        field.setAccessible(true);
        // Reads the static context that startup stored, which is in place once main has returned.
        context = (ConfigurableApplicationContext) field.get(null);
    }

    private static void write(Path file, String content) throws Exception {
        // Null deletes the file, so a null ldapConf starts the manager without LDAP settings.
        if (content == null) {
            Files.deleteIfExists(file);
        } else {
            Files.writeString(file, content);
        }
    }

    TestRestTemplate as(String user, String password) {
        RestTemplateBuilder builder = new RestTemplateBuilder().rootUri(scheme + "://127.0.0.1:" + port);
        // With no user, the client sends no credentials.
        return user == null ? new TestRestTemplate(builder) : new TestRestTemplate(builder, user, password);
    }

    TestRestTemplate admin() {
        return as("admin", "admin");
    }

    JsonNode get(String path) {
        return json(admin().getForEntity(path, String.class).getBody());
    }

    JsonNode add(String ip, int port, String hostName) {
        String server = "{\"ip\":\"%s\",\"port\":%d,\"hostName\":\"%s\",\"origin\":\"USER\"}".formatted(ip, port, hostName);
        return json(admin().postForEntity("/api/servers", json(server), String.class).getBody());
    }

    static JsonNode json(String text) {
        try {
            return new ObjectMapper().readTree(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static LicenseServer licenseServer(String host, String address, int port) throws Exception {
        return new LicenseServer(host, address, port, LICENSES, null, null, false);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms for at most 300 tries, about one minute, and returns quietly on
        // timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
    }

    @Override
    public void close() {
        context.close();
    }
}
