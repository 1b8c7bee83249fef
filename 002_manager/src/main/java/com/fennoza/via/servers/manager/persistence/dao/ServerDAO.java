/*
 * Server records keyed by ip. Lookups by ip or name return Optional because none may match; the
 * rest cover the cached list, save and delete, and license upload or removal addressed by ip
 * alone.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.dto.UploadLicenseResponse;

import java.util.List;
import java.util.Optional;

public interface ServerDAO {
    Optional<Server> getServer(String ip);
    Optional<Server> reloadServerInfo(String ip);

    List<Server> getServersFromCache();

    Server saveServer(Server server);

    void deleteServer(String ip);

    List<UploadLicenseResponse> uploadLicenses(String ip, List<byte[]> files);

    void deleteLicense(String ip, String licenseHash);

    Optional<Server> getServerByName(String name);
}
