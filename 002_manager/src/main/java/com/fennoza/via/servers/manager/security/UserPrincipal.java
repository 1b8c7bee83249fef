/*
 * Spring Security user details for one username and password pair fixed at construction; every
 * account-state check answers true, so only the password decides sign-in.
 */
package com.fennoza.via.servers.manager.security;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The local admin account: no authorities, always enabled, never expired or locked.
 */
public class UserPrincipal implements UserDetails {

    private final String username;

    private final String password;

    public UserPrincipal(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // With an empty authority list, no role check can pass for this principal.
        return Collections.emptyList();
    }

    @Override
    public String getPassword() {
        // Returned as stored; whether it is encoded depends on the code that builds the principal.
        return password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
