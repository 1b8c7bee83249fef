/*
 * Declares a static validate hook whose body does nothing.
 */
package com.fennoza.via.servers.manager.services.validation;

public interface ValidateDTO {

  static void validate(Object data, Object curr) {
    // no-op
  }

}
