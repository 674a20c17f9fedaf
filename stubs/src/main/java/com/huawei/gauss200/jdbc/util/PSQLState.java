// Stand-in for the warehouse driver's PSQLState: hands on to pgjdbc's PSQLState.
package com.huawei.gauss200.jdbc.util;

/**
 * SQLSTATE codes the client checks, each taken from pgjdbc's PSQLState.
 */
public enum PSQLState {
    DATA_ERROR(org.postgresql.util.PSQLState.DATA_ERROR),
    STRING_DATA_RIGHT_TRUNCATION(org.postgresql.util.PSQLState.STRING_DATA_RIGHT_TRUNCATION),
    NUMERIC_VALUE_OUT_OF_RANGE(org.postgresql.util.PSQLState.NUMERIC_VALUE_OUT_OF_RANGE),
    BAD_DATETIME_FORMAT(org.postgresql.util.PSQLState.BAD_DATETIME_FORMAT),
    DATETIME_OVERFLOW(org.postgresql.util.PSQLState.DATETIME_OVERFLOW),
    INVALID_PARAMETER_VALUE(org.postgresql.util.PSQLState.INVALID_PARAMETER_VALUE),
    NOT_NULL_VIOLATION(org.postgresql.util.PSQLState.NOT_NULL_VIOLATION),
    UNIQUE_VIOLATION(org.postgresql.util.PSQLState.UNIQUE_VIOLATION),
    CHECK_VIOLATION(org.postgresql.util.PSQLState.CHECK_VIOLATION),
    INVALID_AUTHORIZATION_SPECIFICATION(org.postgresql.util.PSQLState.INVALID_AUTHORIZATION_SPECIFICATION),
    INVALID_PASSWORD(org.postgresql.util.PSQLState.INVALID_PASSWORD),
    SYNTAX_ERROR(org.postgresql.util.PSQLState.SYNTAX_ERROR),
    NUMERIC_CONSTANT_OUT_OF_RANGE(org.postgresql.util.PSQLState.NUMERIC_CONSTANT_OUT_OF_RANGE),
    DATA_TYPE_MISMATCH(org.postgresql.util.PSQLState.DATA_TYPE_MISMATCH),
    INVALID_NAME(org.postgresql.util.PSQLState.INVALID_NAME),
    DATATYPE_MISMATCH(org.postgresql.util.PSQLState.DATATYPE_MISMATCH),
    CANNOT_COERCE(org.postgresql.util.PSQLState.CANNOT_COERCE),
    UNDEFINED_TABLE(org.postgresql.util.PSQLState.UNDEFINED_TABLE),
    QUERY_CANCELED(org.postgresql.util.PSQLState.QUERY_CANCELED);

    private final String state;

    PSQLState(org.postgresql.util.PSQLState pgState) {
        this.state = pgState.getState();
    }

    /**
     * Returns the five-character SQLSTATE code.
     *
     * @return the code
     */
    public String getState() {
        return state;
    }

    /**
     * Tells whether a SQLSTATE is a connection error, as pgjdbc does.
     *
     * @param state a SQLSTATE code, may be null
     * @return true for a connection error
     */
    public static boolean isConnectionError(String state) {
        return org.postgresql.util.PSQLState.isConnectionError(state);
    }
}
