/*
 * Holds three results for one uploaded license file: a hash, whether it was installed, and a
 * message. Each setter returns this, so a response can be built in one chain.
 */
package com.fennoza.via.servers.manager.dto;

/**
 * The license server's answer for one uploaded file, handed to the caller unchanged.
 */
public class UploadLicenseResponse {

    private String hash;

    /**
     * Primitive boolean, so it reads false until set.
     */
    private boolean installed;

    private String message;

    public String getHash() {
        return hash;
    }

    public UploadLicenseResponse setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public boolean getInstalled() {
        return installed;
    }

    public UploadLicenseResponse setInstalled(boolean installed) {
        this.installed = installed;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public UploadLicenseResponse setMessage(String message) {
        this.message = message;
        return this;
    }
}
