/*
 * Starts one full manager over plain HTTP for all tests and closes it at the end. The tests check
 * sign-in, the startup settings text, the static Spring context holder, the config endpoint and
 * the scheduled refresh task. Because the context is shared, no test may add servers, since the
 * first expects an empty list.
 */
package com.fennoza.via.servers.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.fennoza.via.servers.common.spring.SpringContext;
import com.fennoza.via.servers.manager.services.ApplicationScheduler;
import com.fennoza.via.servers.manager.services.ServerService;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.config.FixedDelayTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class ApplicationTest {
    private static Manager manager;

    @BeforeAll
    static void start() throws Exception {
        // A new temporary home gives a new database, so the server list starts empty and the admin
        // account keeps its default password.
        manager = new Manager(Files.createTempDirectory("manager"), Manager.PLAIN, null);
    }

    @AfterAll
    static void stop() {
        manager.close();
    }

    @Test
    void onlyTheAdminSignsIn() {
        assertThat(manager.admin().getForEntity("/api/servers", String.class).getBody()).isEqualTo("[]");
        assertThat(manager.as(null, null).getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(manager.as("admin", "wrong").getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        // The right password with another name also fails, so the local admin is the only known
        // account.
        assertThat(manager.as("root", "admin").getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void startupLogNamesTheEnvironmentVariablesWithoutTheirValues() {
        // getSettings must name the environment variable but not include its value.
        assertThat(manager.context.getBean(EvsViaLicensesManagerApplication.class).getSettings())
            .contains("VIA_LICENSE_MANAGER_CONFIG_DIR").doesNotContain(System.getenv("VIA_LICENSE_MANAGER_CONFIG_DIR"));
    }

    @Test
    void springContextServesTheApplicationBeans() {
        assertThat(SpringContext.getBean(ServerService.class)).isSameAs(manager.context.getBean(ServerService.class));
    }

    @Test
    void configNamesTheLocalAdmin() {
        assertThat(manager.get("/api/config").toString()).isEqualTo("{\"userName\":\"admin\",\"ldapAuthentication\":false}");
    }

    @Test
    void serverLicensesAreRefreshedAtStartAndHourly() {
        assertThat(manager.context.getBean(ScheduledTaskHolder.class).getScheduledTasks())
            .map(task -> task.getTask()).filteredOn(FixedDelayTask.class::isInstance).map(FixedDelayTask.class::cast)
            .anySatisfy(task -> {
                // An interval of 3600000 ms is one hour, and a zero initial delay runs the refresh
                // at start.
                assertThat(task.getInterval()).isEqualTo(3600000);
                assertThat(task.getInitialDelay()).isZero();
                assertThat(task.getRunnable().toString()).contains(ApplicationScheduler.class.getName() + ".refreshLicenseStatusOfServers");
            });
    }
}
