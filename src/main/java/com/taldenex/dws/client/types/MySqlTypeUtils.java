/*
 * Normalizes a MySQL column type string and maps it to a warehouse column type, held as SQL text
 * in DataType. toDataType lowercases the input and strips modifiers, then splits the base name
 * from its parenthesized arguments and picks the target type by the base name. Only numeric, char,
 * varchar and bit keep their arguments.
 */
package com.taldenex.dws.client.types;

import java.util.Locale;

/**
 * Maps a MySQL column type to the warehouse's.
 */
public class MySqlTypeUtils {
    /**
     * E.g. "int(11) unsigned" gives integer, "varchar(64)" varchar(64), "datetime" timestamp.
     */
    public static DataType toDataType(String mysqlType) {
        // Each modifier is removed only when a space comes before it. Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        String type = mysqlType.trim().toLowerCase(Locale.ROOT).replace(" unsigned", "").replace(" zerofill", "");
        int paren = type.indexOf('(');
        String base = paren < 0 ? type : type.substring(0, paren);
        // args keeps its parentheses. For example, "decimal(10,2)" gives base "decimal" and args
        // "(10,2)", which becomes "numeric(10,2)".
        String args = paren < 0 ? "" : type.substring(paren);
        switch (base) {
            case "tinyint":
            case "smallint":
                return new DataType("smallint");
            case "mediumint":
            case "int":
            case "integer":
            case "year":
                return new DataType("integer");
            case "bigint":
                return new DataType("bigint");
            case "float":
                return new DataType("real");
            case "double":
            case "real":
                return new DataType("double precision");
            case "decimal":
            case "numeric":
                return new DataType("numeric" + args);
            case "char":
            case "varchar":
            case "bit":
                return new DataType(base + args);
            case "bool":
            case "boolean":
                return new DataType("boolean");
            case "date":
            case "time":
            case "json":
                return new DataType(base);
            case "datetime":
            case "timestamp":
                return new DataType("timestamp");
            case "binary":
            case "varbinary":
            case "tinyblob":
            case "blob":
            case "mediumblob":
            case "longblob":
                return new DataType("bytea");
            default:
                // Any base not listed above, such as "enum" or "text", is mapped to text.
                return new DataType("text");
        }
    }

    /**
     * A warehouse column type.
     */
    public static class DataType {
        private final String sql;

        DataType(String sql) {
            this.sql = sql;
        }

        public String asSQL() {
            return sql;
        }
    }
}
