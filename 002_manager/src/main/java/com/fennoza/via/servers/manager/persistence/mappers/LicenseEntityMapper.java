/*
 * Groups flat license rows into License objects. Rows that share a hash become one License, and
 * each row adds one LicenseFeature whose status is computed from the current UTC clock at
 * conversion time. The result follows HashMap iteration order, not the input order.
 */
package com.fennoza.via.servers.manager.persistence.mappers;

import com.fennoza.via.servers.manager.dto.License;
import com.fennoza.via.servers.manager.dto.LicenseFeature;
import com.fennoza.via.servers.manager.persistence.entities.LicenseEntity;
import com.fennoza.via.servers.manager.services.LicenseStatusCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseEntityMapper {

    public static List<License> convert(List<LicenseEntity> licenseEntities) {
        // Null and empty input both give an immutable empty list, so callers must not add to it.
        if (licenseEntities == null || licenseEntities.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, License> ret = new HashMap<>();
        for (LicenseEntity licenseEntity : licenseEntities) {
            // Example: rows with hashes A, A, B give two Licenses, with A holding two features and
            // B holding one.
            if (ret.containsKey(licenseEntity.getHash())) {
                LicenseFeature feature = new LicenseFeature(licenseEntity.getFeatureName(), licenseEntity.getFeatureVersion(), licenseEntity.getValidFrom(), licenseEntity.getValidUntil(), licenseEntity.getNumberOfLicenses());
                feature.setLicenseStatus(LicenseStatusCalculator.getLicenseFeatureStatus(feature));
                ret.get(licenseEntity.getHash()).addLicenseFeature(feature);
            } else {
                LicenseFeature feature = new LicenseFeature(licenseEntity.getFeatureName(), licenseEntity.getFeatureVersion(), licenseEntity.getValidFrom(), licenseEntity.getValidUntil(), licenseEntity.getNumberOfLicenses());
                feature.setLicenseStatus(LicenseStatusCalculator.getLicenseFeatureStatus(feature));
                // List.of alone is immutable; the ArrayList copy lets later rows with the same
                // hash append features.
                ret.put(licenseEntity.getHash(), new License(licenseEntity.getHash(), new ArrayList<>(List.of(feature))));
            }
        }
        return new ArrayList<>(ret.values());
    }
}
