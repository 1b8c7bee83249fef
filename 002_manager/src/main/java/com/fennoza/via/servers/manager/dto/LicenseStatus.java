/*
 * License states of a server or feature, with NO_STATUS meaning unknown.
 */
package com.fennoza.via.servers.manager.dto;

public enum LicenseStatus {
    UP_TO_DATE, EXPIRE_SOON, EXPIRED, NO_LICENSES, NO_STATUS
}
