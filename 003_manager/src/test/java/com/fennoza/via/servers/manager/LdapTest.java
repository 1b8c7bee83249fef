/*
 * Starts an in-memory LDAP directory on a loopback port once for all tests, then each test writes
 * an ldap.conf pointing at it and starts a manager. With a user filter or a user pattern,
 * directory users sign in and the local admin is refused. With neither, LDAP is not used and only
 * the local admin signs in.
 */
package com.fennoza.via.servers.manager;

import static org.assertj.core.api.Assertions.assertThat;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;

/**
 * Sign-in through Config/ldap.conf against UnboundID's in-memory directory, loaded with
 * stubs/ldap/users.ldif.
 */
class LdapTest {
    private static InMemoryDirectoryServer directory;

    /**
     * Each test gets its own home folder, so each manager starts with a new database.
     */
    @TempDir
    Path home;

    @BeforeAll
    static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // ldapConf hands the same DN and password to the manager as its bind credentials.
        config.addAdditionalBindCredentials("cn=Directory Manager", "manager-password");
        // Port 0 lets the system choose a free port, which is read back through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, "../stubs/ldap/users.ldif");
        directory.startListening();
    }

    @AfterAll
    static void stopDirectory() {
        directory.shutDown(true);
    }

    private String ldapConf(String userLookup) {
        // Properties are joined with newlines; userLookup adds the filter line, the pattern line
        // or nothing.
        return "ldap.use=true\nldap.url=ldap://127.0.0.1:%d\nldap.root=dc=example,dc=com\nldap.bindDn=cn=Directory Manager\n"
            .formatted(directory.getListenPort()) + "ldap.bindPassword=manager-password\nldap.user.baseDn=ou=people\n" + userLookup;
    }

    private void assertDirectoryUsersSignIn(String userLookup) throws Exception {
        try (Manager manager = new Manager(home, Manager.PLAIN, ldapConf(userLookup))) {
            assertThat(Manager.json(manager.as("alice", "alice-password").getForEntity("/api/config", String.class).getBody()).toString())
                .isEqualTo("{\"userName\":\"alice\",\"ldapAuthentication\":true}");
            // A known name with another user's password is refused.
            assertThat(manager.as("bob", "alice-password").getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
            // Once LDAP is in use, the local admin can no longer sign in.
            assertThat(manager.admin().getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        }
    }

    @Test
    void usersAreFoundByFilter() throws Exception {
        assertDirectoryUsersSignIn("ldap.user.filter=(uid={0})\n");
    }

    @Test
    void usersAreFoundByPattern() throws Exception {
        assertDirectoryUsersSignIn("ldap.user.pattern=uid={0},ou=people\n");
    }

    @Test
    void withNeitherFilterNorPatternTheLocalAdminStays() throws Exception {
        try (Manager manager = new Manager(home, Manager.PLAIN, ldapConf(""))) {
            assertThat(manager.admin().getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(manager.as("alice", "alice-password").getForEntity("/api/servers", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        }
    }
}
