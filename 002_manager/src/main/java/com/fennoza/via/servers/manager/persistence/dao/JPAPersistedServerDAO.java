/*
 * Persists user-entered servers through a JPA EntityManager, keyed by ip, converting between
 * Server and ServerEntity with ServerEntityMapper. Every method is synchronized on the instance,
 * so calls never interleave. Each write flushes at once, so database errors are raised inside the
 * method and rethrown as InvalidServerException.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import com.fennoza.logging.spring.monitoring.Monitor;
import com.fennoza.via.servers.manager.dto.LicenseStatus;
import com.fennoza.via.servers.manager.dto.Online;
import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.exceptions.InvalidServerException;
import com.fennoza.via.servers.manager.persistence.entities.ServerEntity;
import com.fennoza.via.servers.manager.persistence.mappers.ServerEntityMapper;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
@Monitor(logLevel = Monitor.LogLevel.TRACE,
        showArguments = true,
        showReturn = true,
        loggerClass = JPAPersistedServerDAO.class)
public class JPAPersistedServerDAO implements PersistedServerDAO {

    private final EntityManager entityManager;
    private static final Logger logger = LoggerFactory.getLogger(JPAPersistedServerDAO.class);

    public JPAPersistedServerDAO(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    @Override
    public synchronized Optional<Server> get(String ip) {
        // find looks up by primary key, so the ip is the entity id. An absent row gives null.
        ServerEntity server = entityManager.find(ServerEntity.class, ip);
        return Optional.ofNullable(ServerEntityMapper.convert(server));
    }

    @Override
    public synchronized List<Server> getInitialList() {
        // Loads every stored row and marks each one PENDING with NO_STATUS, so callers see it as
        // not yet refreshed.
        return entityManager.createQuery("SELECT s FROM ServerEntity s", ServerEntity.class)
                .getResultList().stream().map(ServerEntityMapper::convert)
                .map(s -> s.setOnline(Online.PENDING))
                .map(s -> s.setLicensesStatus(LicenseStatus.NO_STATUS))
                .collect(Collectors.toList());
    }

    @Override
    public synchronized boolean exists(String ip) {
        // Calls get, re-entering the same monitor, which synchronized allows.
        return get(ip).isPresent();
    }

    @Override
    public synchronized Server save(Server s) {
        try {
            ServerEntity entity = ServerEntityMapper.convert(s);
            // persist inserts a new entity. Flushing at once makes a duplicate-key or constraint
            // error surface here, inside the try, not at commit.
            entityManager.persist(entity);
            entityManager.flush();
            return ServerEntityMapper.convert(entity);
        } catch (Exception e) {
            logger.error("Exception catch during save of server", e);
            throw new InvalidServerException(e);
        }
    }

    @Override
    public synchronized Server update(Server s) {
        try {
            ServerEntity entity = ServerEntityMapper.convert(s);
            // merge copies the state onto a managed instance and returns it, and that instance is
            // what gets converted back. The entity passed in is not itself managed.
            ServerEntity mergedEntity = entityManager.merge(entity);
            entityManager.flush();
            return ServerEntityMapper.convert(mergedEntity);
        } catch (Exception e) {
            logger.error("Exception catch during update of server", e);
            throw new InvalidServerException(e);
        }
    }

    @Override
    public synchronized void delete(String ip) {
        try {
            // Any failure in find, remove or flush is logged and rethrown as
            // InvalidServerException.
            ServerEntity entity = entityManager.find(ServerEntity.class, ip);
            entityManager.remove(entity);
            entityManager.flush();
        } catch (Exception e) {
            logger.error("Exception catch during delete of server", e);
            throw new InvalidServerException(e);
        }
    }
}
