/*
 * Durable storage for user-entered servers keyed by ip; getInitialList supplies the startup list.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import com.fennoza.via.servers.manager.dto.Server;

import java.util.List;
import java.util.Optional;

public interface PersistedServerDAO {

    Optional<Server> get(String ip);

    List<Server> getInitialList();

    boolean exists(String ip);

    Server save(Server server);

    Server update(Server server);

    void delete(String ip);

}
