/*
 * Applies validation and uniqueness rules to server and license requests before passing them to
 * the ServerDAO held in serverCache, and keeps discovered servers in step with publish and
 * unpublish events. Each operation that takes an IP first runs validateIp and throws
 * InvalidServerException if any error comes back. Servers carry an origin: the event handlers
 * create DISCOVERY entries and refreshServers wipes them, while saveServer adds USER entries and a
 * refresh reloads them. The mutating methods use REQUIRED propagation, so they join a caller's
 * transaction or open their own.
 */
package com.fennoza.via.servers.manager.services.impl;

import static com.fennoza.logging.spring.monitoring.Monitor.LogLevel.TRACE;
import static com.fennoza.via.servers.manager.dto.LicenseStatus.NO_STATUS;
import static com.fennoza.via.servers.manager.dto.Online.PENDING;
import static com.fennoza.via.servers.manager.dto.Origin.DISCOVERY;
import static com.fennoza.via.servers.manager.services.validation.ServerValidator.validateIp;
import static com.fennoza.via.servers.manager.services.validation.ServerValidator.validateUpdate;
import static org.springframework.transaction.annotation.Propagation.REQUIRED;

import com.fennoza.logging.spring.monitoring.Monitor;
import com.fennoza.via.servers.manager.dto.Origin;
import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.dto.UploadLicenseResponse;
import com.fennoza.via.servers.manager.event.ServerPublishedEvent;
import com.fennoza.via.servers.manager.event.ServerUnpublishedEvent;
import com.fennoza.via.servers.manager.exceptions.InvalidServerException;
import com.fennoza.via.servers.manager.exceptions.ServerNotFoundException;
import com.fennoza.via.servers.manager.persistence.dao.ServerDAO;
import com.fennoza.via.servers.manager.services.ServerService;
import com.fennoza.via.servers.manager.services.discovery.ServerDiscoveryService;
import com.fennoza.via.servers.manager.services.validation.ServerValidator;
import com.fennoza.via.servers.manager.services.validation.ValidationError;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@Monitor(
    logLevel = TRACE,
    showReturn = true, showArguments = true,
    loggerClass = ServerServiceImpl.class
)
public class ServerServiceImpl implements ServerService {

  private final ServerDAO serverCache;
  private final ServerDiscoveryService serverDiscoveryService;
  private final ApplicationEventPublisher applicationEventPublisher;
  private static final Logger logger = LoggerFactory.getLogger(ServerServiceImpl.class);

  public ServerServiceImpl(ServerDAO serverCache, ServerDiscoveryService serverDiscoveryService,
      ApplicationEventPublisher applicationEventPublisher) {
    this.serverCache = serverCache;
    this.serverDiscoveryService = serverDiscoveryService;
    this.applicationEventPublisher = applicationEventPublisher;
  }

  /**
   * Turns a validator's error list into one InvalidServerException that carries every error; an
   * empty list returns normally.
   */
  private void throwsIfValidatorError(List<ValidationError> errors) {
    if (!errors.isEmpty()) {
      throw new InvalidServerException(errors);
    }
  }

  @Override
  public List<UploadLicenseResponse> uploadLicenses(final String ip, final List<byte[]> files) {
    throwsIfValidatorError(validateIp(ip));

    // With no files, nothing reaches the DAO and the caller gets an empty list, but only after the
    // IP has passed validation.
    if (files.isEmpty()) {
      return Collections.emptyList();
    }

    return serverCache.uploadLicenses(ip, files);
  }

  @Override
  public void deleteLicense(final String ip, final String licenseHash) {
    throwsIfValidatorError(validateIp(ip));

    // A null hash is ignored after the IP check, so an invalid IP still fails even when there is
    // nothing to delete.
    if (licenseHash == null) {
      return;
    }

    serverCache.deleteLicense(ip, licenseHash);
  }

  /**
   * Finds and returns the server with the given IP address if it exists.
   * 
   * @param ip the ip to be found
   * @return an Optional with the data if any
   */
  @Override
  public Optional<Server> getServer(final String ip) {
    throwsIfValidatorError(validateIp(ip));
    return serverCache.getServer(ip);
  }

  /**
   * Reloads and returns the information of the server with the given IP address if it exists.
   * 
   * @param ip the ip to be found
   * @return an Optional with the data if any
   */
  @Override
  public Optional<Server> getFullServer(final String ip) {
    throwsIfValidatorError(validateIp(ip));
    // Unlike getServer, this asks the DAO to reload the entry rather than only reading what is
    // stored.
    return serverCache.reloadServerInfo(ip);
  }

  @Override
  public List<Server> getAllServers() {
    return serverCache.getServersFromCache();
  }

