/*
 * Handles license uploads and deletions for one server, whose ip comes from the {ip} part of the
 * base path. Uploaded multipart files are read into byte arrays and handed with the ip to the
 * server service. The service's per-license responses are returned with status 201.
 */
package com.fennoza.via.servers.manager.controllers;

import static com.fennoza.via.servers.manager.controllers.ServerEndpoints.LICENSE_ENDPOINT;

import com.fennoza.via.servers.manager.dto.UploadLicenseResponse;
import com.fennoza.via.servers.manager.services.ServerService;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping(LICENSE_ENDPOINT)
public class LicenseRESTController {

    private final ServerService serverService;

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseRESTController.class);

    /**
     * Keeps one entry per file, in the same order; a file that cannot be read is logged and
     * becomes an empty array rather than aborting the whole upload.
     */
    private List<byte[]> convertFilesToBinaries(List<MultipartFile> files) {
        return files.stream().map(file -> {
            try {
                return file.getBytes();
            } catch (IOException e) {
                LOGGER.error("Error getting files", e);
                return new byte[0];
            }
        }).collect(Collectors.toList());
    }

    public LicenseRESTController(ServerService serverService) {
        this.serverService = serverService;
    }

    @PostMapping
    @ResponseStatus(HttpStatus.CREATED)
    public List<UploadLicenseResponse> uploadLicenses(@PathVariable String ip, @RequestParam("files") List<MultipartFile> files) {
        return serverService.uploadLicenses(ip, convertFilesToBinaries(files));
    }

    /**
     * Removes the license identified by its hash from the server named in the path.
     */
    @DeleteMapping({"/{licenseHash}"})
    public void deleteLicense(@PathVariable String ip, @PathVariable String licenseHash) {
        serverService.deleteLicense(ip, licenseHash);
    }
}
