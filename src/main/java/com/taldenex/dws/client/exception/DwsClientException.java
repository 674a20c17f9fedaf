/*
 * Checked exception that tags client failures with an ExceptionCode and keeps the original cause.
 * The static fromException methods turn arbitrary throwables into this type. SQL exceptions are
 * classified by connection state, then by a wrapped client exception, then by SQL state, then by
 * keywords in the message, falling back to UNKNOWN_ERROR. Other throwables are returned as they
 * are, unwrapped from their cause chain, or coded by their class, and the built message puts the
 * code in brackets before the original text.
 */
package com.taldenex.dws.client.exception;

import com.huawei.gauss200.jdbc.util.PSQLState;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import lombok.Getter;
import lombok.ToString;

/**
 * DWS client exception
 *
 */
@Getter
@ToString
public class DwsClientException extends Exception {

    /**
     * The connection to the server might be lost
     */
    public static final List<String> CONNECTION_ERROR_KEY = Arrays
        .asList("this connection has been closed", "connection refused", "the connection attempt failed", "can not accept connection in pending mode");

    /**
     * The database runs out of the number of connections because of too many client connections
     */
    public static final List<String> TOO_MANY_CONNECTIONS_KEY =
        Arrays.asList("already too many clients", "remaining connection slots are reserved");

    /**
     * The database is in use mode and does not allow data writing
     */
    public static final List<String> READ_ONLY_KEY =
        Arrays.asList("not allowed in readonly mode", "read-only transaction", "read-only", "readonly");

    /**
     * Table lock because of the high concurrency
     */
    public static final List<String> LOCK_ERROR_KEY = Arrays.asList("lockmode", "obtain lock", "deadlock detected", "lock");

    /**
     * Database execution timeout
     */
    public static final List<String> TIME_OUT_KEY = Arrays.asList("canceling statement due to statement timeout", "timeout");

    /**
     * Database execution Cancelling
     */
    public static final List<String> CANCELING = Collections
        .unmodifiableList(Arrays.asList("canceling statement due to", "canceling"));

    /**
     * Database already exists database or schema
     */
    public static final List<String> ALREADY_EXISTS_KEY = Arrays.asList("already exists");

    /**
     * Database is starting
     */
    public static final List<String> STARTING_UP_KEY = Arrays.asList("starting up");

    /**
     * Null when built with the no-argument constructor, and getSqlExceptionCode can copy such a
     * null from a wrapped client exception.
     */
    private final ExceptionCode code;

    /**
     * Set only by the constructor that takes a cause; DwsClientRecordException passes it on when
     * it wraps an exception.
     */
    private Throwable original;

    /**
     * SQL states classified as data value errors
     */
    private static final List<String> DATA_VALUE_ERROR_STATE = Arrays
        .asList(PSQLState.DATA_ERROR.getState(), PSQLState.STRING_DATA_RIGHT_TRUNCATION.getState(),
            PSQLState.NUMERIC_VALUE_OUT_OF_RANGE.getState(),
            PSQLState.BAD_DATETIME_FORMAT.getState(), PSQLState.DATETIME_OVERFLOW.getState(),
            PSQLState.INVALID_PARAMETER_VALUE.getState(), PSQLState.NUMERIC_CONSTANT_OUT_OF_RANGE.getState());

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

    public DwsClientException(ExceptionCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.original = cause;
    }

    /**
     * Classifies first, then builds the message from that code; for example, a statement-timeout
     * message becomes code TIMEOUT with a message starting "[102]" followed by the driver's text.
     */
    public static DwsClientException fromException(SQLException e) {
        ExceptionCode exceptionCode = getSqlExceptionCode(e);
        return new DwsClientException(exceptionCode, getMsg(e, exceptionCode), e);
    }

    private static ExceptionCode getSqlExceptionCode(SQLException e) {
        // A connection state wins over everything else, including the code of a wrapped client
        // exception.
        if (PSQLState.isConnectionError(e.getSQLState())) {
            return ExceptionCode.CONNECTION_ERROR;
        }

        // Only a client exception that is the direct cause is reused here; deeper causes are not
        // inspected on this path.
        if (e.getCause() instanceof DwsClientException) {
            return ((DwsClientException) e.getCause()).getCode();
        }

        // When both the state lookup and the message lookup return null, the exception is
        // unrecognized and gets UNKNOWN_ERROR.
        ExceptionCode exceptionCode = getExceptionCodeByState(e);
        if (exceptionCode != null) {
            return exceptionCode;
        }

        ExceptionCode msgExceptionCode = getExceptionCodeByMsg(e);
        if (msgExceptionCode != null) {
            return msgExceptionCode;
        }
        return ExceptionCode.UNKNOWN_ERROR;
    }

