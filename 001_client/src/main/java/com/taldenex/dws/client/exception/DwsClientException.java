/*
 * Wraps SQL and other failures in one checked exception that carries an ExceptionCode, so callers
 * can branch on a category instead of on driver messages. fromException(Throwable) is the entry
 * point. It passes existing instances through and sends SQLExceptions to a classifier. The
 * classifier tries a connection-class SQL state first, then a wrapped cause's code, then a state
 * table, then message keywords, and falls back to UNKNOWN_ERROR. getMsg puts the chosen code in
 * front of the original message, and the original throwable is kept both as the cause and in its
 * own field.
 */
package com.taldenex.dws.client.exception;

import com.huawei.gauss200.jdbc.util.PSQLState;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

/**
 * 基础异常
 *
 */
public class DwsClientException extends Exception {
    /**
     * The keyword lists below are scanned by getExceptionCodeByMsg. The connection and
     * too-many-connections keys are matched case-sensitively against the raw message; the others
     * are matched against its lower-cased form, so they must stay lower case.
     */
    public static final List<String> CONNECTION_ERROR_KEY = Arrays.asList("this connection has been closed",
            "connection refused", "the connection attempt failed",
            "can not accept connection in pending mode");
    public static final List<String> TOO_MANY_CONNECTIONS_KEY = Arrays.asList("already too many clients",
            "remaining connection slots are reserved");

    public static final List<String> READ_ONLY_KEY = Arrays.asList("not allowed in readonly mode",
            "read-only transaction", "read-only", "readonly");

    public static final List<String> LOCK_ERROR_KEY = Arrays.asList("lockmode", "obtain lock", "deadlock detected",
            "lock");

    public static final List<String> TIME_OUT_KEY = Arrays.asList("canceling statement due to statement timeout",
            "timeout");

    /**
     * Null only when the no-argument constructor was used.
     */
    private final ExceptionCode code;

    /**
     * Set only by the four-argument constructor, so getOriginal returns null for instances built
     * any other way.
     */
    private Throwable original;

    public DwsClientException(ExceptionCode code) {
        this.code = code;
    }

    public DwsClientException() {
        this.code = null;
    }

    public DwsClientException(ExceptionCode code, String message) {
        super(message);
        this.code = code;
    }

    public DwsClientException(ExceptionCode code, String message, Throwable original) {
        super(message, original);
        this.code = code;
        this.original = original;
    }

    public static DwsClientException fromException(SQLException e) {
        ExceptionCode exceptionCode = getSqlExceptionCode(e);
        return new DwsClientException(exceptionCode, getMsg(e, exceptionCode), e);
    }

    /**
     * The order decides the result: a connection-class SQL state wins over everything, then a
     * DwsClientException cause keeps its own code, then the exact state table, then message
     * keywords. For example, a SYNTAX_ERROR state with the message 'connection refused' yields
     * SYNTAX_ERROR, because states are checked before keywords.
     */
    private static ExceptionCode getSqlExceptionCode(final SQLException e) {
        if (PSQLState.isConnectionError(e.getSQLState())) {
            return ExceptionCode.CONNECTION_ERROR;
        }
        if (e.getCause() instanceof DwsClientException) {
            return ((DwsClientException) e.getCause()).getCode();
        }
        final ExceptionCode exceptionCode = getExceptionCodeByState(e);
        if (exceptionCode != null) {
            return exceptionCode;
        }
        final ExceptionCode connectionError = getExceptionCodeByMsg(e);
        if (connectionError != null) {
            return connectionError;
        }
        return ExceptionCode.UNKNOWN_ERROR;
    }

    /**
     * Returns the first category whose keyword appears in the message, or null when nothing
     * matches or the message is null. Groups are tried in the order connection, read-only, too
     * many connections, lock, timeout, so 'canceling statement due to lock timeout' becomes
     * LOCK_ERROR because 'lock' is found before the timeout group is reached.
     */
    public static ExceptionCode getExceptionCodeByMsg(final SQLException e) {
        if (e.getMessage() != null) {
            for (final String key : CONNECTION_ERROR_KEY) {
                if (e.getMessage().contains(key)) {
                    return ExceptionCode.CONNECTION_ERROR;
                }
            }
            for (final String key : READ_ONLY_KEY) {
                if (e.getMessage().toLowerCase(Locale.ROOT).contains(key)) {
                    return ExceptionCode.READ_ONLY;
                }
            }
            for (final String key : TOO_MANY_CONNECTIONS_KEY) {
                if (e.getMessage().contains(key)) {
                    return ExceptionCode.TOO_MANY_CONNECTIONS;
                }
            }
            for (final String key : LOCK_ERROR_KEY) {
                if (e.getMessage().toLowerCase(Locale.ROOT).contains(key)) {
                    return ExceptionCode.LOCK_ERROR;
                }
            }
            for (final String key : TIME_OUT_KEY) {
                if (e.getMessage().toLowerCase(Locale.ROOT).contains(key)) {
                    return ExceptionCode.TIMEOUT;
                }
            }
        }
        return null;
    }

