/*
 * Unchecked exception carrying a list of validation errors. A single error is wrapped in a
 * one-element list, and a wrapped cause becomes one error on field "server" with the cause's
 * message.
 */
package com.fennoza.via.servers.manager.exceptions;

import com.fennoza.via.servers.manager.services.validation.ValidationError;

import java.util.List;

public class InvalidServerException extends RuntimeException {

    private final List<ValidationError> errors;

    public InvalidServerException(List<ValidationError> errors) {
        this.errors = errors;
    }

    public InvalidServerException(ValidationError error) {
        this(List.of(error));
    }

    public InvalidServerException(Exception cause) {
        super(cause);
        this.errors = List.of(new ValidationError("server", cause.getMessage()));
    }

    public List<ValidationError> getErrors() {
        return errors;
    }
}
