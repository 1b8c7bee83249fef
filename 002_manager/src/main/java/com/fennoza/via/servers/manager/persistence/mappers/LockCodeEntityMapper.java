package com.fennoza.via.servers.manager.persistence.mappers;

import com.fennoza.via.servers.manager.dto.LockCode;
import com.fennoza.via.servers.manager.persistence.entities.LockCodeEntity;

/**
 * Copies selector and value one-to-one in both directions; a null input maps to null rather than
 * throwing.
 */
public class LockCodeEntityMapper {

    public static LockCode convert(LockCodeEntity serverEntity) {
        if (serverEntity == null) {
            return null;
        }
        return new LockCode(
                serverEntity.getSelector(),
                serverEntity.getValue());
    }

    public static LockCodeEntity convert(LockCode server) {
        if (server == null) {
            return null;
        }
        return new LockCodeEntity(
                server.getSelector(),
                server.getValue());
    }
}
