/*
 * Converts servers between the DTO and the persistence entity in both directions. It copies the
 * address, port, host name, online flag, origin and secured-API flag, and substitutes NO_STATUS
 * when the license status is null. A null input maps to null.
 */
package com.fennoza.via.servers.manager.persistence.mappers;

import com.fennoza.via.servers.manager.dto.LicenseStatus;
import com.fennoza.via.servers.manager.dto.Origin;
import com.fennoza.via.servers.manager.dto.Server;
import com.fennoza.via.servers.manager.persistence.entities.OriginEntity;
import com.fennoza.via.servers.manager.persistence.entities.ServerEntity;

public class ServerEntityMapper {

    public static Server convert(ServerEntity serverEntity) {
        if (serverEntity == null) {
            return null;
        }
        return new Server(
                serverEntity.getIp(),
                serverEntity.getPort(),
                serverEntity.getHostName(),
                serverEntity.getOnline(),
                Origin.valueOf(serverEntity.getOrigin().toString()),
                serverEntity.getLicensesStatus() != null ? serverEntity.getLicensesStatus() : LicenseStatus.NO_STATUS, serverEntity.getUseSecuredAPI());
    }

    public static ServerEntity convert(Server server) {
        if (server == null) {
            return null;
        }
        return new ServerEntity(
                server.getIp(),
                server.getPort(),
                server.getHostName(),
                server.getOnline(),
                OriginEntity.valueOf(server.getOrigin().toString()),
                server.getLicensesStatus() != null ? server.getLicensesStatus() : LicenseStatus.NO_STATUS, server.getUseSecuredAPI());
    }
}
