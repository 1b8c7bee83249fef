/*
 * Keeps discovered servers in a concurrent in-memory map from ip to ServerEntity, converting
 * through ServerEntityMapper on every read and write. Nothing is kept across a restart.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import com.fennoza.logging.spring.monitoring.Monitor;
import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.persistence.entities.ServerEntity;
import com.fennoza.via.servers.manager.persistence.mappers.ServerEntityMapper;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
@Monitor(logLevel = Monitor.LogLevel.TRACE,
        showArguments = true,
        showReturn = true,
        loggerClass = InMemoryDiscoveredServerDAO.class)
public class InMemoryDiscoveredServerDAO implements DiscoveredServerDAO {

    private final Map<String, ServerEntity> serverEntities = new ConcurrentHashMap<>();

    @Override
    public Optional<Server> get(String ip) {
        return Optional.ofNullable(ServerEntityMapper.convert(serverEntities.get(ip)));
    }

    @Override
    public Optional<Server> getByHostname(String hostname) {
        Server s = null;
        for (Map.Entry<String, ServerEntity> entry : serverEntities.entrySet()) {
            ServerEntity v = entry.getValue();
            // Requires an exact, case-sensitive host name match. The first hit in the map's
            // iteration order is returned, and no hit gives an empty Optional.
            if (v.getHostName().equals(hostname)) {
                s = ServerEntityMapper.convert(v);
                break;
            }
        }
        return Optional.ofNullable(s);
    }

    @Override
    public List<Server> getAll() {
        return serverEntities.values().stream().map(ServerEntityMapper::convert).collect(Collectors.toList());
    }

    @Override
    public void add(Server s) {
        // Keys the entry by the server's own ip, replacing any entry already stored under it.
        serverEntities.put(s.getIp(), ServerEntityMapper.convert(s));
    }

    @Override
    public void update(String ip, Server s) {
        // Keys the entry by the ip argument, not the server's ip. A server whose ip differs is
        // therefore stored under the old key.
        serverEntities.put(ip, ServerEntityMapper.convert(s));
    }

    @Override
    public void delete(String ip) {
        serverEntities.remove(ip);
    }

    @Override
    public void deleteAll() {
        // Empties the whole map; later lookups return empty until servers are added again.
        serverEntities.clear();
    }
}
