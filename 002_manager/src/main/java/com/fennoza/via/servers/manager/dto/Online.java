/*
 * Reachability of a server; PENDING until its first refresh completes.
 */
package com.fennoza.via.servers.manager.dto;

public enum Online {

    ONLINE, OFFLINE, PENDING
}
