/*
 * Holds a byte count made only through its factories: ofGB(2) calls ofMB(2048), which stores 2048
 * * 1024 * 1024 = 2147483648 bytes.
 */
package com.taldenex.dws.client.model;

import java.io.Serializable;

/**
 * An amount of memory
 *
 */
public class Memory implements Serializable {
    private final long bytes;

    private Memory(long bytes) {
        this.bytes = bytes;
    }

    public static Memory ofMB(long mb) {
        return new Memory(mb * 1024 * 1024);
    }

    public static Memory ofGB(long gb) {
        return ofMB(gb * 1024);
    }
}
