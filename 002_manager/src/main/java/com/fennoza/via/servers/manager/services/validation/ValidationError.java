/*
 * Immutable pair naming the field that failed and a readable message; the validator tests compare
 * only the messages.
 */
package com.fennoza.via.servers.manager.services.validation;

public class ValidationError {

  private final String field;

  private final String message;

  public ValidationError(String field, String message) {
    this.field = field;
    this.message = message;
  }

  public String getField() {
    return field;
  }

  public String getMessage() {
    return message;
  }
}