    /**
     * Maps exact SQL state codes to categories and returns null for an unlisted state, so the
     * caller falls through to message matching.
     */
    public static ExceptionCode getExceptionCodeByState(final SQLException e) {
        final String state = e.getSQLState();
        if (PSQLState.SYNTAX_ERROR.getState().equals(state)) {
            return ExceptionCode.SYNTAX_ERROR;
        } else if (PSQLState.UNDEFINED_TABLE.getState().equals(state)) {
            return ExceptionCode.TABLE_NOT_FOUND;
        } else if (PSQLState.INVALID_AUTHORIZATION_SPECIFICATION.getState().equals(state)
                || PSQLState.INVALID_PASSWORD.getState().equals(state)) {
            return ExceptionCode.AUTH_FAIL;
        } else if (PSQLState.NOT_NULL_VIOLATION.getState().equals(state)
                || PSQLState.UNIQUE_VIOLATION.getState().equals(state)
                || PSQLState.CHECK_VIOLATION.getState().equals(state)) {
            return ExceptionCode.CONSTRAINT_VIOLATION;
        } else if (DATA_VALUE_ERROR_STATE.contains(state)) {
            return ExceptionCode.DATA_VALUE_ERROR;
        } else if (PSQLState.DATA_TYPE_MISMATCH.getState().equals(state)
                || PSQLState.INVALID_NAME.getState().equals(state)
                || PSQLState.DATATYPE_MISMATCH.getState().equals(state)
                || PSQLState.CANNOT_COERCE.getState().equals(state)) {
            return ExceptionCode.DATA_TYPE_ERROR;
        }
        return null;
    }

    /**
     * A null throwable gives INTERNAL_ERROR with no message. An existing DwsClientException is
     * returned as the same instance, and only one level of cause is unwrapped.
     */
    public static DwsClientException fromException(Throwable e) {
        if (e == null) {
            return new DwsClientException(ExceptionCode.INTERNAL_ERROR);
        }
        if (e instanceof DwsClientException) {
            return (DwsClientException) e;
        }
        if (e instanceof SQLException) {
            return fromException((SQLException) e);
        }
        if (e.getCause() != null && e.getCause() instanceof DwsClientException) {
            return (DwsClientException) e.getCause();
        }
        // Non-SQL throwables other than interrupts and timeouts end up as UNKNOWN_ERROR.
        ExceptionCode exceptionCode = ExceptionCode.UNKNOWN_ERROR;
        if (e instanceof InterruptedException) {
            exceptionCode = ExceptionCode.INTERRUPTED;
        } else if (e instanceof TimeoutException) {
            exceptionCode = ExceptionCode.TIMEOUT;
        }
        final String msg = getMsg(e, exceptionCode);
        return new DwsClientException(exceptionCode, msg, e);
    }

    /**
     * Any of these states classifies as DATA_VALUE_ERROR; membership is tested with equals on the
     * state string.
     */
    private static final List<String> DATA_VALUE_ERROR_STATE = Arrays.asList(
            PSQLState.DATA_ERROR.getState(),
            PSQLState.STRING_DATA_RIGHT_TRUNCATION.getState(),
            PSQLState.NUMERIC_VALUE_OUT_OF_RANGE.getState(),
            PSQLState.BAD_DATETIME_FORMAT.getState(),
            PSQLState.DATETIME_OVERFLOW.getState(),
            PSQLState.INVALID_PARAMETER_VALUE.getState(),
            PSQLState.NUMERIC_CONSTANT_OUT_OF_RANGE.getState());

    /**
     * Produces '[UNKNOWN:]' followed by the message for unknown errors, and the code in brackets
     * followed by the message otherwise. A null message is appended as the text 'null'.
     */
    private static String getMsg(Throwable e, ExceptionCode exceptionCode) {
        String msg;
        if (exceptionCode == ExceptionCode.UNKNOWN_ERROR) {
            msg = "[UNKNOWN:]" + e.getMessage();
        } else {
            msg = "[" + exceptionCode.getCode() + "]" + e.getMessage();
        }
        return msg;
    }


    public ExceptionCode getCode() {
        return this.code;
    }

    public Throwable getOriginal() {
        return this.original;
    }

    /**
     * Shows the code and the original throwable but not the message.
     */
    public String toString() {
        return "DwsClientException(code=" + getCode() + ", original=" + getOriginal() + ")";
    }
}
