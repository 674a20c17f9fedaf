package com.taldenex.dws.client.model;

import com.taldenex.dws.client.util.JdbcUtil;

/**
 * Layout of copied data
 *
 */
public enum CopyFormat {
    /**
     * Comma separated, quoted values
     */
    CSV(",", "\n"),
    /**
     * Text with control characters as delimiter and end of line
     */
    DELIMITER(JdbcUtil.DELIMITER, JdbcUtil.EOL);

    private final String delimiter;

    private final String eof;

    CopyFormat(String delimiter, String eof) {
        this.delimiter = delimiter;
        this.eof = eof;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public String getEof() {
        return eof;
    }
}
