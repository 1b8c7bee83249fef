/*
 * Restarts a manager on the same home folder to check what survives: a changed admin password and
 * user-added servers, both kept in the database file under that folder. Output capture lets the
 * second test see the startup marker printed to the console.
 */
package com.fennoza.via.servers.manager;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

import stubs.licenseserver.LicenseServer;

@ExtendWith(OutputCaptureExtension.class)
class RestartTest {
    @TempDir
    Path home;

    private ResponseEntity<String> changePassword(Manager manager, String body) {
        return manager.admin().exchange("/api/users/password", HttpMethod.PUT, new HttpEntity<>(Manager.json(body)), String.class);
    }

    @Test
    void changedAdminPasswordHoldsAfterRestart() throws Exception {
        try (Manager manager = new Manager(home, Manager.PLAIN, null)) {
            // An empty body and a blank password both give 400 with the same message, so a blank
            // password counts as missing.
            for (String invalid : new String[] {"{}", "{\"newPassword\":\" \"}"}) {
                ResponseEntity<String> refused = changePassword(manager, invalid);
                assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
                assertThat(refused.getBody()).isEqualTo("newPassword is mandatory");
            }
            assertThat(changePassword(manager, "{\"newPassword\":\"s3cret\"}").getStatusCode()).isEqualTo(HttpStatus.OK);
            // After the change, the default credentials fail at once within the same run.
            assertThat(manager.admin().getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        }
        try (Manager manager = new Manager(home, Manager.PLAIN, null)) {
            // The new password works after restart and the default still fails, so the change was
            // persisted.
            assertThat(manager.as("admin", "s3cret").getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(manager.admin().getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        }
    }

    @Test
    void userServersAreKeptInTheDatabaseFile(CapturedOutput output) throws Exception {
        // Port 0 lets the license server take a free port, read back through getPort when the
        // server is added.
        LicenseServer licenseServer = Manager.licenseServer("kept", "127.0.0.20", 0);
        try {
            try (Manager manager = new Manager(home, Manager.PLAIN, null)) {
                assertThat(output).contains("####STARTED####");
                manager.add("127.0.0.20", licenseServer.getPort(), "kept");
            }
            // The .mv.db suffix is H2's store format, added to the database.file path given at
            // start.
            assertThat(home.resolve("db/LicensingDB.mv.db")).exists();
            try (Manager manager = new Manager(home, Manager.PLAIN, null)) {
                assertThat(manager.get("/api/servers").findValuesAsText("hostName")).containsExactly("kept");
                // The reloaded server is queried again at start and reported online, since the
                // license server is still running.
                assertThat(manager.get("/api/servers/full/127.0.0.20").get("online").asText()).isEqualTo("ONLINE");
            }
        } finally {
            // Stops the license server even when an assertion fails.
            licenseServer.stop();
        }
    }
}
