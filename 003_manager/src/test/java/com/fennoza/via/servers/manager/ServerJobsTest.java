/*
 * Exercises the manager's server endpoints through its admin client against LicenseServer
 * instances: add, list, get, update, delete, license upload and removal, and the two refresh
 * paths. One manager and one license server last for the whole class. The manager refuses a second
 * server with the same ip or host name, so each test uses its own 127.0.0.x address and name.
 * Tests that remove licenses or stop a server start a private license server on their own address,
 * which leaves the shared one with all its licenses and still running for the others.
 */
package com.fennoza.via.servers.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fennoza.via.servers.common.spring.FileNameAwareByteArrayResource;
import com.fennoza.via.servers.manager.services.ApplicationScheduler;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

import stubs.licenseserver.LicenseServer;

/**
 * Each test reaches the stand-in license server through its own 127.0.0.x address.
 */
class ServerJobsTest {
    /**
     * The hash of the license that uploadAndDeleteLicenses removes. The test expects the server to
     * have no licenses left afterwards.
     */
    private static final String HASH = "9f3c1e7a52b04d6e8a1f2c3b4d5e6f708192a3b4c5d6e7f8091a2b3c4d5e6f70";
    private static Manager manager;
    private static LicenseServer licenseServer;

    @BeforeAll
    static void start() throws Exception {
        manager = new Manager(Files.createTempDirectory("manager"), Manager.PLAIN, null);
        licenseServer = Manager.licenseServer("shared", "0.0.0.0", 0);
    }

    @AfterAll
    static void stop() throws Exception {
        manager.close();
        licenseServer.stop();
    }

    @Test
    void addServer() {
        JsonNode server = manager.add("127.0.0.10", licenseServer.getPort(), "ten");
        assertThat(server.get("online").asText()).isEqualTo("ONLINE");
        assertThat(server.get("licensesStatus").asText()).isEqualTo("EXPIRED");
        // LicenseServer builds the lock code from the first 16 hex digits of a SHA-256 of its host
        // name, hence the length.
        assertThat(server.get("lockCode").get("value").asText()).hasSize(16);
        JsonNode features = server.get("licenses").get(0).get("licenseFeatures");
        // One feature is expired and one is up to date, and the server as a whole is reported
        // EXPIRED above.
        assertThat(features.findValuesAsText("licenseStatus")).containsExactlyInAnyOrder("EXPIRED", "UP_TO_DATE");

        // The whole body is compared as a string. All three errors must arrive in one answer, in
        // the order ip, port, origin.
        assertThat(manager.admin().postForEntity("/api/servers", Manager.json("{\"ip\":\"10.1\",\"origin\":\"DISCOVERY\"}"), String.class).getBody())
            .isEqualTo("[{\"field\":\"ip\",\"message\":\"ip is invalid\"},{\"field\":\"port\",\"message\":\"missing port\"},"
                + "{\"field\":\"origin\",\"message\":\"cannot add server with DISCOVERY origin\"}]");
        assertThat(manager.add("127.0.0.10", 1, "other").findValuesAsText("message")).containsExactly("ip 127.0.0.10 already used");
        // A new ip with TEN still clashes with the stored ten, so host names are compared without
        // regard to case.
        assertThat(manager.add("127.0.0.19", 1, "TEN").findValuesAsText("message")).containsExactly("Hostname TEN already used");
    }

