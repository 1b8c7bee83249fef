/*
 * Carries the signed-in user's name and whether sign-in went through LDAP; it serializes as
 * userName and ldapAuthentication, and setters return this for chaining.
 */
package com.fennoza.via.servers.manager.dto;

public class Config {

    private String userName;

    private boolean ldapAuthentication;

    public String getUserName() {
        return userName;
    }

    public Config setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public boolean getLdapAuthentication() {
        return ldapAuthentication;
    }

    public Config setLdapAuthentication(boolean ldapAuthentication) {
        this.ldapAuthentication = ldapAuthentication;
        return this;
    }
}
