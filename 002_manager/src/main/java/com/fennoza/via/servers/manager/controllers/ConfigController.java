/*
 * Tells the caller whether they signed in through LDAP and under which user name, both read from
 * the authenticated principal of the current request.
 */
package com.fennoza.via.servers.manager.controllers;

import static com.fennoza.via.servers.manager.controllers.ServerEndpoints.CONFIG_ENDPOINT;

import com.fennoza.via.servers.manager.dto.Config;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetails;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(CONFIG_ENDPOINT)
public class ConfigController {
    @GetMapping
    public ResponseEntity<Config> getConfig() {
        Config config = new Config();
        // Every request is authenticated, so a principal is present; an LDAP login yields
        // LdapUserDetails and sets the flag, any other principal clears it.
        UserDetails principal =
            (UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        config.setLdapAuthentication(principal instanceof LdapUserDetails);
        config.setUserName(principal.getUsername());
        return new ResponseEntity<>(config, HttpStatus.OK);
    }
}
