/*
 * Two values, stored by name in ServerEntity's non-null origin column.
 */
package com.fennoza.via.servers.manager.persistence.entities;

public enum OriginEntity {
    USER,
    DISCOVERY
}
