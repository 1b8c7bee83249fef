package com.fennoza.via.servers.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import stubs.licenseserver.LicenseServer;

/**
 * Real JmDNS on loopback: the stand-in announces itself on 127.0.0.2, which lo must hold.
 */
class DiscoveryTest {

    private static Optional<JsonNode> discovered(Manager manager) {
        return manager.get("/api/servers").findParents("ip").stream().filter(s -> s.get("ip").asText().equals("127.0.0.2")).findFirst();
    }

    @Test
    void announcedServerIsListedUntilItIsWithdrawn() throws Exception {
        try (Manager manager = new Manager(Files.createTempDirectory("manager"), Manager.PLAIN, null)) {
            LicenseServer licenseServer = new LicenseServer("announced", "127.0.0.2", 0, Manager.LICENSES, null, null, true);
            // await returns after its time limit without failing, so the assertions that follow
            // are what fail the test.
            Manager.await(() -> discovered(manager).filter(s -> s.get("online").asText().equals("ONLINE")).isPresent());
            JsonNode server = discovered(manager).orElseThrow();
            assertThat(server.get("origin").asText()).isEqualTo("DISCOVERY");
            assertThat(server.get("hostName").asText()).isEqualTo("announced");
            assertThat(server.get("port").asInt()).isEqualTo(licenseServer.getPort());
            assertThat(server.get("useSecuredAPI").asBoolean()).isFalse();
            // EXPIRED follows from the licenses in Manager.LICENSES that the license server was
            // started with.
            assertThat(server.get("licensesStatus").asText()).isEqualTo("EXPIRED");
            assertThat(server.get("lockCode").get("value").asText()).isNotEmpty();

            ResponseEntity<String> update = manager.admin().exchange("/api/servers/127.0.0.2", HttpMethod.PUT, new HttpEntity<>(server), String.class);
            assertThat(update.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
            // Sending the discovered entry back unchanged is still refused, because any update of
            // a discovered server is rejected.
            assertThat(update.getBody()).contains("cannot manually update or delete discovered server");

            manager.admin().getForEntity("/api/servers/refresh-servers", String.class);
            Manager.await(() -> discovered(manager).isPresent());
            assertThat(discovered(manager)).isPresent();

            licenseServer.stop();
            Manager.await(() -> discovered(manager).isEmpty());
            assertThat(discovered(manager)).isEmpty();
        }
    }
}
