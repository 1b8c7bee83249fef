/*
 * Tests validateUpdate, which returns a list of errors instead of throwing. A null current server
 * means a creation and a non-null one means an update. Only the messages are compared, in order.
 */
package com.fennoza.via.servers.manager.services;

import static com.fennoza.via.servers.manager.services.validation.ServerValidator.validateUpdate;
import static org.assertj.core.api.Assertions.assertThat;

import com.fennoza.via.servers.manager.dto.Origin;
import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.services.validation.ValidationError;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServerValidatorTest {
    private static final Server CURRENT = new Server("10.0.0.1", 5000, "host", Origin.USER, false);

    private static List<String> messages(Server server, Server current) {
        return validateUpdate(server, current).stream().map(ValidationError::getMessage).toList();
    }

    @Test
    void userServerWithIpAndPortPasses() {
        assertThat(messages(new Server("10.0.0.1", 5000, "host", Origin.USER, false), null)).isEmpty();
        assertThat(messages(new Server("10.0.0.1", 5000, "host", Origin.USER, false), CURRENT)).isEmpty();
    }

    @Test
    void missingOrInvalidFieldsAreAllReported() {
        // All three missing fields are reported together, in ip, port, origin order, so validation
        // does not stop at the first error.
        assertThat(messages(new Server(null, null, "host", null, false), null)).containsExactly("missing ip", "missing port", "missing origin");
        // Octet 256 is out of range, so the ip is present but rejected.
        assertThat(messages(new Server("10.0.0.256", 5000, "host", Origin.USER, false), null)).containsExactly("ip is invalid");
    }

    @Test
    void discoveryOriginIsRefusedOnCreationAndUpdate() {
        assertThat(messages(new Server("10.0.0.1", 5000, "host", Origin.DISCOVERY, false), null))
            .containsExactly("cannot add server with DISCOVERY origin");
        // On update, a DISCOVERY origin against a USER current server gives two errors, with the
        // origin change first.
        assertThat(messages(new Server("10.0.0.1", 5000, "host", Origin.DISCOVERY, false), CURRENT))
            .containsExactly("cannot manually update origin", "cannot manually update or delete discovered server");
    }
}