  @Override
  @Transactional(propagation = REQUIRED)
  public List<Server> refreshServers() {
    // Every DISCOVERY entry is dropped before discovery is triggered, so stale discovered entries
    // do not survive the refresh.
    serverCache.getServersFromCache().stream()
        .filter(s -> s.getOrigin().equals(Origin.DISCOVERY))
        .forEach(s -> serverCache.deleteServer(s.getIp()));
    serverDiscoveryService.refreshServers();
    // Now let's reload the servers that were added manually
    serverCache.getServersFromCache().stream()
        .filter(s -> Origin.USER.equals(s.getOrigin()))
        .map(Server::getIp)
        .forEach(serverCache::reloadServerInfo);
    // The cache is read again after the reloads, so the returned list reflects the deletions, the
    // discovery run and the reloaded USER entries.
    return serverCache.getServersFromCache();
  }

  @Override
  @Transactional(propagation = REQUIRED)
  public Server saveServer(Server server) {
    if (StringUtils.isEmpty(server.getHostName())) {
      server.setHostName(server.getIp());
    }
    // Passing null as the current server makes validateOrigin reject every origin except USER, so
    // only USER servers can be added here.
    throwsIfValidatorError(validateUpdate(server, null));
    if (serverCache.getServer(server.getIp()).isPresent()) {
      throw new InvalidServerException(
          new ValidationError("ip", "ip " + server.getIp() + " already used"));
    }
    // Host name uniqueness is enforced only for USER servers, while the IP uniqueness check above
    // applies to every origin.
    if (server.getOrigin().equals(Origin.USER) && serverCache.getServerByName(server.getHostName()).isPresent()) {
      throw new InvalidServerException(new ValidationError("hostName", "Hostname " + server.getHostName() + " already used"));
    }
    return serverCache.saveServer(server);
  }

  @Override
  @Transactional(propagation = REQUIRED)
  public Server updateServer(Server server) {
    // Validation
    if (StringUtils.isEmpty(server.getHostName())) {
      server.setHostName(server.getIp());
    }
    // Only the IP is checked before the lookup, because the full validation needs the stored
    // server as currServer.
    throwsIfValidatorError(validateIp(server.getIp()));
    Optional<Server> optCurr = serverCache.getServer(server.getIp());
    if (optCurr.isEmpty()) {
      throw new ServerNotFoundException(server.getIp());
    }
    // Continue validation of changed items
    throwsIfValidatorError(ServerValidator.validateUpdate(server, optCurr.get()));

    // The DAO's saveServer serves both insert and update; the lookup above has already confirmed
    // that the entry exists.
    return serverCache.saveServer(server);
  }

  @Override
  @Transactional(propagation = REQUIRED)
  public void updateLicenseStatus(String ip) {
    throwsIfValidatorError(validateIp(ip));
    // The reload result is discarded; the call is made only for its effect on the stored entry.
    serverCache.reloadServerInfo(ip);
  }

  @Override
  @Transactional(propagation = REQUIRED)
  public void deleteServer(final String ip) {
    throwsIfValidatorError(validateIp(ip));

    // There is no existence check, so the IP goes straight to the DAO even when no such server is
    // stored.
    serverCache.deleteServer(ip);
  }

  @EventListener
  @Transactional(propagation = REQUIRED)
  public void onServerPublished(ServerPublishedEvent event) {
    // A newly published server starts as PENDING with NO_STATUS and DISCOVERY origin, and takes
    // its address, port, name and API mode from the event.
    Server server = new Server(event.getIp(), event.getPort(), event.getHostName(), PENDING,
        DISCOVERY, NO_STATUS, event.isUseSecuredAPI());
    // if a server with this ip already exists we need to delete it
    Optional<Server> serverByIp = serverCache.getServer(server.getIp());
    // Removing first by IP and then by host name lets a republished server replace both the entry
    // at its IP and any entry of either origin that shares its host name.
    if (serverByIp.isPresent()) {
      serverCache.deleteServer(server.getIp());
    }
    // delete any remaining server with the same hostname
    List<Server> serverByHostname = serverCache.getServersFromCache()
        .stream().filter(s -> s.getHostName() != null && s.getHostName().equals(server.getHostName())).collect(Collectors.toList());
    // Host names are compared exactly, and entries with a null host name never match.
    if (!serverByHostname.isEmpty()) {
      serverByHostname.forEach(s -> {
        logger.debug("Remove discovered server with hostname {}", s.getHostName());
        serverCache.deleteServer(s.getIp());
      });
    }
    logger.debug("Add discovered server: {}", event.getIp());
    // The DAO is called directly here, which bypasses the validation that would reject a new
    // DISCOVERY server.
    serverCache.saveServer(server);
  }

  @EventListener
  @Transactional(propagation = REQUIRED)
  public void onServerUnpublished(ServerUnpublishedEvent event) {
    logger.debug("Remove discovered server: {}", event.getIp());
    // Deletes by IP whatever the origin, so a USER entry at that address is removed too.
    serverCache.deleteServer(event.getIp());
  }

}
