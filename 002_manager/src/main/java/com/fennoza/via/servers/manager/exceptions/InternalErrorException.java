/*
 * Unchecked exception for internal failures, carrying only a message.
 */
package com.fennoza.via.servers.manager.exceptions;

public class InternalErrorException extends RuntimeException {

    public InternalErrorException(String message) {
        super(message);
    }
}
