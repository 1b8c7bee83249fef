/*
 * Resolves Spring Security logins against a single account. Only the exact, case-sensitive
 * username "admin" maps to the user supplied by UserService, and every other name fails with
 * UsernameNotFoundException.
 */
package com.fennoza.via.servers.manager.security;

import com.fennoza.via.servers.manager.services.UserService;

import org.springframework.context.annotation.Lazy;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserDetailsServiceImpl implements UserDetailsService {

    private final UserService userService;

    public UserDetailsServiceImpl(@Lazy UserService userService) {
        this.userService = userService;
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        if (username.equals("admin")) {
            return userService.getAdminUser();
        }
        throw new UsernameNotFoundException("Username was not found: " + username);
    }
}
