/*
 * Checks that Server equality ignores online and license status: two servers with the same
 * address, port, host, origin and flag compare equal and collapse into one set entry, which needs
 * hashCode to agree.
 */
package com.fennoza.via.servers.manager.dto;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class ServerTest {

    @Test
    void equalServersInAnotherStateAreOneEntryOfASet() {
        Server reloaded = new Server("10.0.0.1", 5000, "host", Origin.USER, false).setOnline(Online.ONLINE).setLicensesStatus(LicenseStatus.EXPIRED);
        Server pending = new Server("10.0.0.1", 5000, "host", Origin.USER, false);
        assertThat(reloaded).isEqualTo(pending);
        assertThat(new HashSet<>(List.of(reloaded, pending))).hasSize(1);
    }
}
