/*
 * Maps the manager's exceptions to HTTP statuses and response bodies for the REST controllers.
 * Validation failures and invalid servers give 400, internal errors give 500, and missing or
 * unreachable servers give 404. Every handler except the invalid-server one returns a single
 * message string.
 */
package com.fennoza.via.servers.manager.controllers.exceptions;

import com.fennoza.via.servers.manager.exceptions.InternalErrorException;
import com.fennoza.via.servers.manager.exceptions.InvalidServerException;
import com.fennoza.via.servers.manager.exceptions.ServerNotFoundException;
import com.fennoza.via.servers.manager.exceptions.UnReachableServerException;
import com.fennoza.via.servers.manager.services.validation.ValidationError;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ServersExceptionHandler {
    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public String handleMethodArgumentNotValidException(MethodArgumentNotValidException e) {
        // Only the first field error's default message is sent, so a request with several invalid
        // fields reports one at a time.
        FieldError firstError = e.getBindingResult().getFieldErrors().get(0);
        return firstError.getDefaultMessage();
    }

    @ExceptionHandler(InternalErrorException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ResponseBody
    public String handleInternalErrorException(InternalErrorException e) {
        return e.getMessage();
    }

    @ExceptionHandler(InvalidServerException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public List<ValidationError> handleInvalidServerException(InvalidServerException e) {
        // Returns the whole list of validation errors, serialized as the response body.
        return e.getErrors();
    }

    /**
     * A missing and an unreachable server both answer 404, so clients can tell them apart only by
     * the message.
     */
    @ExceptionHandler({ServerNotFoundException.class, UnReachableServerException.class})
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public String handleServerNotFoundException(RuntimeException e) {
        return e.getMessage();
    }
}
