/*
 * Reads and stores the admin password, with a default used when reading.
 */
package com.fennoza.via.servers.manager.persistence.dao;

public interface AdminPasswordDAO {
    String readAdminPassword(String defaultPassword);

    String saveAdminPassword(String password);
}
