/*
 * Unchecked exception for binlog failures.
 */
package com.taldenex.dws.client.exception;

/**
 * binlog exception
 * <br/>
 *
 */
public class DwsBinlogException extends RuntimeException {

    private ExceptionCode code;

    /**
     * Leaves code null; only the constructors that take a cause set GET_BINLOG_ERROR.
     */
    public DwsBinlogException(String message) {
        super(message);
    }

    public DwsBinlogException(Throwable e) {
        super(e);
        this.code = ExceptionCode.GET_BINLOG_ERROR;
    }

    public DwsBinlogException(String message, Throwable e) {
        super(message, e);
        this.code = ExceptionCode.GET_BINLOG_ERROR;
    }
}
