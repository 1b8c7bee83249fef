/*
 * Collects validation errors for server data as lists rather than exceptions, so callers can
 * report every problem at once. validateUpdate concatenates the IP, port and origin checks, and a
 * null current server marks the call as a creation.
 */
package com.fennoza.via.servers.manager.services.validation;

import com.fennoza.via.servers.manager.dto.Origin;
import com.fennoza.via.servers.manager.dto.Server;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class ServerValidator implements ValidateDTO {

  public static List<ValidationError> validateUpdate(Server newServer, Server currServer) {
    List<ValidationError> errors = new ArrayList<>();
    errors.addAll(validateIp(newServer.getIp()));
    errors.addAll(validatePort(newServer.getPort()));
    errors.addAll(validateOrigin(newServer, currServer));
    return errors;
  }

  /**
   * A null IP is reported as missing; anything else must be a dotted IPv4 address, so an IPv6
   * address or a host name fails as invalid.
   */
  public static List<ValidationError> validateIp(String ip) {
    List<ValidationError> errors = new ArrayList<>();

    if (ip == null) {
      errors.add(new ValidationError("ip", "missing ip"));
    } else if (!InetAddressUtils.isIPv4Address(ip)) {
      errors.add(new ValidationError("ip", "ip is invalid"));
    }

    return errors;
  }

  public static List<ValidationError> validatePort(Integer port) {
    List<ValidationError> errors = new ArrayList<>();

    if (port == null) {
      errors.add(new ValidationError("port", "missing port"));
    }

    return errors;
  }

  public static List<ValidationError> validateOrigin(Server newServer, Server currServer) {
    List<ValidationError> errors = new ArrayList<>();

    if (newServer.getOrigin() == null) {
      errors.add(new ValidationError("origin", "missing origin"));
    }

    // For example, creating with DISCOVERY gives one error, and updating with DISCOVERY gives two
    // because it is both non-USER and DISCOVERY. USER gives none in either case, and a null origin
    // gives only the missing-origin error.
    if (currServer == null && newServer.getOrigin() != null && newServer.getOrigin().equals(Origin.DISCOVERY)) {
      errors.add(new ValidationError("origin", "cannot add server with DISCOVERY origin"));
    } else {
      if (newServer.getOrigin() != null) {
        if (!newServer.getOrigin().equals(Origin.USER)) {
          errors.add(new ValidationError("origin", "cannot manually update origin"));
        }
        if (newServer.getOrigin().equals(Origin.DISCOVERY)) {
          errors.add(new ValidationError("origin", "cannot manually update or delete discovered server"));
        }
      }
    }
    return errors;
  }

}
