// Stand-in for the warehouse driver's PGobject: pgjdbc's PGobject.
package com.huawei.gauss200.jdbc.util;

/**
 * A value of a type the driver has no class for, as pgjdbc's PGobject.
 */
public class PGobject extends org.postgresql.util.PGobject {
    private static final long serialVersionUID = 1L;
}
