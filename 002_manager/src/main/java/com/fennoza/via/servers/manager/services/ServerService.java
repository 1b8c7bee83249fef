/*
 * Defines the server-management operations, keyed by IP address: uploading and deleting licenses,
 * lookup, listing, refresh, saving, updating, license-status updates and removal.
 * ApplicationScheduler lists all servers and then calls updateLicenseStatus for each IP.
 */
package com.fennoza.via.servers.manager.services;

import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.dto.UploadLicenseResponse;

import java.util.List;
import java.util.Optional;

public interface ServerService {
    List<UploadLicenseResponse> uploadLicenses(String ip, List<byte[]> license);

    void deleteLicense(String lockCode, String ip);

    Optional<Server> getServer(String ip);

    Optional<Server> getFullServer(String ip);

    List<Server> getAllServers();

    List<Server> refreshServers();

    Server saveServer(Server server);

    Server updateServer(Server server);

    void updateLicenseStatus(String ip);

    void deleteServer(String ip);
}
