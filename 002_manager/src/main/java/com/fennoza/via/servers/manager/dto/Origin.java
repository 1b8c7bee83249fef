/*
 * Whether a server was entered by a user or found by discovery.
 */
package com.fennoza.via.servers.manager.dto;

public enum Origin {

    USER, DISCOVERY
}
