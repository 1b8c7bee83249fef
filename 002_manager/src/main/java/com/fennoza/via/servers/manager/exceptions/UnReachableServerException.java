/*
 * Unchecked exception for a server that could not be contacted. CacheServerDAO catches it to mark
 * servers offline.
 */
package com.fennoza.via.servers.manager.exceptions;

public class UnReachableServerException extends RuntimeException {

    public UnReachableServerException(String serverIp) {
        super("server not reachable with ip: " + serverIp);
    }
}
