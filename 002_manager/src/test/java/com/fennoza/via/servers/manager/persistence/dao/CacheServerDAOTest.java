package com.fennoza.via.servers.manager.persistence.dao;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.fennoza.via.servers.manager.dto.License;
import com.fennoza.via.servers.manager.dto.LicenseFeature;
import com.fennoza.via.servers.manager.dto.LicenseStatus;
import com.fennoza.via.servers.manager.dto.LockCode;
import com.fennoza.via.servers.manager.dto.Online;
import com.fennoza.via.servers.manager.dto.Origin;
import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.exceptions.UnReachableServerException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CacheServerDAOTest {
    private final DiscoveredServerDAO discovered = mock(DiscoveredServerDAO.class);
    private final PersistedServerDAO persisted = mock(PersistedServerDAO.class);
    private final LicenseDAO licenses = mock(LicenseDAO.class);
    private final CacheServerDAO cache = new CacheServerDAO(discovered, persisted, licenses);

    CacheServerDAOTest() {
        when(discovered.get(any())).thenReturn(Optional.empty());
        // thenAnswer builds a new Server on every call, so a reload cannot see state left on an
        // earlier returned object; anything kept must come from the cache itself.
        when(persisted.get("10.0.0.1")).thenAnswer(call -> Optional.of(new Server("10.0.0.1", 5000, "host", Origin.USER, false)));
    }

    @Test
    void unreachableServerKeepsItsLastLicensesWithoutStatus() {
        LicenseFeature feature = new LicenseFeature("feature", "1", LocalDateTime.now(), null);
        // The first lock code call succeeds and every later one throws, so the first reload sees
        // the server online and the second sees it unreachable.
        when(licenses.getLockCode("10.0.0.1", 5000, false)).thenReturn(new LockCode("HOST", "ABC"))
            .thenThrow(new UnReachableServerException("10.0.0.1"));
        when(licenses.getAvailableLicenses("10.0.0.1", 5000, false)).thenReturn(List.of(new License("hash", new ArrayList<>(List.of(feature)))));
        assertThat(cache.reloadServerInfo("10.0.0.1").orElseThrow().getOnline()).isEqualTo(Online.ONLINE);

        Server offline = cache.reloadServerInfo("10.0.0.1").orElseThrow();
        assertThat(offline.getOnline()).isEqualTo(Online.OFFLINE);
        assertThat(offline.getLicensesStatus()).isEqualTo(LicenseStatus.NO_STATUS);
        assertThat(offline.getLockCode().getValue()).isEqualTo("ABC");
        assertThat(offline.getLicenses()).singleElement().satisfies(l -> assertThat(l.getLicenseFeatures())
            .extracting(LicenseFeature::getLicenseStatus).containsExactly(LicenseStatus.NO_STATUS));
    }

    @Test
    void neverReachedServerIsOfflineWithNoLicenses() {
        when(licenses.getLockCode(any(), any(), anyBoolean())).thenThrow(new UnReachableServerException("10.0.0.1"));
        Server offline = cache.reloadServerInfo("10.0.0.1").orElseThrow();
        assertThat(offline.getOnline()).isEqualTo(Online.OFFLINE);
        assertThat(offline.getLicensesStatus()).isEqualTo(LicenseStatus.NO_STATUS);
        assertThat(offline.getLicenses()).isEmpty();
    }
}