    /**
     * classify the exception by its message
     *
     * @param e the SQL exception
     * @return ExceptionCode, or null if the message matches no known key
     */
    public static ExceptionCode getExceptionCodeByMsg(SQLException e) {
        // The lists are checked in this order and the first matching key wins. For example,
        // "canceling statement due to statement timeout" matches TIME_OUT_KEY before CANCELING is
        // tried, so it yields TIMEOUT. "lock timeout" yields LOCK_ERROR because lock keys are
        // checked before timeout keys.
        if (e.getMessage() != null) {
            // Connection and too-many-connections keys are matched case-sensitively against the
            // raw message; the other lists lower-case the message with Locale.ROOT first.
            for (String key : CONNECTION_ERROR_KEY) {
                if (e.getMessage().contains(key)) {
                    return ExceptionCode.CONNECTION_ERROR;
                }
            }

            for (String key : READ_ONLY_KEY) {
                if (e.getMessage().toLowerCase(Locale.ROOT).contains(key)) {
                    return ExceptionCode.READ_ONLY;
                }
            }

            for (String key : TOO_MANY_CONNECTIONS_KEY) {
                if (e.getMessage().contains(key)) {
                    return ExceptionCode.TOO_MANY_CONNECTIONS;
                }
            }

            // The bare key "lock" matches any message that contains that substring, so this list
            // catches far more than its longer keys.
            for (String key : LOCK_ERROR_KEY) {
                if (e.getMessage().toLowerCase(Locale.ROOT).contains(key)) {
                    return ExceptionCode.LOCK_ERROR;
                }
            }

            for (String key : TIME_OUT_KEY) {
                if (e.getMessage().toLowerCase(Locale.ROOT).contains(key)) {
                    return ExceptionCode.TIMEOUT;
                }
            }

            for (String key: STARTING_UP_KEY) {
                if (e.getMessage().toLowerCase(Locale.ROOT).contains(key)) {
                    return ExceptionCode.STARTING_UP;
                }
            }

            for (String key: ALREADY_EXISTS_KEY) {
                if (e.getMessage().toLowerCase(Locale.ROOT).contains(key)) {
                    return ExceptionCode.ALREADY_EXISTS;
                }
            }

            for (String key: CANCELING) {
                if (e.getMessage().toLowerCase(Locale.ROOT).contains(key)) {
                    return ExceptionCode.CANCELING;
                }
            }
        }
        return null;
    }

    /**
     * Maps exact SQL states to codes; a null or unlisted state returns null, since every equals
     * and contains check then fails.
     */
    public static ExceptionCode getExceptionCodeByState(SQLException e) {
        String state = e.getSQLState();
        if (PSQLState.SYNTAX_ERROR.getState().equals(state)) {
            return ExceptionCode.SYNTAX_ERROR;
        } else if (PSQLState.UNDEFINED_TABLE.getState().equals(state)) {
            return ExceptionCode.TABLE_NOT_FOUND;
        } else if (PSQLState.INVALID_AUTHORIZATION_SPECIFICATION.getState().equals(state) || PSQLState.INVALID_PASSWORD.getState()
            .equals(state)) {
            return ExceptionCode.AUTH_FAIL;
        } else if (PSQLState.NOT_NULL_VIOLATION.getState().equals(state) || PSQLState.UNIQUE_VIOLATION.getState().equals(state) || PSQLState
            .CHECK_VIOLATION.getState().equals(state)) {
            return ExceptionCode.CONSTRAINT_VIOLATION;
        } else if (DATA_VALUE_ERROR_STATE.contains(state)) {
            return ExceptionCode.DATA_VALUE_ERROR;
        } else if (PSQLState.DATA_TYPE_MISMATCH.getState().equals(state) || PSQLState.INVALID_NAME.getState()
            .equals(state) || PSQLState
            .DATATYPE_MISMATCH.getState().equals(state) || PSQLState.CANNOT_COERCE.getState().equals(state)) {
            return ExceptionCode.DATA_TYPE_ERROR;
        } else if (PSQLState.QUERY_CANCELED.getState().equals(state)) {
            // Gives the same CANCELING code that the message check assigns to "canceling" text.
            return ExceptionCode.CANCELING;
        }
        return null;
    }


    /**
     * A SQLException held as Throwable or Exception, such as the one Events.handler passes, lands
     * here and is redirected to the SQL overload by the instanceof check below.
     */
    public static DwsClientException fromException(Throwable exception) {
        if (exception == null) {
            // Null input still yields an exception, coded INTERNAL_ERROR, with no message or
            // cause.
            return new DwsClientException(ExceptionCode.INTERNAL_ERROR);
        }

        if (exception instanceof DwsClientException) {
            // Returned as the same instance, so its code, message and original are kept.
            return (DwsClientException) exception;
        }

        if (exception instanceof SQLException) {
            return fromException((SQLException) exception);
        }

        // Walks the whole cause chain and returns the first client exception found, dropping the
        // outer wrappers.
        Throwable cause = exception.getCause();
        while (cause != null) {
            if (cause instanceof DwsClientException) {
                return (DwsClientException) cause;
            }
            cause = cause.getCause();
        }

        // Only the outer exception's class is checked here; for example, an InterruptedException
        // gives INTERRUPTED and a message of "[206]" followed by its text.
        ExceptionCode exceptionCode = ExceptionCode.UNKNOWN_ERROR;
        if (exception instanceof InterruptedException) {
            exceptionCode = ExceptionCode.INTERRUPTED;
        } else if (exception instanceof TimeoutException) {
            exceptionCode = ExceptionCode.TIMEOUT;
        }

        String msg = getMsg(exception, exceptionCode);
        return new DwsClientException(exceptionCode, msg, exception);
    }

    /**
     * UNKNOWN_ERROR gets the literal prefix "[UNKNOWN:]", and other codes get their number in
     * brackets; a null message is appended as the text "null".
     */
    private static String getMsg(Throwable exception, ExceptionCode exceptionCode) {
        String msg;
        if (exceptionCode == ExceptionCode.UNKNOWN_ERROR) {
            msg = "[UNKNOWN:]" + exception.getMessage();
        } else {
            msg = "[" + exceptionCode.getCode() + "]" + exception.getMessage();
        }
        return msg;
    }

}
