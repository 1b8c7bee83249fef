/*
 * Derives license statuses from expiry dates and folds them upward. Each feature gets a status
 * from its validUntil, each License takes the worst status among its features, and a server takes
 * the worst status over its licenses. Severity follows the priority map, where the higher number
 * wins.
 */
package com.fennoza.via.servers.manager.services;

import com.fennoza.via.servers.manager.dto.License;
import com.fennoza.via.servers.manager.dto.LicenseFeature;
import com.fennoza.via.servers.manager.dto.LicenseStatus;
import com.fennoza.via.servers.manager.dto.Server;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

public class LicenseStatusCalculator {

    private static final Map<LicenseStatus, Integer> licenseStatusPriorityMap = Map.of(LicenseStatus.UP_TO_DATE, 0, LicenseStatus.EXPIRE_SOON, 1, LicenseStatus.EXPIRED, 2, LicenseStatus.NO_STATUS, 3);

    private LicenseStatusCalculator() {
    }

    public static LicenseStatus getTheMostPriorityLicenseStatus(LicenseStatus curr, LicenseStatus prv) {
        if (prv == null) {
            return curr;
        }
        Integer prvPriority = licenseStatusPriorityMap.get(prv);
        Integer currPriority = licenseStatusPriorityMap.get(curr);
        // Picks the status with the higher priority number and returns prv on a tie. Example: curr
        // EXPIRED (2) and prv EXPIRE_SOON (1) give EXPIRED.
        return prvPriority < currPriority ? curr : prv;
    }

    public static LicenseStatus getLicensesStatus(License license) {
        LicenseStatus status = null;
        for (LicenseFeature feature : license.getLicenseFeatures()) {
            status = LicenseStatusCalculator.getTheMostPriorityLicenseStatus(LicenseStatusCalculator.getLicenseFeatureStatus(feature), status);
        }
        // Status starts as null so that the first feature's status is taken as it is; a License
        // with no features ends up as NO_STATUS.
        return status == null ? LicenseStatus.NO_STATUS : status;
    }

    public static LicenseStatus getLicenseFeatureStatus(LicenseFeature feature) {
        LocalDateTime today = LocalDateTime.now(Clock.systemUTC());
        LocalDateTime soon = today.plusDays(15); // days before expiration
        // A null validUntil counts as UP_TO_DATE. isAfter is strict: a validUntil exactly 15 days
        // ahead gives UP_TO_DATE, 10 days ahead gives EXPIRE_SOON, and any past instant gives
        // EXPIRED.
        if (feature.getValidUntil() != null) {
            if (today.isAfter(feature.getValidUntil())) {
                return LicenseStatus.EXPIRED;
            }
            if (soon.isAfter(feature.getValidUntil())) {
                return LicenseStatus.EXPIRE_SOON;
            }
        }
        return LicenseStatus.UP_TO_DATE;
    }

    public static LicenseStatus getLicensesStatusOfCollection(List<License> licenses) {
        if (licenses == null || licenses.isEmpty()) {
            return LicenseStatus.NO_LICENSES;
        }
        // Starting at UP_TO_DATE, the lowest priority, lets any worse license status replace it; a
        // null or empty list gives NO_LICENSES instead.
        LicenseStatus ls = LicenseStatus.UP_TO_DATE;
        for (License license : licenses) {
            ls = getTheMostPriorityLicenseStatus(ls, LicenseStatusCalculator.getLicensesStatus(license));
        }
        return ls;
    }

    public static void calculateLicenseStatus(Server server) {
        server.getLicenses().forEach(l -> l.getLicenseFeatures().forEach(f -> f.setLicenseStatus(LicenseStatusCalculator.getLicenseFeatureStatus(f))));
        server.setLicensesStatus(LicenseStatusCalculator.getLicensesStatusOfCollection(server.getLicenses()));
    }
}
