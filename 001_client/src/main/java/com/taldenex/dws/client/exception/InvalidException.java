/*
 * Unchecked exception for bad settings; both constructors fix its code to INVALID_CONFIG.
 */
package com.taldenex.dws.client.exception;

public class InvalidException extends RuntimeException {
    private final ExceptionCode code;

    public InvalidException(Throwable e) {
        super(e);
        this.code = ExceptionCode.INVALID_CONFIG;
    }

    public InvalidException(String msg) {
        super(msg);
        this.code = ExceptionCode.INVALID_CONFIG;
    }

    public ExceptionCode getCode() {
        return code;
    }
}
