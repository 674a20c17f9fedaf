/*
 * Unchecked exception for invalid configuration; the field initializer fixes its code at
 * INVALID_CONFIG whichever constructor is used.
 */
package com.taldenex.dws.client.exception;

import lombok.Getter;

/**
 * invalid exception
 */
@Getter
public class InvalidException extends RuntimeException {

    private final ExceptionCode code = ExceptionCode.INVALID_CONFIG;

    public InvalidException(Throwable e) {
        super(e);
    }

    public InvalidException(String message) {
        super(message);
    }
}
