/*
 * Mutable holder for one license as returned by a server's licenses endpoint, which RESTLicenseDAO
 * reads as an array and hands to LicenseEntityMapper. Every field is nullable, and the no-argument
 * constructor leaves all of them null until the setters or deserialization fill them. Setters
 * return this so calls can be chained.
 */
package com.fennoza.via.servers.manager.persistence.entities;

import java.time.LocalDateTime;

public class LicenseEntity {
    private String hash;

    private String featureName;
    private String featureVersion;

    /**
     * Nothing here checks that validFrom lies before validUntil, or that either one is set.
     */
    private LocalDateTime validFrom;
    private LocalDateTime validUntil;

    /**
     * Boxed, so a missing count stays null rather than becoming zero.
     */
    private Integer numberOfLicenses;

    public LicenseEntity() { }

    public LicenseEntity(
        String hash,
        String featureName,
        String featureVersion,
        LocalDateTime validFrom,
        LocalDateTime validUntil,
        Integer numberOfLicenses
    ) {
        this.hash = hash;
        this.featureName = featureName;
        this.featureVersion = featureVersion;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.numberOfLicenses = numberOfLicenses;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Returns this, so for example new LicenseEntity().setHash(h).setFeatureName(f) builds an
     * entity in one expression.
     */
    public LicenseEntity setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public String getFeatureName() {
        return featureName;
    }

    public LicenseEntity setFeatureName(String featureName) {
        this.featureName = featureName;
        return this;
    }

    public String getFeatureVersion() {
        return featureVersion;
    }

    public LicenseEntity setFeatureVersion(String featureVersion) {
        this.featureVersion = featureVersion;
        return this;
    }

    public LocalDateTime getValidFrom() {
        return validFrom;
    }

    public LicenseEntity setValidFrom(LocalDateTime validFrom) {
        this.validFrom = validFrom;
        return this;
    }

    public LocalDateTime getValidUntil() {
        return validUntil;
    }

    public LicenseEntity setValidUntil(LocalDateTime validUntil) {
        this.validUntil = validUntil;
        return this;
    }

    public Integer getNumberOfLicenses() {
        return numberOfLicenses;
    }

    public LicenseEntity setNumberOfLicenses(Integer numberOfLicenses) {
        this.numberOfLicenses = numberOfLicenses;
        return this;
    }

    @Override
    public String toString() {
        // The output labels the count numberOfLicences, spelled differently from the field, so log
        // searches must use that label.
        return "LicenseEntity{" +
            "hash='" + hash + '\'' +
            ", featureName='" + featureName + '\'' +
            ", featureVersion='" + featureVersion + '\'' +
            ", validFrom=" + validFrom +
            ", validUntil=" + validUntil +
            ", numberOfLicences=" + numberOfLicenses +
            '}';
    }
}
