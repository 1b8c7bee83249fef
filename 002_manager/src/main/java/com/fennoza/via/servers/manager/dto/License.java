/*
 * Holds one license of a server as a hash plus the list of features it grants, with setters that
 * return this so an instance can be built in one chained expression.
 */
package com.fennoza.via.servers.manager.dto;

import java.util.ArrayList;
import java.util.List;

public class License {

    private String hash;

    /**
     * Starts as an empty mutable list so addLicenseFeature works on a default-built instance. The
     * two-argument constructor and setLicenseFeatures replace it with the caller's own list, which
     * addLicenseFeature then mutates.
     */
    private List<LicenseFeature> licenseFeatures = new ArrayList<>();

    public License() {
    }

    public License(String hash, List<LicenseFeature> licenseFeatures) {
        this.hash = hash;
        this.licenseFeatures = licenseFeatures;
    }

    public String getHash() {
        return hash;
    }

    public License setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public List<LicenseFeature> getLicenseFeatures() {
        return licenseFeatures;
    }

    public License setLicenseFeatures(List<LicenseFeature> licenseFeatures) {
        this.licenseFeatures = licenseFeatures;
        return this;
    }

    public License addLicenseFeature(LicenseFeature licenseFeature) {
        this.licenseFeatures.add(licenseFeature);
        return this;
    }

    @Override
    public String toString() {
        return "License{" +
                "hash='" + hash + '\'' +
                ", licenseFeatures=" + licenseFeatures +
                '}';
    }
}
