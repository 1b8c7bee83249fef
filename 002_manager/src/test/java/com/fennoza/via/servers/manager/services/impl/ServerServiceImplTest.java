/*
 * Runs ServerServiceImpl over a real CacheServerDAO and a real in-memory discovered store, with
 * persistence and license access mocked, so published server events pass through the real cache.
 * The one test publishes a server without a host name and then a named one while every license
 * call fails. It then checks that both are listed and that saving a user server still works
 * afterwards.
 */
package com.fennoza.via.servers.manager.services.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fennoza.via.servers.manager.dto.Origin;
import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.event.ServerPublishedEvent;
import com.fennoza.via.servers.manager.exceptions.UnReachableServerException;
import com.fennoza.via.servers.manager.persistence.dao.CacheServerDAO;
import com.fennoza.via.servers.manager.persistence.dao.InMemoryDiscoveredServerDAO;
import com.fennoza.via.servers.manager.persistence.dao.LicenseDAO;
import com.fennoza.via.servers.manager.persistence.dao.PersistedServerDAO;
import com.fennoza.via.servers.manager.services.discovery.ServerDiscoveryService;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEventPublisher;

class ServerServiceImplTest {
    private final PersistedServerDAO persisted = mock(PersistedServerDAO.class);
    private final LicenseDAO licenses = mock(LicenseDAO.class);
    private final ServerServiceImpl service = new ServerServiceImpl(new CacheServerDAO(new InMemoryDiscoveredServerDAO(), persisted, licenses),
        mock(ServerDiscoveryService.class), mock(ApplicationEventPublisher.class));

    @Test
    void serverAnnouncedWithoutHostNameBlocksNoLaterServer() {
        // Every lock code request fails, so both announced servers stay unreachable and take the
        // offline path.
        when(licenses.getLockCode(any(), any(), anyBoolean())).thenThrow(new UnReachableServerException("unreachable"));
        // save returns its argument, so the saved server's ip can be checked directly.
        when(persisted.save(any())).thenAnswer(call -> call.getArgument(0));
        service.onServerPublished(new ServerPublishedEvent(this, "10.0.0.1", 5000, null, false));
        service.onServerPublished(new ServerPublishedEvent(this, "10.0.0.2", 5000, "named", false));
        assertThat(service.getAllServers()).extracting(Server::getIp).containsExactlyInAnyOrder("10.0.0.1", "10.0.0.2");
        assertThat(service.saveServer(new Server("10.0.0.3", 5000, "user", Origin.USER, false)).getIp()).isEqualTo("10.0.0.3");
    }
}
