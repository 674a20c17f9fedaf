/*
 * An unchecked exception that carries the client's ExceptionCode and puts the code in brackets
 * before the message.
 */
package com.taldenex.dws.connectors.flink.exception;

import com.taldenex.dws.client.exception.ExceptionCode;

/**
 * An unchecked failure inside the Flink source, with the client's error code, e.g. "[205] ...".
 */
public class InternalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ExceptionCode code;

    public InternalException(ExceptionCode code, Throwable cause) {
        // The message is taken from the cause, so a cause without a message gives "[code] null".
        this(code, cause.getMessage(), cause);
    }

    public InternalException(ExceptionCode code, String message, Throwable cause) {
        super(String.format("[%s] %s", code.getCode(), message), cause);
        this.code = code;
    }

    public ExceptionCode getCode() {
        return code;
    }
}