    @Test
    void listAndGetServers() {
        manager.add("127.0.0.11", licenseServer.getPort(), "eleven");
        assertThat(manager.get("/api/servers").findValuesAsText("ip")).contains("127.0.0.11");
        // The short and full views must carry the same status, features and lock code.
        for (String path : new String[] {"/api/servers/127.0.0.11", "/api/servers/full/127.0.0.11"}) {
            JsonNode server = manager.get(path);
            assertThat(server.get("online").asText()).isEqualTo("ONLINE");
            assertThat(server.get("licensesStatus").asText()).isEqualTo("EXPIRED");
            assertThat(server.get("licenses").get(0).get("licenseFeatures")).hasSize(2);
            assertThat(server.get("lockCode").get("selector").asText()).isEqualTo("HOST");
        }
        ResponseEntity<String> unknown = manager.admin().getForEntity("/api/servers/127.0.0.99", String.class);
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(unknown.getBody()).isEqualTo("server not found with ip: 127.0.0.99");
        // A path segment that is not an ip gives 400, while a well-formed but unknown ip gives 404
        // with a message.
        assertThat(manager.admin().getForEntity("/api/servers/abc", String.class).getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
    }

    @Test
    void updateAndDeleteServer() {
        manager.add("127.0.0.12", licenseServer.getPort(), "twelve");
        // PUT sends the whole record, port and origin included, not just the changed name.
        String renamed = "{\"ip\":\"127.0.0.12\",\"port\":%d,\"hostName\":\"renamed\",\"origin\":\"USER\"}".formatted(licenseServer.getPort());
        manager.admin().put("/api/servers/127.0.0.12", Manager.json(renamed));
        assertThat(manager.get("/api/servers/127.0.0.12").get("hostName").asText()).isEqualTo("renamed");

        manager.admin().delete("/api/servers/127.0.0.12");
        assertThat(manager.admin().getForEntity("/api/servers/127.0.0.12", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void uploadAndDeleteLicenses() throws Exception {
        // Removing a license changes the list that a license server holds, so this test uses a
        // private server to keep the shared one's licenses intact.
        LicenseServer own = Manager.licenseServer("thirteen", "127.0.0.13", 0);
        try {
            manager.add("127.0.0.13", own.getPort(), "thirteen");
            LinkedMultiValueMap<String, Object> files = new LinkedMultiValueMap<>();
            files.add("files", new FileNameAwareByteArrayResource("a.lic", "first".getBytes()));
            files.add("files", new FileNameAwareByteArrayResource("b.lic", "second".getBytes()));
            // Both parts go under the field name files, which is the part name the license server
            // reads.
            ResponseEntity<String> uploaded = manager.admin().postForEntity("/api/servers/127.0.0.13/licenses", files, String.class);
            assertThat(uploaded.getStatusCode()).isEqualTo(HttpStatus.CREATED);
            JsonNode answers = Manager.json(uploaded.getBody());
            // There is one answer per uploaded part, in upload order, and each hash is computed
            // from that part's bytes.
            assertThat(answers.findValuesAsText("hash")).containsExactly(
                "a7937b64b8caa58f03721bb6bacf5c78cb235febe0e70b1b84cd99541461a08e",
                "1631e83fa8460c4fe3012184bb0fec38e8118a63eb712f131edd281896c37092");
            // The upload call returns 201 even though the license server installs neither file.
            assertThat(answers.findValuesAsText("installed")).containsExactly("false", "false");
            assertThat(answers.get(0).get("message").asText()).contains("a7937b64b8caa58f03721bb6bacf5c78cb235febe0e70b1b84cd99541461a08e");

            manager.admin().delete("/api/servers/127.0.0.13/licenses/" + HASH);
            JsonNode server = manager.get("/api/servers/127.0.0.13");
            assertThat(server.get("licenses")).isEmpty();
            assertThat(server.get("licensesStatus").asText()).isEqualTo("NO_LICENSES");
        } finally {
            own.stop();
        }
    }

    @Test
    void stoppedServerIsOfflineAndKeepsItsLicenses() throws Exception {
        // This server is not stopped in a finally block here, because the test stops it itself to
        // take it offline.
        LicenseServer own = Manager.licenseServer("fourteen", "127.0.0.14", 0);
        int port = own.getPort();
        manager.add("127.0.0.14", port, "fourteen");
        own.stop();
        JsonNode offline = manager.get("/api/servers/full/127.0.0.14");
        assertThat(offline.get("online").asText()).isEqualTo("OFFLINE");
        assertThat(offline.get("licensesStatus").asText()).isEqualTo("NO_STATUS");
        // While offline, the server-level status and every feature status are NO_STATUS. The lock
        // code learnt while the server was online is kept.
        assertThat(offline.findValuesAsText("licenseStatus")).containsExactly("NO_STATUS", "NO_STATUS");
        assertThat(offline.get("lockCode").isNull()).isFalse();

        // Restarting on the old port matters because the manager keeps the port it was given when
        // the server was added.
        own = Manager.licenseServer("fourteen", "127.0.0.14", port);
        try {
            assertThat(manager.get("/api/servers/full/127.0.0.14").get("online").asText()).isEqualTo("ONLINE");
        } finally {
            own.stop();
        }
    }

    /**
     * Adds a server whose stand-in is down, so that it is OFFLINE, then starts the stand-in.
     */
    private static LicenseServer addWhileStopped(String ip, String hostName) throws Exception {
        LicenseServer stopped = Manager.licenseServer(hostName, ip, 0);
        // Starting on port 0 and stopping at once yields a free port that nothing is listening on.
        stopped.stop();
        assertThat(manager.add(ip, stopped.getPort(), hostName).get("online").asText()).isEqualTo("OFFLINE");
        // The new instance reuses that port, so the stored server is reachable again without being
        // updated.
        return Manager.licenseServer(hostName, ip, stopped.getPort());
    }

    @Test
    void refreshServersReloadsUserServers() throws Exception {
        LicenseServer own = addWhileStopped("127.0.0.15", "fifteen");
        try {
            JsonNode servers = Manager.json(manager.admin().exchange("/api/servers/refresh-servers", HttpMethod.GET, HttpEntity.EMPTY, String.class).getBody());
            // singleElement also fails if the refresh left two entries for the same ip.
            assertThat(servers.findParents("ip").stream().filter(s -> s.get("ip").asText().equals("127.0.0.15")))
                .singleElement().satisfies(s -> assertThat(s.get("online").asText()).isEqualTo("ONLINE"));
        } finally {
            own.stop();
        }
    }

    @Test
    void scheduledRefreshReloadsServers() throws Exception {
        LicenseServer own = addWhileStopped("127.0.0.16", "sixteen");
        try {
            // Calls the scheduler bean directly instead of waiting for its schedule to fire.
            manager.context.getBean(ApplicationScheduler.class).refreshLicenseStatusOfServers();
            JsonNode server = manager.get("/api/servers/127.0.0.16");
            assertThat(server.get("online").asText()).isEqualTo("ONLINE");
            assertThat(server.get("licensesStatus").asText()).isEqualTo("EXPIRED");
        } finally {
            own.stop();
        }
    }
}
