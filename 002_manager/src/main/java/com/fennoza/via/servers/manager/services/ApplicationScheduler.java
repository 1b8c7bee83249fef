/*
 * Periodically re-evaluates the license status of every known server: it lists the servers from
 * ServerService and asks the service to update each one by IP.
 */
package com.fennoza.via.servers.manager.services;

import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.services.discovery.ServerDiscoveryService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class ApplicationScheduler {

    private final ServerService serverService;
    private final ServerDiscoveryService serverDiscoveryService;
    private final static Logger logger = LoggerFactory.getLogger(ApplicationScheduler.class);

    public ApplicationScheduler(ServerService serverService, ServerDiscoveryService serverDiscoveryService) {
        this.serverService = serverService;
        this.serverDiscoveryService = serverDiscoveryService;
    }

    // to update the license status of all servers once per hour
    @Scheduled(fixedDelay = 3600000) //in ms, once an hour
    public void refreshLicenseStatusOfServers() {
        logger.debug("Refreshing server licenses");
        List<Server> servers = serverService.getAllServers();
        // The parallel stream spreads the updates over the common fork-join pool, and fixedDelay
        // counts the hour from the end of a run, so runs never overlap. Failures are caught per
        // server, so one failing server only logs a warning and the others still update.
        servers.parallelStream().forEach(s -> {
            try {
                serverService.updateLicenseStatus(s.getIp());
            } catch(Exception e) {
                logger.warn("Exception caught in refreshLicenseStatusOfServers", e);
            }
        });
    }
}
