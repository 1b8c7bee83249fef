/*
 * Checks that concurrent adds to the in-memory discovered store lose nothing: eight threads each
 * add 5000 servers with distinct addresses, and after every future has finished the store must
 * hold 40000.
 */
package com.fennoza.via.servers.manager.persistence.dao;

import static org.assertj.core.api.Assertions.assertThat;

import com.fennoza.via.servers.manager.dto.Origin;
import com.fennoza.via.servers.manager.dto.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class InMemoryDiscoveredServerDAOTest {

    @Test
    void serversDiscoveredAtOnceOnSeveralAddressesAreAllKept() throws Exception {
        InMemoryDiscoveredServerDAO dao = new InMemoryDiscoveredServerDAO();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<?>> adds = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            int thread = t;
            // Addresses are 10.t.(i/256).(i%256); for example i = 300 gives 10.t.1.44, so all
            // 40000 differ.
            adds.add(pool.submit(() -> IntStream.range(0, 5000)
                .forEach(i -> dao.add(new Server("10." + thread + "." + i / 256 + "." + i % 256, 5000, "host", Origin.DISCOVERY, false)))));
        }
        for (Future<?> add : adds) {
            add.get();
        }
        pool.shutdown();
        assertThat(dao.getAll()).hasSize(40000);
    }
}
