/*
 * Keeps an in-memory, ip-keyed map of servers. It merges user-entered servers from
 * PersistedServerDAO with discovered ones from DiscoveredServerDAO and fills in lock codes and
 * licenses fetched through LicenseDAO. Writes go to the store that matches the server's origin.
 * Save, license upload and license delete then call reloadServerInfo, which rebuilds the cached
 * entry from the store and the remote calls. An unreachable server keeps its last cached licenses
 * and lock code but is marked OFFLINE with NO_STATUS.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import com.fennoza.logging.spring.monitoring.Monitor;
import com.fennoza.via.servers.manager.dto.LicenseStatus;
import com.fennoza.via.servers.manager.dto.Online;
import com.fennoza.via.servers.manager.dto.Origin;
import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.dto.UploadLicenseResponse;
import com.fennoza.via.servers.manager.exceptions.UnReachableServerException;
import com.fennoza.via.servers.manager.services.LicenseStatusCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@Monitor(logLevel = Monitor.LogLevel.TRACE, showReturn = true, showArguments = true, loggerClass = CacheServerDAO.class)
public class CacheServerDAO implements ServerDAO {

    private static final Logger LOGGER = LoggerFactory.getLogger(CacheServerDAO.class);

    private final DiscoveredServerDAO discoveredServerDAO;

    private final PersistedServerDAO persistedServerDAO;

    private final LicenseDAO licenseDAO;

    /**
     * A ConcurrentHashMap because the startup refresh tasks write entries while request threads
     * read them.
     */
    private final Map<String, Server> serversCache = new ConcurrentHashMap<>();

    public CacheServerDAO(DiscoveredServerDAO discoveredServerDAO, PersistedServerDAO persistedServerDAO,
                          LicenseDAO licenseDAO) {
        this.discoveredServerDAO = discoveredServerDAO;
        this.persistedServerDAO = persistedServerDAO;
        this.licenseDAO = licenseDAO;
    }

    @PostConstruct
    public void init() {
        // Persisted servers are cached before any remote call, so they are listed at once.
        // Discovered servers are not loaded here.
        this.persistedServerDAO.getInitialList().forEach(s -> serversCache.put(s.getIp(), s));
        // One task per server on the common ForkJoin pool stops a slow server from delaying
        // startup. Exceptions other than UnReachableServerException stay in the discarded future.
        serversCache.keySet().forEach(k -> CompletableFuture.runAsync(() -> this.reloadServerInfo(k)));
    }

    @Override
    public Optional<Server> getServer(String ip) {
        return Optional.ofNullable(serversCache.get(ip));
    }

    @Override
    public Optional<Server> getServerByName(String name) {
        // Matches host names case-insensitively. With several matches, the result depends on map
        // iteration order.
        return serversCache.values().stream().filter(server -> name.equalsIgnoreCase(server.getHostName())).findFirst();
    }

    @Override
    public Optional<Server> reloadServerInfo(String ip) {

        // Discovered data wins over persisted data for the same ip. If neither store knows the ip,
        // nothing is fetched and the current cache entry is returned unchanged.
        discoveredServerDAO.get(ip).or(() -> persistedServerDAO.get(ip)).ifPresent(s -> {
            try {
                LOGGER.trace("Refreshing licenses for server {}", s.getIp());
                // If either remote call throws UnReachableServerException, setOnline(ONLINE) is
                // skipped and the catch block decides what the entry keeps.
                s.setLockCode(licenseDAO.getLockCode(s.getIp(), s.getPort(), s.getUseSecuredAPI()));
                s.setLicenses(licenseDAO.getAvailableLicenses(s.getIp(), s.getPort(), s.getUseSecuredAPI()));
                LicenseStatusCalculator.calculateLicenseStatus(s);
                s.setOnline(Online.ONLINE);
                LOGGER.trace("Server {} online and refreshed.", s.getIp());
            } catch (UnReachableServerException e) {
                // Keep the last known licenses, but mark their status as unknown
                Optional.ofNullable(serversCache.get(ip)).ifPresentOrElse(se -> {
                    // Reuses the previous entry's license objects, so setting their features to
                    // NO_STATUS also changes the objects the old entry held.
                    s.setLicenses(se.getLicenses());
                    s.getLicenses().stream().flatMap(l -> l.getLicenseFeatures().stream())
                            .forEach(lf -> lf.setLicenseStatus(LicenseStatus.NO_STATUS));
                    s.setLockCode(se.getLockCode());
                    s.setLicensesStatus(LicenseStatus.NO_STATUS);
                    s.setOnline(Online.OFFLINE);
                }, () -> {
                    s.setLicensesStatus(LicenseStatus.NO_STATUS);
                    s.setOnline(Online.OFFLINE);
                });
                LOGGER.trace("Server {} is offline.", s.getIp());
            }
            // The newly built object replaces the cache entry. Fields set on the old entry survive
            // only through the offline branch.
            serversCache.put(ip, s);
        });
           return Optional.ofNullable(serversCache.get(ip));
    }

    @Override
    public List<Server> getServersFromCache() {
        return new ArrayList<>(serversCache.values());
    }

    @Override
    public Server saveServer(Server server) {
        Server savedServer;
        // Origin picks the store. USER servers are updated or inserted in PersistedServerDAO; any
        // other origin goes to the discovered store.
        if (server.getOrigin().equals(Origin.USER)) {
            if (persistedServerDAO.get(server.getIp()).isPresent()) {
                savedServer = persistedServerDAO.update(server);
            } else {
                savedServer = persistedServerDAO.save(server);
            }
        } else {
            if (discoveredServerDAO.get(server.getIp()).isPresent()) {
                discoveredServerDAO.update(server.getIp(), server);
            } else {
                discoveredServerDAO.add(server);
            }
            savedServer = server;
        }
        // Falls back to the saved object if the reload finds the ip in neither store.
        return reloadServerInfo(savedServer.getIp()).orElse(savedServer);
    }

    @Override
    public void deleteServer(String ip) {
        Optional<Server> server = getServer(ip);
        server.ifPresent(s -> {
            if (s.getOrigin().equals(Origin.USER)) {
                persistedServerDAO.delete(ip);
            } else {
                discoveredServerDAO.delete(ip);
            }
        });
        serversCache.remove(ip);
    }

    @Override
    public List<UploadLicenseResponse> uploadLicenses(String ip, List<byte[]> files) {
        List<UploadLicenseResponse> res = new ArrayList<>();
        // An unknown ip returns an empty list without contacting anything. The online flag set
        // below is replaced when reloadServerInfo rebuilds the entry.
        getServer(ip).ifPresent(s -> {
            try {
                res.addAll(licenseDAO.uploadLicenses(s.getIp(), s.getPort(), s.getUseSecuredAPI(), files));
                s.setOnline(Online.ONLINE);
            } catch (UnReachableServerException e) {
                s.setOnline(Online.OFFLINE);
            }
            this.reloadServerInfo(ip);
        });

        return res;
    }

    @Override
    public void deleteLicense(String ip, String licenseHash) {
        getServer(ip).ifPresent(s -> {
            try {
                licenseDAO.deleteLicense(s.getIp(), s.getPort(), s.getUseSecuredAPI(), licenseHash);
                s.setOnline(Online.ONLINE);
            } catch (UnReachableServerException e) {
                s.setOnline(Online.OFFLINE);
            }
            this.reloadServerInfo(ip);
        });
    }
}
