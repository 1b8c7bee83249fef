/*
 * Maps lock codes between the DTO and the persistence entity in both directions by copying the
 * selector and value fields; a null input gives null back rather than an exception.
 */
package com.fennoza.via.servers.manager.persistence.mappers;

import com.fennoza.via.servers.manager.dto.LockCode;
import com.fennoza.via.servers.manager.persistence.entities.LockCodeEntity;

public class LockCodeEntityMapper {

    public static LockCode convert(LockCodeEntity lockCodeEntity) {
        if (lockCodeEntity == null) {
            return null;
        }
        return new LockCode(
                lockCodeEntity.getSelector(),
                lockCodeEntity.getValue());
    }

    public static LockCodeEntity convert(LockCode lockCode) {
        if (lockCode == null) {
            return null;
        }
        return new LockCodeEntity(
                lockCode.getSelector(),
                lockCode.getValue());
    }
}
