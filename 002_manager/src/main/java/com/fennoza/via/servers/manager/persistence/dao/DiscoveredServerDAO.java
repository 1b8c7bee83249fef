/*
 * Storage for servers found by discovery, keyed by ip, with lookup by host name plus add, replace
 * and delete operations.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import com.fennoza.via.servers.manager.dto.Server;

import java.util.List;
import java.util.Optional;

public interface DiscoveredServerDAO {

    Optional<Server> get(String ip);

    Optional<Server> getByHostname(String hostname);

    List<Server> getAll();

    void add(Server server);

    void update(String ip, Server server);

    void delete(String ip);

    void deleteAll();
}
