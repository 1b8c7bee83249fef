/*
 * Tests LicenseStatusCalculator on single features, licenses, collections and whole servers. End
 * dates are set relative to now in UTC, so the results hold whenever the test runs. Statuses
 * combine by taking the worst one, and a server without licenses gets NO_LICENSES.
 */
package com.fennoza.via.servers.manager.services;

import static com.fennoza.via.servers.manager.dto.LicenseStatus.EXPIRED;
import static com.fennoza.via.servers.manager.dto.LicenseStatus.EXPIRE_SOON;
import static com.fennoza.via.servers.manager.dto.LicenseStatus.NO_LICENSES;
import static com.fennoza.via.servers.manager.dto.LicenseStatus.NO_STATUS;
import static com.fennoza.via.servers.manager.dto.LicenseStatus.UP_TO_DATE;
import static org.assertj.core.api.Assertions.assertThat;

import com.fennoza.via.servers.manager.dto.License;
import com.fennoza.via.servers.manager.dto.LicenseFeature;
import com.fennoza.via.servers.manager.dto.Origin;
import com.fennoza.via.servers.manager.dto.Server;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseStatusCalculatorTest {

    /**
     * Start is always 100 days back; null days means the feature has no end date.
     */
    private static LicenseFeature until(Integer days) {
        LocalDateTime now = LocalDateTime.now(Clock.systemUTC());
        return new LicenseFeature("feature", "1", now.minusDays(100), days == null ? null : now.plusDays(days));
    }

    private static License license(LicenseFeature... features) {
        return new License("hash", new ArrayList<>(List.of(features)));
    }

    @Test
    void featureStatusFollowsItsEndDate() {
        // An end in the past gives EXPIRED, 14 days ahead EXPIRE_SOON, and 16 days or no end
        // UP_TO_DATE, so the threshold lies between 14 and 16 days.
        assertThat(LicenseStatusCalculator.getLicenseFeatureStatus(until(-1))).isEqualTo(EXPIRED);
        assertThat(LicenseStatusCalculator.getLicenseFeatureStatus(until(14))).isEqualTo(EXPIRE_SOON);
        assertThat(LicenseStatusCalculator.getLicenseFeatureStatus(until(16))).isEqualTo(UP_TO_DATE);
        assertThat(LicenseStatusCalculator.getLicenseFeatureStatus(until(null))).isEqualTo(UP_TO_DATE);
    }

    @Test
    void theWorstStatusWins() {
        assertThat(LicenseStatusCalculator.getLicensesStatus(license(until(null), until(10)))).isEqualTo(EXPIRE_SOON);
        assertThat(LicenseStatusCalculator.getLicensesStatusOfCollection(List.of(license(until(10)), license(until(-5), until(null)))))
            .isEqualTo(EXPIRED);
        // A license with no features makes the whole collection NO_STATUS even beside an expired
        // one, so NO_STATUS ranks above EXPIRED here.
        assertThat(LicenseStatusCalculator.getLicensesStatusOfCollection(List.of(license(until(-5)), license())))
            .isEqualTo(NO_STATUS);
    }

    @Test
    void serverStatusCoversItsLicenses() {
        Server server = new Server("10.0.0.1", 5000, "host", Origin.USER, false);
        LicenseStatusCalculator.calculateLicenseStatus(server);
        assertThat(server.getLicensesStatus()).isEqualTo(NO_LICENSES);

        // Features at 30 and 3 days give UP_TO_DATE and EXPIRE_SOON; calculateLicenseStatus writes
        // each onto its feature and the worse onto the server.
        server.setLicenses(List.of(license(until(30), until(3))));
        LicenseStatusCalculator.calculateLicenseStatus(server);
        assertThat(server.getLicensesStatus()).isEqualTo(EXPIRE_SOON);
        assertThat(server.getLicenses().get(0).getLicenseFeatures()).extracting(LicenseFeature::getLicenseStatus)
            .containsExactly(UP_TO_DATE, EXPIRE_SOON);
    }
}
