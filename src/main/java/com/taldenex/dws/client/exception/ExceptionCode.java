package com.taldenex.dws.client.exception;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Error codes, which are used to control client errors
 */
@Getter
@RequiredArgsConstructor
public enum ExceptionCode {

    /**
     * Code ranges: 1 is config, 1xx common, 2xx business, data and DCN errors, and 500 unknown.
     */
    INVALID_CONFIG(1),
    // common error
    CONNECTION_ERROR(100), READ_ONLY(101), TIMEOUT(102), TOO_MANY_CONNECTIONS(103), LOCK_ERROR(
        104), STARTING_UP(105),
    // business error
    AUTH_FAIL(201), ALREADY_CLOSE(202), PERMISSION_DENY(203), SYNTAX_ERROR(204), INTERNAL_ERROR(
        205), INTERRUPTED(206), TABLE_NOT_FOUND(207),
    // data error
    CONSTRAINT_VIOLATION(208), DATA_TYPE_ERROR(209), DATA_VALUE_ERROR(210),
    // DCN error
    SLOT_NOT_FOUND(211), BINLOG_READER_NOT_STARTED(212), BINLOG_COLUMN_NOT_FOUND(213), GET_BINLOG_ERROR(
        214),
    ALREADY_EXISTS(215),
    // The original connection has changed
    NODE_HAS_CHANGED(216), NO_SUPPORT(217), VERSION_MISMATCH(219), CANCELING(218), UNKNOWN_ERROR(500);

    /**
     * Shown in the message prefix built by DwsClientException, e.g. "[102]" for TIMEOUT.
     */
    private final int code;

}
