/*
 * Exposes list, lookup, refresh, create, update and delete of managed servers, keyed by ip, as a
 * thin layer over the server service. Lookups that find nothing throw ServerNotFoundException,
 * which the exception handler turns into a 404 with the message as body.
 */
package com.fennoza.via.servers.manager.controllers;

import static com.fennoza.via.servers.manager.controllers.ServerEndpoints.SERVER_ENDPOINT;

import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.exceptions.ServerNotFoundException;
import com.fennoza.via.servers.manager.services.ServerService;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(SERVER_ENDPOINT)
public class ServerRESTController {
    private final ServerService serverService;

    public ServerRESTController(ServerService serverService) {
        this.serverService = serverService;
    }

    @GetMapping
    public List<Server> getAllServers() {
        return serverService.getAllServers();
    }

    @GetMapping(path = "/{ip}")
    public ResponseEntity<Server> getServer(@PathVariable String ip) {
        Server server = serverService.getServer(ip).orElseThrow(() -> new ServerNotFoundException(ip));
        return new ResponseEntity<>(server, HttpStatus.OK);
    }

    @GetMapping(path = "/full/{ip}")
    public ResponseEntity<Server> getFullServer(@PathVariable String ip) {
        // Same lookup and 404 rule as getServer, but through the service's getFullServer.
        Server server = serverService.getFullServer(ip).orElseThrow(() -> new ServerNotFoundException(ip));
        return new ResponseEntity<>(server, HttpStatus.OK);
    }

    /**
     * The literal path outranks the /{ip} pattern in Spring's matching, so refresh-servers is
     * never read as an ip.
     */
    @GetMapping(path = "/refresh-servers")
    public List<Server> refreshServers() {
        return serverService.refreshServers();
    }


    /**
     * Accepts only a JSON body and answers 201 with the server as the service saved it.
     */
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.CREATED)
    public Server addServer(@RequestBody Server data) {
        return serverService.saveServer(data);
    }

    @PutMapping({"/{ip}"})
    public Server updateServer(@RequestBody Server data, @PathVariable String ip) {
        // The ip in the path overwrites any ip in the body, so the record updated is the one named
        // in the URL; setIp returns the server, allowing the chained call.
        return serverService.updateServer(data.setIp(ip));
    }

    @DeleteMapping({"/{ip}"})
    public void deleteServer(@PathVariable String ip) {
        serverService.deleteServer(ip);
    }
}
