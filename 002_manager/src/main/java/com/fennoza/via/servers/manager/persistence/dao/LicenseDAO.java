/*
 * License operations on one server, addressed by ip, port and a secured-API flag: upload license
 * files, list or delete installed licenses by hash, and read the lock code.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import com.fennoza.via.servers.manager.dto.License;
import com.fennoza.via.servers.manager.dto.LockCode;
import com.fennoza.via.servers.manager.dto.UploadLicenseResponse;

import java.util.List;

public interface LicenseDAO {
    List<UploadLicenseResponse> uploadLicenses(String ip, Integer port, boolean useSecuredAPI, List<byte[]> files);
    List<License> getAvailableLicenses(String ip, Integer port, boolean useSecuredAPI);
    void deleteLicense(String ip, Integer port, boolean useSecuredAPI, String licenseHash);
    LockCode getLockCode(String ip, Integer port, boolean useSecuredAPI);
}
