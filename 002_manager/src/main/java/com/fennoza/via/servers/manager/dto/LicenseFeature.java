/*
 * Describes one licensed feature: its name and version, validity window, license count and a
 * status. Setters return this for chaining. No constructor sets the status, so it stays null until
 * setLicenseStatus is called.
 */
package com.fennoza.via.servers.manager.dto;

import java.time.LocalDateTime;

public class LicenseFeature {

    private String featureName;

    private String featureVersion;

    private LocalDateTime validFrom;

    private LocalDateTime validUntil;

    /**
     * Null when the no-arg or four-argument constructor is used, so readers of this boxed Integer
     * must handle null.
     */
    private Integer numberOfLicences;

    /**
     * CacheServerDAO overwrites this with NO_STATUS on every feature of a server it cannot reach.
     * Otherwise it keeps whatever a setter last assigned.
     */
    private LicenseStatus licenseStatus;

    public LicenseFeature() {
    }

    public LicenseFeature(String featureName, String featureVersion, LocalDateTime validFrom, LocalDateTime validUntil) {
        this.featureName = featureName;
        this.featureVersion = featureVersion;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
    }

    public LicenseFeature(String featureName, String featureVersion, LocalDateTime validFrom, LocalDateTime validUntil,
                          Integer numberOfLicences) {
        this.featureName = featureName;
        this.featureVersion = featureVersion;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.numberOfLicences = numberOfLicences;
    }

    public String getFeatureName() {
        return featureName;
    }

    public LicenseFeature setFeatureName(String featureName) {
        this.featureName = featureName;
        return this;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    public LicenseFeature setFeatureVersion(String featureVersion) {
        this.featureVersion = featureVersion;
        return this;
    }

    public LocalDateTime getValidFrom() {
        return validFrom;
    }

    public LicenseFeature setValidFrom(LocalDateTime validFrom) {
        this.validFrom = validFrom;
        return this;
    }

    public LocalDateTime getValidUntil() {
        return validUntil;
    }

    public LicenseFeature setValidUntil(LocalDateTime validUntil) {
        this.validUntil = validUntil;
        return this;
    }

    public Integer getNumberOfLicences() {
        return numberOfLicences;
    }

    public LicenseFeature setNumberOfLicences(Integer numberOfLicences) {
        this.numberOfLicences = numberOfLicences;
        return this;
    }

    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    public LicenseFeature setLicenseStatus(LicenseStatus licenseStatus) {
        this.licenseStatus = licenseStatus;
        return this;
    }
}
