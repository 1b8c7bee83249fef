/*
 * Unchecked exception for an ip with no known server, naming that ip.
 */
package com.fennoza.via.servers.manager.exceptions;

public class ServerNotFoundException  extends RuntimeException {

    public ServerNotFoundException(String serverIp) {
        super("server not found with ip: " + serverIp);
    }
}
