// Stand-in for the warehouse driver's ServerVersion: hands on to pgjdbc's constants.
package com.huawei.gauss200.jdbc.core;

import org.postgresql.core.Version;

/**
 * Server versions the client compares against.
 */
public final class ServerVersion {
    /** Version 9.2. */
    public static final Version v9_2 = org.postgresql.core.ServerVersion.v9_2;

    private ServerVersion() {
    }
}
