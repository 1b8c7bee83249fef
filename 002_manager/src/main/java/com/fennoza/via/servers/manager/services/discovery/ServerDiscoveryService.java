/*
 * Declares a single operation that re-runs server discovery, implemented here over mDNS.
 */
package com.fennoza.via.servers.manager.services.discovery;

public interface ServerDiscoveryService {

        void refreshServers();
}
