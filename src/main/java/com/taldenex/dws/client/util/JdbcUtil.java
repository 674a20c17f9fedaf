/*
 * Builds and runs the SQL the client sends over JDBC. It reads table, type, node and distribution
 * metadata from the pg_catalog and pgxc catalogs, builds INSERT, upsert, MERGE, UPDATE, DELETE,
 * SELECT, COPY and temporary-table statements, turns records into COPY text, and runs batches and
 * COPY streams. getTableSchema joins the metadata readers into one TableSchema: keys, columns,
 * server encoding, converters, two compatibility flags and distribution info. Many builders and
 * runners read the per-thread ActionContext and TableConfig through LocalUtil, so that context
 * must be set on the calling thread first. The WRITE_NOT_WRITE setting turns binding, batch
 * execution and COPY into no-ops, while SQL is still built.
 */
package com.taldenex.dws.client.util;

import static com.taldenex.dws.client.config.DwsClientConfigs.IGNORE_TABLE_NOT_EXIST;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_COPY_DELIMITER;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_COPY_EOF;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_COPY_FORMAT;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_COPY_FORMAT_CSV_ESCAPE_QUOTA;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_NOT_WRITE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_PREPARED_STATEMENT_TYPE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_TABLE_CREATE_TEMP_MODE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_TABLE_FIELD_CASE_SENSITIVE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_TABLE_TEMP_DISTRIBUTE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_TABLE_TEMP_INCLUDING;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_TABLE_TEMP_TYPE;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_TABLE_TEMP_WITH;
import static com.taldenex.dws.client.config.DwsClientConfigs.WRITE_TABLE_UNIQUE_KEY;

import com.huawei.gauss200.jdbc.copy.CopyManager;
import com.huawei.gauss200.jdbc.core.BaseConnection;
import com.huawei.gauss200.jdbc.core.ServerVersion;
import com.huawei.gauss200.jdbc.jdbc.PgConnection;
import com.huawei.gauss200.jdbc.util.PGobject;
import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.DwsVersion;
import com.taldenex.dws.client.TableConfig;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.exception.InvalidException;
import com.taldenex.dws.client.model.ActionContext;
import com.taldenex.dws.client.model.Column;
import com.taldenex.dws.client.model.ConflictStrategy;
import com.taldenex.dws.client.model.CopyFormat;
import com.taldenex.dws.client.model.DataNode;
import com.taldenex.dws.client.model.Record;
import com.taldenex.dws.client.model.TableDistributionInfo;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.model.TempType;
import com.taldenex.dws.client.model.TypeColumn;
import com.taldenex.dws.client.model.TypeDefinition;
import com.taldenex.dws.client.op.Get;
import com.taldenex.dws.client.op.Scan;
import com.taldenex.dws.client.type.conver.IConvert;
import com.taldenex.dws.client.type.conver.jdbc.BigIntType;
import com.taldenex.dws.client.type.conver.jdbc.BitType;
import com.taldenex.dws.client.type.conver.jdbc.BoolType;
import com.taldenex.dws.client.type.conver.jdbc.ByteaType;
import com.taldenex.dws.client.type.conver.jdbc.DateType;
import com.taldenex.dws.client.type.conver.jdbc.DecimalType;
import com.taldenex.dws.client.type.conver.jdbc.OtherType;
import com.taldenex.dws.client.type.conver.jdbc.StringType;
import com.taldenex.dws.client.type.conver.jdbc.TimeType;
import com.taldenex.dws.client.type.conver.jdbc.TimestampType;
import com.taldenex.dws.client.types.MySqlTypeUtils;
import com.taldenex.dws.client.worker.ConnectionProvider;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PrimitiveIterator;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * JDBC工具类
 */
@Slf4j
public class JdbcUtil {

    /**
     * Lists the live columns of one relation, with the schema name and then the relation name as
     * parameters, for relation kinds r, p, v, f and m only. attnum is renumbered by ROW_NUMBER
     * after dropped columns are filtered out, so positions have no gaps: attnums 1, 2 and 4, with
     * 3 dropped, come back as 1, 2 and 3. attnotnull is also true when the column's domain type is
     * NOT NULL. adsrc holds the default expression text.
     */
    public static final String GET_COLS_SQL = "SELECT\n"
            + "  * \n"
            + "FROM\n"
            + "  (\n"
            + "    SELECT\n"
            + "      n.nspname,\n"
            + "      C.relname,\n"
            + "      A.attname,\n"
            + "      A.atttypid,\n"
            + "      A.attnotnull \n"
            + "      OR ( T.typtype = 'd' AND T.typnotnull ) AS attnotnull,\n"
            + "      A.atttypmod,\n"
            + "      A.attlen,\n"
            + "      A.attcollation,\n"
            + "      ROW_NUMBER( ) OVER ( PARTITION BY A.attrelid ORDER BY A.attnum ) AS attnum,\n"
            + "      NULL AS attidentity,\n"
            + "      pg_catalog.pg_get_expr ( def.adbin, def.adrelid ) AS adsrc,\n"
            + "      dsc.description,\n"
            + "      T.typbasetype,\n"
            + "      T.typtype \n"
            + "    FROM\n"
            + "      pg_catalog.pg_namespace n\n"
            + "      JOIN pg_catalog.pg_class C ON ( C.relnamespace = n.OID )\n"
            + "      JOIN pg_catalog.pg_attribute A ON ( A.attrelid = C.OID )\n"
            + "      JOIN pg_catalog.pg_type T ON ( A.atttypid = T.OID )\n"
            + "      LEFT JOIN pg_catalog.pg_attrdef def ON ( A.attrelid = def.adrelid AND A.attnum = def.adnum )\n"
            + "      LEFT JOIN pg_catalog.pg_description dsc ON ( C.OID = dsc.objoid AND A.attnum = dsc.objsubid )\n"
            + "      LEFT JOIN pg_catalog.pg_class dc ON ( dc.OID = dsc.classoid AND dc.relname = 'pg_class' )\n"
            + "      LEFT JOIN pg_catalog.pg_namespace dn ON ( dc.relnamespace = dn.OID AND dn.nspname = 'pg_catalog' ) \n"
            + "    WHERE\n"
            + "      C.relkind IN ( 'r', 'p', 'v', 'f', 'm' ) \n"
            + "      AND A.attnum > 0 \n"
            + "      AND NOT A.attisdropped \n"
            + "      AND n.nspname = ? \n"
            + "      AND C.relname = ? \n"
            + "  ) C \n"
            + "ORDER BY\n"
            + "  nspname,\n"
            + "  C.relname,\n"
            + "  attnum;";

    /**
     * Returns a row only when pg_database has a datcompatbehavior column; getTdRtrim reads an
     * empty result as the setting not existing on this server.
     */
    public static final String GET_DATCOMPATBEHAVIOR_COL = "SELECT A\n"
            + "  .attname \n"
            + "FROM\n"
            + "  pg_catalog.pg_attribute A,\n"
            + "  pg_catalog.pg_class C,\n"
            + "  pg_catalog.pg_namespace n \n"
            + "WHERE\n"
            + "  A.attrelid = C.OID \n"
            + "  AND C.relnamespace = n.OID \n"
            + "  AND n.nspname = 'pg_catalog' \n"
            + "  AND C.relname = 'pg_database' \n"
            + "  AND A.attname = 'datcompatbehavior'";

    public static final char EOL_CHAR = (char) 31;

    public static final String EOL = String.valueOf(EOL_CHAR);

    public static final char DELIMITER_CHAR = (char) 30;

    public static final String DELIMITER = String.valueOf(DELIMITER_CHAR);

    /**
     * 获取表信息
     *
     * @param conn      数据库连接
     * @param tableName 表名
     * @return 表信息
     * @throws DwsClientException 获取表信息异常
     */
    public static TableSchema getTableSchema(Connection conn, TableName tableName) throws DwsClientException, SQLException {
        // No table config is passed. Keys then come only from catalog metadata, case sensitivity
        // is off, every converter is an identity function, and a missing table always throws
        // TABLE_NOT_FOUND.
        return getTableSchema(conn, tableName, null);
    }

    /**
     * 获取表信息
     *
     * @param connection  数据库连接
     * @param tableName   表名
     * @param tableConfig 表配置
     * @return 表信息
     * @throws DwsClientException 获取表信息异常
     */
    public static TableSchema getTableSchema(Connection connection, TableName tableName, TableConfig tableConfig) throws DwsClientException, SQLException {
        // The connection must be a PgConnection. Its driver type info maps type OIDs to SQL types,
        // names, precision and scale.
        PgConnection conn = (PgConnection) connection;
        List<String> uniqueKeys = null;
        boolean caseSensitive;
        // Without a config, case sensitivity is off and no unique-key override applies.
        if (tableConfig != null) {
            uniqueKeys = tableConfig.get(WRITE_TABLE_UNIQUE_KEY);
            caseSensitive = tableConfig.get(WRITE_TABLE_FIELD_CASE_SENSITIVE);
        } else {
            caseSensitive = false;
        }
        Set<String> primaryKeys = new HashSet<>();
        // Configured unique keys replace the catalog keys completely, and no metadata lookup is
        // made. Each name goes through the same case rule that is later applied to column names,
        // so the two sets compare alike.
        if (uniqueKeys != null) {
            uniqueKeys.forEach(s -> primaryKeys.add(IdentifierUtil.toLowerIfNoSensitive(s, caseSensitive)));
        } else {
            // Column 4 of the JDBC primary-key result is COLUMN_NAME.
            try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, tableName.getSchemaName(), tableName.getTableName())) {
                while (rs.next()) {
                    primaryKeys.add(IdentifierUtil.toLowerIfNoSensitive(rs.getString(4), caseSensitive));
                }
            } catch (Exception e) {
                throw DwsClientException.fromException(e);
            }
            // Without a primary key, the columns of one unique index stand in. JDBC orders
            // getIndexInfo rows by type, index name and ordinal position, so the loop keeps the
            // rows of the first index name and stops at the next one. Column 6 is INDEX_NAME and
            // column 9 is COLUMN_NAME. For unique indexes u1(a, b) and u2(c), the keys become a
            // and b. With no unique index the set stays empty.
            if (primaryKeys.isEmpty()) {
                try (ResultSet resultSet = conn.getMetaData().getIndexInfo(null,
                    tableName.getSchemaName(),
                    tableName.getTableName(),
                    true,
                    false)) {
                    String indexName = null;
                    while (resultSet.next()) {
                        if (indexName == null) {
                            indexName = resultSet.getString(6);
                        }
                        if (!indexName.equals(resultSet.getString(6))) {
                            break;
                        }
                        primaryKeys.add(IdentifierUtil.toLowerIfNoSensitive(resultSet.getString(9), caseSensitive));
                    }
                } catch (Exception e) {
                    throw DwsClientException.fromException(e);
                }
            }
        }
        TraceUtils.step("get_primary_keys", tableName.concatName());
        final List<Column> columnList = new ArrayList<>();
        String charset = null;
        ResultSet rs = null;
        // Schema and relation names are bound as given, so they must match the case stored in the
        // catalog.
        try (PreparedStatement preparedStatement = conn.prepareStatement(GET_COLS_SQL)) {
            preparedStatement.setString(1, tableName.getSchemaName());
            preparedStatement.setString(2, tableName.getTableName());
            rs = preparedStatement.executeQuery();
            getColumnList(rs, conn, primaryKeys, caseSensitive, columnList);
            // server_encoding is read on the same connection; if no row comes back, charset stays
            // null.
            try (Statement statement = conn.createStatement();
                 ResultSet resultSet = statement.executeQuery("SHOW server_encoding;");) {
                if (resultSet.next()) {
                    charset = resultSet.getString(1);
                }
            }
        } catch (Exception e) {
            throw DwsClientException.fromException(e);
        } finally {
            // rs is declared outside the try-with-resources, so it is closed here even when
            // getColumnList throws.
            if (rs != null) {
                rs.close();
            }
        }
        TraceUtils.step("get_columns", tableName.concatName());
        // An empty column list means no such relation. With IGNORE_TABLE_NOT_EXIST set, the caller
        // gets null instead of an exception and must handle that null.
        if (columnList.isEmpty()) {
            if (tableConfig != null && tableConfig.get(IGNORE_TABLE_NOT_EXIST)) {
                return null;
            }
            throw new DwsClientException(ExceptionCode.TABLE_NOT_FOUND,
                String.format("table name %s does not exist",
                    tableName.getFullName()));
        }
        // There is one converter per column, in columnList order, so a column's position in the
        // list also finds its converter.
        List<IConvert<Object, Object>> columnConverts = new ArrayList<>(columnList.size());
        for (Column column : columnList) {
            columnConverts.add(JdbcUtil.getTypeConvert(column, tableConfig));
        }
        // Both flags are required. A null, from a missing server row, fails the assertion with
        // InvalidException.
        Boolean strHashCompat = getStrHashCompat(conn);
        AssertUtil.nonNull(strHashCompat, new InvalidException("strHashCompat is null!"));
        Boolean tdRtrim = getTdRtrim(conn);
        AssertUtil.nonNull(tdRtrim, new InvalidException("tdRtrim is null!"));
        // getTableDistributionInfo runs more queries on the same connection, the data-node list
        // among them.
        return new TableSchema(tableName, columnList, caseSensitive).setTableDistributionInfo(
                getTableDistributionInfo(conn, tableName))
            .setColumnConverts(columnConverts)
            .setCharset(dwsCharset2JavaCharset(charset)).setStrHashCompat(strHashCompat).setTdRtrim(tdRtrim);
    }

    /**
     * Adds one Column per result row, in the query's attnum order. Type, name, precision and scale
     * come from the driver type info for the column's type OID and atttypmod.
     */
    private static void getColumnList(ResultSet rs,
                                      PgConnection conn,
                                      Set<String> primaryKeys,
                                      boolean caseSensitive,
                                      List<Column> columnList) throws SQLException {
        while (rs.next()) {
            Column column = new Column();
            // attnum is the gap-free ROW_NUMBER from GET_COLS_SQL, so index 0 is the first live
            // column.
            column.setIndex(rs.getInt("attnum") - 1);
            column.setName(rs.getString("attname"));
            String typtype = rs.getString("typtype");
            int typeOid = (int) rs.getLong("atttypid");
            int sqlType;
            // Composite types (typtype c) become STRUCT and domains (d) become DISTINCT before the
            // driver is asked, so a domain over int4 is DISTINCT, not INTEGER.
            if ("c".equals(typtype)) {
                sqlType = Types.STRUCT;
            } else {
                if ("d".equals(typtype)) {
                    sqlType = Types.DISTINCT;
                } else {
                    sqlType = conn.getTypeInfo().getSQLType(typeOid);
                }
            }
            column.setType(sqlType);
            String pgType = conn.getTypeInfo().getPGType(typeOid);
            String defval = rs.getString("adsrc");
            // A default that calls nextval( marks a sequence-backed column, and its type name is
            // rewritten. int4 becomes serial and int8 becomes bigserial. int2 becomes smallserial
            // only on server version 9.2 or later. Other types keep their names.
            if (defval != null && defval.contains("nextval(")) {
                if ("int4".equals(pgType)) {
                    pgType = "serial";
                } else if ("int8".equals(pgType)) {
                    pgType = "bigserial";
                } else if ("int2".equals(pgType) && conn.haveMinimumServerVersion(ServerVersion.v9_2)) {
                    pgType = "smallserial";
                }
            }
            column.setTypeName(pgType);
            int typeMod = rs.getInt("atttypmod");
            int columnSize = conn.getTypeInfo().getPrecision(typeOid, typeMod);
            // A precision of 0 on a type other than NUMERIC falls back to the display size;
            // NUMERIC keeps the 0.
            if (sqlType != Types.NUMERIC && columnSize == 0) {
                columnSize = conn.getTypeInfo().getDisplaySize(typeOid, typeMod);
            }
            column.setPrecision(columnSize);
            int decimalDigits = conn.getTypeInfo().getScale(typeOid, typeMod);
            column.setScale(decimalDigits);
            column.setAllowNull(!rs.getBoolean("attnotnull"));
            column.setComment(rs.getString("description"));
            column.setAttCollation(rs.getInt("attcollation"));
            // Membership uses the same case rule that was applied to the key names, so a key and
            // its column match under either setting.
            column.setPrimaryKey(primaryKeys.contains(IdentifierUtil.toLowerIfNoSensitive(column.getName(),
                caseSensitive)));
            columnList.add(column);
        }
    }

    /**
     * Returns true only when pg_database has datcompatbehavior and the current database's value
     * equals td_rtrim. It returns false when the column does not exist or the value differs. If
     * the column exists but no row matches the current database, the result stays null and
     * getTableSchema's assertion fails.
     */
    private static Boolean getTdRtrim(PgConnection conn) throws DwsClientException {
        Boolean tdRtrim = null;
        try (Statement statement = conn.createStatement();
             ResultSet resultSet = statement.executeQuery(JdbcUtil.GET_DATCOMPATBEHAVIOR_COL)) {
            // The catalog check runs first, so the datcompatbehavior query is never sent to a
            // server that lacks the column.
            if (!resultSet.next()) {
                tdRtrim = false;
            }
        } catch (Exception e) {
            throw DwsClientException.fromException(e);
        }
        if (tdRtrim == null) {
            try (Statement statement = conn.createStatement();
                 ResultSet resultSet = statement.executeQuery("select datcompatbehavior from pg_database where datname= current_database();");) {
                if (resultSet.next()) {
                    tdRtrim = "td_rtrim".equals(resultSet.getString(1));
                }
            } catch (Exception e) {
                throw DwsClientException.fromException(e);
            }
        }
        return tdRtrim;
    }

    /**
     * Reads string_hash_compatible with ResultSet.getBoolean. No row leaves null, which
     * getTableSchema rejects. Any SQL error is wrapped in DwsClientException.
     */
    private static Boolean getStrHashCompat(PgConnection conn) throws DwsClientException {
        Boolean strHashCompat = null;
        try {
            try (Statement statement = conn.createStatement();
                 ResultSet resultSet = statement.executeQuery("show string_hash_compatible;")) {
                if (resultSet.next()) {
                    strHashCompat = resultSet.getBoolean(1);
                }
            }
            return strHashCompat;
        } catch (Exception e) {
            throw DwsClientException.fromException(e);
        }
    }

    /**
     * 将DWS的charset转成java的charset
     *
     * @param dbCharset 数据库字符集
     * @return java字符集
     */
    public static Charset dwsCharset2JavaCharset(String dbCharset) {
        // Tries the database name directly as a Java charset name. SQL_ASCII, in any case, maps to
        // UTF-8. Any other unknown name is logged and gives null, so the TableSchema then has no
        // charset.
        try {
            return Charset.forName(dbCharset);
        } catch (Exception e) {
            if (dbCharset.toUpperCase(Locale.ROOT).equals("SQL_ASCII")) {
                return StandardCharsets.UTF_8;
            }
            log.info("current database charset is {} not find java charset.", dbCharset);
        }
        return null;
    }

    /**
     * 获取UPSERT 语句
     *
     * @param tableName        表名
     * @param insertFieldNames 插入字段
     * @param updateFieldNames 更新字段
     * @param uniqueKeyFields  唯一键
     * @param strategy         冲突策略
     * @return UPSERT 语句
     */
    public static String getUpsertStatement(String tableName,
                                            List<String> insertFieldNames,
                                            List<String> updateFieldNames,
                                            List<String> uniqueKeyFields,
                                            ConflictStrategy strategy) {
        // With no unique key there is nothing to conflict on, so a plain INSERT is returned and
        // strategy has no effect.
        if (uniqueKeyFields.isEmpty()) {
            return getInsertIntoStatement(tableName, insertFieldNames);
        }
        // Conflict target columns keep the order of uniqueKeyFields.
        String uniqueColumns = uniqueKeyFields.stream()
            .map(IdentifierUtil::quoteIdentifier)
            .collect(Collectors.joining(", "));
        String conflictSql = " DO NOTHING";
        // Unique key columns are left out of SET unless the thread's table config says update all.
        // With INSERT_OR_IGNORE, or with no update field left, DO NOTHING is kept.
        List<String> updateColumns = updateFieldNames.stream().filter(c -> LocalUtil.getTableConfig().isUpdateAll() || !uniqueKeyFields.contains(c))
            .collect(Collectors.toList());
        // Example: update fields id, name and v, unique key id and isUpdateAll off give DO UPDATE
        // SET name=EXCLUDED.name, v=EXCLUDED.v, with the names quoted. If only id were listed,
        // nothing would remain and DO NOTHING would stay.
        boolean update = strategy != ConflictStrategy.INSERT_OR_IGNORE && !updateColumns.isEmpty();
        if (update) {
            String updateClause = updateColumns.stream()
                .map(f -> IdentifierUtil.quoteIdentifier(f) + "=EXCLUDED." + IdentifierUtil.quoteIdentifier(f))
                .collect(Collectors.joining(", "));
            conflictSql = String.format(" DO UPDATE SET %s ", updateClause);
        }
        // From here the thread's ActionContext must be set: its table config gives the compare
        // fields and its schema gives the column order.
        ActionContext context = LocalUtil.getContext();
        TableConfig tableConfig = context.getTableConfig();
        Set<String> compareField = tableConfig.getCompareField();
        String whereSql = "";
        // With compare fields, a conflicting row is updated only where each compared column of the
        // existing row is smaller than the incoming one. For example, a stored version 5 is
        // replaced by 6 but not by 4. Columns follow schema order. A compare set that matches no
        // column, or DO NOTHING, adds no WHERE.
        if (update && compareField != null) {
            // The existing row's columns are qualified by tableName exactly as passed, so
            // tableName must be the same text that follows INSERT INTO.
            String cols = context.getTableSchema().getColumnNames().stream()
                .filter(c -> compareField.contains(c))
                .map(f -> tableName + "." + IdentifierUtil.quoteIdentifier(f) + "< EXCLUDED." + IdentifierUtil.quoteIdentifier(f))
                .collect(Collectors.joining(" AND "));
            if (context.isLogEnable()) {
                log.info("where sql: {}", cols);
            }
            if (!cols.isEmpty()) {
                whereSql = " WHERE " + cols;
            }
        }
        // The only parameters are the VALUES placeholders, in insertFieldNames order. The ON
        // CONFLICT clause adds none.
        return getInsertIntoStatement(tableName, insertFieldNames) + " ON CONFLICT (" + uniqueColumns + ")" + conflictSql + whereSql;
    }

    /**
     * 获取插入语句
     *
     * @param tableName  表名
     * @param fieldNames 字段名
     * @return 插入语句
     */
    public static String getInsertIntoStatement(String tableName, List<String> fieldNames) {
        // Columns and placeholders are built in the same fieldNames order, so parameter i binds
        // fieldNames[i-1].
        String columns = fieldNames.stream()
            .map(IdentifierUtil::quoteIdentifier)
            .collect(Collectors.joining(", "));
        // Each field must resolve in the thread context's TableSchema, because its column's type
        // chooses the placeholder.
        TableSchema tableSchema = LocalUtil.getContext().getTableSchema();
        String placeholders = fieldNames.stream()
            .map(s -> {
                Column column = tableSchema.getColumn(s);
                // Only a column of SQL type BIT whose type name is bit gets a cast with its
                // length: precision 8 gives ?::bit(8). bool, which is also reported as BIT, keeps
                // a bare ?.
                if (Types.BIT == column.getType() && "bit".equals(column.getTypeName())) {
                    return "?::bit(" + column.getPrecision() + ")";
                } else if (Types.BINARY == column.getType()) {
                    return "?::bytea";
                } else if (Types.OTHER == column.getType()) {
                    // Columns reported as OTHER get an explicit cast for the listed names. varbit
                    // keeps its precision, so 16 gives ?::bit varying(16). Other OTHER types stay
                    // bare.
                    switch (column.getTypeName()) {
                        case "varbit":
                            return "?::bit varying(" + column.getPrecision() + ")";
                        case "blob":
                            return "?::blob";
                        case "point":
                            return "?::point";
                        case "jsonb":
                            return "?::jsonb";
                        default:
                            return "?";
                    }
                }
                return "?";
            })
            .collect(Collectors.joining(", "));
        // Example: fields id and flag, with flag a bit(4) column, give INSERT INTO t(id, flag)
        // VALUES (?, ?::bit(4)), with the names as quoteIdentifier returns them. tableName is
        // inserted verbatim, so it must already be qualified and quoted as needed.
        return "INSERT INTO " + tableName +
            "(" + columns + ")" +
            " VALUES (" + placeholders + ")";
    }

    /**
     * 填充预编译语句
     *
     * @param ps      预编译语句
     * @param index   索引
     * @param obj     对象
     * @param column  列
     * @throws SQLException SQL异常
     */
    public static void fillPreparedStatement(PreparedStatement ps, int index, Object obj, Column column) throws SQLException {
        // The context may be null here; the value is then bound with plain setObject.
        ActionContext context = LocalUtil.getContext();
        // Under WRITE_NOT_WRITE the parameter is left unbound. executeBatchRecordSql then also
        // skips addBatch and executeBatch, so no statement runs with unbound parameters.
        if (context != null && context.getTableConfig().get(WRITE_NOT_WRITE)) {
            return;
        }
        // A null value is bound with plain setObject even when typed binding is on, and so is any
        // value that has no Column.
        if (column == null || obj == null) {
            ps.setObject(index, obj);
        } else {
            // WRITE_PREPARED_STATEMENT_TYPE passes the column's java.sql.Types code as the target
            // type, so the driver converts the value to it. Otherwise the driver infers the type
            // from the Java object.
            if (context != null && context.getTableConfig().get(WRITE_PREPARED_STATEMENT_TYPE)) {
                ps.setObject(index, obj, column.getType());
            } else {
                ps.setObject(index, obj);
            }
        }
    }

    /**
     * 获取删除语句
     *
     * @param tableName       表名
     * @param conditionFields 条件字段
     * @return 删除语句
     */
    public static String getDeleteStatement(String tableName, List<String> conditionFields) {
        // Parameters are the condition fields in list order, each compared with =. A null
        // parameter therefore matches no row.
        String conditionClause = conditionFields.stream()
            .map(f -> String.format("%s = ?", IdentifierUtil.quoteIdentifier(f)))
            .collect(Collectors.joining(" AND "));
        // An empty condition list builds DELETE with no WHERE, which removes every row of the
        // table.
        return "DELETE FROM " + tableName +
            (conditionFields.isEmpty() ? "" : " WHERE " + conditionClause);
    }

    /**
     * 获取更新语句
     *
     * @param tableName        表名
     * @param updateFieldNames 更新字段
     * @param uniqueKeyFields  唯一键
     * @return 更新语句
     */
    public static String getUpdateStatement(String tableName, List<String> updateFieldNames,
                                            List<String> uniqueKeyFields) {
        // Parameter order is the SET columns first, then the WHERE key columns, each in list
        // order. Callers must bind in that order.
        String conditionClause = uniqueKeyFields.stream()
            .map(f -> String.format("%s = ?", IdentifierUtil.quoteIdentifier(f)))
            .collect(Collectors.joining(" AND "));
        // Unique key columns are dropped from SET. Update fields id and name with key id give
        // UPDATE t SET name = ? WHERE id = ?, with two parameters.
        String setSql = updateFieldNames.stream().filter(c -> !uniqueKeyFields.contains(c))
            .map(f -> String.format("%s = ?", IdentifierUtil.quoteIdentifier(f)))
            .collect(Collectors.joining(", "));
        return "UPDATE " + tableName + " SET " + setSql +
            " WHERE " + conditionClause;
    }

    /**
     * 获取更新语句
     *
     * @param tableName        表名
     * @param tempTableName    临时表名
     * @param updateFieldNames 更新字段
     * @param uniqueKeyFields  唯一键
     * @return 更新语句
     */
    public static String getUpdateFromStatement(String tableName, String tempTableName,
                                                List<String> updateFieldNames, List<String> uniqueKeyFields) {
        // Joins the target, alias o, to the staging table, alias t, on each unique key. Names are
        // inserted as given, without quoteIdentifier, so they must work as written.
        String conditionClause = uniqueKeyFields.stream()
            .map(f -> String.format("o.%s = t.%s", f, f))
            .collect(Collectors.joining(" AND "));

        String setSql = updateFieldNames.stream().filter(c -> !uniqueKeyFields.contains(c))
            .map(f -> String.format("o.%s = t.%s", f, f))
            .collect(Collectors.joining(", "));
        // Example: update fields id and v with key id give UPDATE t o set o.v = t.v FROM tmp t
        // WHERE o.id = t.id.
        return "UPDATE " + tableName + " o set " + setSql + " FROM " + tempTableName + " t" +
            " WHERE " + conditionClause;
    }

    /**
     * 获取创建临时表语句
     *
     * @param origin     原表名
     * @param tempTable  临时表名
     * @param type       临时表类型
     * @return 创建临时表语句
     */
    public static String getCreateTempTableSql(String origin, String tempTable, String type) {
        // Copies origin's columns and the other properties LIKE takes, but not its partitioning,
        // indexes or storage options. type goes before temp, as in create <type> temp table.
        return "create " + type + " temp table " + tempTable + " like "
            + origin + " including all excluding partition "
            + "EXCLUDING INDEXES EXCLUDING RELOPTIONS ";
    }

    /**
     * Creates the staging table of a copy as the thread's table config says: LIKE, AS (the
     * default) or CUSTOM, by WRITE_TABLE_CREATE_TEMP_MODE, with WRITE_TABLE_TEMP_TYPE.
     *
     * @param origin    原表名
     * @param tempTable 临时表名
     * @return 创建临时表语句
     */
    public static String getCreateTempTableSql(String origin, String tempTable) {
        // WRITE_TABLE_TEMP_TYPE must be set whatever the mode, because getValue is called before
        // the switch.
        TableConfig tableConfig = LocalUtil.getTableConfig();
        String tempType = tableConfig.get(WRITE_TABLE_TEMP_TYPE).getValue();
        // Any mode other than LIKE and CUSTOM falls through to AS, which copies only column names
        // and types.
        switch (tableConfig.get(WRITE_TABLE_CREATE_TEMP_MODE)) {
            case LIKE:
                return getCreateTempTableSql(origin, tempTable, tempType);
            case CUSTOM:
                return getCreateTempTableByLikeCustom(origin, tempTable, tableConfig);
            default:
                return getCreateTempTableAsSql(origin, tempTable, tempType);
        }
    }

    /**
     * 按表配置中的临时表类型、including、with及分布方式拼接like建临时表语句
     *
     * @param origin    原表名
     * @param tempTable 临时表名
     * @param config    表配置
     * @return 创建临时表语句
     */
    public static String getCreateTempTableByLikeCustom(String origin, String tempTable, TableConfig config) {
        // Each optional clause is added only when its setting is non-null, in a fixed order: temp
        // type, LIKE origin, including text, WITH options, DISTRIBUTE BY. The setting texts are
        // inserted verbatim.
        StringBuilder sql = new StringBuilder();
        sql.append("create ");
        TempType tempType = config.get(WRITE_TABLE_TEMP_TYPE);
        if (tempType != null) {
            sql.append(tempType.getValue()).append(" ");
        }
        sql.append("temp table ").append(tempTable).append(" like ").append(origin);
        String including = config.get(WRITE_TABLE_TEMP_INCLUDING);
        if (including != null) {
            sql.append(" ").append(including).append(" ");
        }
        String with = config.get(WRITE_TABLE_TEMP_WITH);
        if (with != null) {
            sql.append("WITH (").append(with).append(") ");
        }
        String distribute = config.get(WRITE_TABLE_TEMP_DISTRIBUTE);
        if (distribute != null) {
            sql.append("DISTRIBUTE BY ").append(distribute).append(" ");
        }
        // Example: no type, including INCLUDING DEFAULTS, with fillfactor=70 and no distribute
        // give create temp table tmp like t INCLUDING DEFAULTS WITH (fillfactor=70) .
        return sql.toString();
    }

    /**
     * 获取创建临时表语句
     *
     * @param origin     原表名
     * @param tempTable  临时表名
     * @param type       临时表类型
     * @return 创建临时表语句
     */
    public static String getCreateTempTableAsSql(String origin, String tempTable, String type) {
        // where 1=2 is never true, so the new table gets origin's columns but no rows.
        return "create " + type + " temp table " + tempTable + " as select * from " +
            origin + " where 1=2 ";
    }

    /**
     * 构建COPY命令缓冲区
     *
     * @param records 记录
     * @param tableConfig 表配置
     * @return COPY命令缓冲区
     */
    public static String buildCopyBuffer(List<Record> records, TableConfig tableConfig) {
        // Null or empty records give null, not an empty string, so callers must check before
        // copying.
        if (records != null && !records.isEmpty()) {
            // If not configured, the delimiter and end-of-line fall back to the defaults of
            // CopyFormat.DELIMITER. CSV has its own delimiter default and always ends rows with a
            // newline.
            if (tableConfig.get(WRITE_COPY_FORMAT) == CopyFormat.DELIMITER) {
                return buildStdinCopyBuffer(records, tableConfig.get(WRITE_COPY_DELIMITER, CopyFormat.DELIMITER.getDelimiter()),
                    tableConfig.get(WRITE_COPY_EOF, CopyFormat.DELIMITER.getEof()));
            }
            return buildCsvCopyBuffer(records, tableConfig.get(WRITE_COPY_DELIMITER, CopyFormat.CSV.getDelimiter()), tableConfig);
        }
        return null;
    }

    /**
     * 构建COPY命令缓冲区
     *
     * @param record 记录
     * @param tableConfig 表配置
     * @param temp 临时缓冲区
     */
    public static void buildCopyBuffer(Record record, TableConfig tableConfig, StringBuilder temp) {
        // Appends one record to a buffer the caller owns. Calling it repeatedly with the same
        // config builds a batch.
        if (tableConfig.get(WRITE_COPY_FORMAT) == CopyFormat.DELIMITER) {
            buildStdinCopyBuffer(record, tableConfig.get(WRITE_COPY_DELIMITER, CopyFormat.DELIMITER.getDelimiter()),
                tableConfig.get(WRITE_COPY_EOF, CopyFormat.DELIMITER.getEof()), temp);
        } else {
            // For CSV, each record supplies its own column bitset here, whereas the list form
            // reuses the first record's.
            handleCopyBuffer(tableConfig.get(WRITE_COPY_DELIMITER, CopyFormat.CSV.getDelimiter()), record.getColumnBit(),
                record, temp, tableConfig);
        }
    }

    /**
     * 构建COPY命令缓冲区
     *
     * @param records 记录
     * @param delimiter 分隔符
     * @param eof 结束符
     * @return COPY命令缓冲区
     */
    public static String buildStdinCopyBuffer(List<Record> records, String delimiter, String eof) {
        // Every record is written with the first record's column bitset, in ascending index order
        // of that bitset. All records must carry the same columns, and the COPY statement's field
        // list must name them in that order.
        Record first = records.get(0);
        BitSet columnBit = first.getColumnBit();
        StringBuilder copyBuffer = new StringBuilder();
        ActionContext context = LocalUtil.getContext();
        for (Record record : records) {
            // String.valueOf turns null into the text null, which is the NULL marker that
            // getCopyFromStdinStatement declares.
            columnBit.stream().forEach(idx -> {
                String value = IdentifierUtil.replaceValue(String.valueOf(record.getValue(idx)));
                copyBuffer.append(value);
                // A value ending in a backslash gets a trailing space, so that backslash does not
                // escape the delimiter after it. The stored value then ends with that space.
                if (!value.isEmpty() && value.charAt(value.length() - 1) == '\\') {
                    copyBuffer.append(" ");
                }
                copyBuffer.append(delimiter);
            });
            // The last delimiter is removed by dropping one character, so delimiter must be
            // exactly one character. eof then closes the row.
            copyBuffer.setLength(copyBuffer.length() - 1);
            copyBuffer.append(eof);
            // The context tracks the earliest data time and submit time in the batch, so
            // LocalUtil's context must be set.
            context.updateMinDataTime(record.getDataTime());
            context.updateMinSubmitTime(record.getSubmitTime());
        }
        return copyBuffer.toString();
    }

    /**
     * A null value becomes the text null.
     */
    private static String convertData(Record record, int idx) {
        return String.valueOf(record.getValue(idx));
    }

    /**
     * 构建COPY命令缓冲区
     *
     * @param record 记录
     * @param delimiter 分隔符
     * @param eof 结束符
     * @param copyBuffer COPY命令缓冲区
     */
    public static void buildStdinCopyBuffer(Record record, String delimiter, String eof, StringBuilder copyBuffer) {
        // Unlike the list form, values are written without replaceValue and without the
        // trailing-backslash space.
        BitSet columnBit = record.getColumnBit();
        columnBit.stream().forEach(idx -> {
            String value = convertData(record, idx);
            copyBuffer.append(value);
            copyBuffer.append(delimiter);
        });
        // The same one-character delimiter rule applies as in the list form.
        copyBuffer.setLength(copyBuffer.length() - 1);
        copyBuffer.append(eof);
    }

    /**
     * 构建CSV格式的COPY命令缓冲区
     *
     * @param records 记录
     * @param delimiter 分隔符
     * @param config 表配置
     * @return CSV格式的COPY命令缓冲区
     */
    public static String buildCsvCopyBuffer(List<Record> records, String delimiter, TableConfig config) {
        Record first = records.get(0);
        // All records use the first record's bitset, as in buildStdinCopyBuffer, so they must
        // share columns.
        BitSet columnBit = first.getColumnBit();
        StringBuilder copyBuffer = new StringBuilder();
        ActionContext context = LocalUtil.getContext();
        for (Record record : records) {
            handleCopyBuffer(delimiter, columnBit, record, copyBuffer, config);
            context.updateMinDataTime(record.getDataTime());
            context.updateMinSubmitTime(record.getSubmitTime());
        }
        return copyBuffer.toString();
    }

    private static void handleCopyBuffer(String delimiter, BitSet columnBit, Record record, StringBuilder copyBuffer, TableConfig config) {
        // Only String, PGobject and byte[] values are quoted, when escapeQuota is set, and passed through
        // replaceValueForCsv. Other values, null included, are appended unquoted via their string
        // form, so null becomes the text null. In CSV COPY only an unquoted field can match the
        // NULL marker. A PGobject with a null value writes an empty field.
        Boolean escapeQuota = config.get(WRITE_COPY_FORMAT_CSV_ESCAPE_QUOTA);
        // Columns are written in ascending index order of columnBit.
        columnBit.stream().forEach(idx -> {
            Object objectValue = record.getValue(idx);
            String value = null;
            if (objectValue instanceof String) {
                value = objectValue.toString();
            } else if (objectValue instanceof PGobject) {
                value = ((PGobject) objectValue).getValue();
            } else if (objectValue instanceof byte[]) {
                // bytea in its hex text form
                StringBuilder hex = new StringBuilder("\\x");
                for (byte b : (byte[]) objectValue) {
                    // %02x on a byte prints two lowercase hex digits of its unsigned value, so
                    // bytes 0x0a and -1 give \x0aff.
                    hex.append(String.format("%02x", b));
                }
                value = hex.toString();
            } else {
                copyBuffer.append(objectValue);
            }
            if (value != null) {
                if (escapeQuota) {
                    copyBuffer.append("\"");
                    value = IdentifierUtil.replaceValueForCsv(value);
                }
                copyBuffer.append(value);
                if (escapeQuota) {
                    copyBuffer.append("\"");
                }
            }
            copyBuffer.append(delimiter);
        });
        // The final delimiter is overwritten with a newline, which ends the CSV row; this needs a
        // one-character delimiter. With escaping off and a comma delimiter, values 1, abc and null
        // give 1,abc,null followed by a newline.
        copyBuffer.setCharAt(copyBuffer.length() - 1, '\n');
    }


    /**
     * 获取COPY FROM STDIN语句
     *
     * @param tableName 表名
     * @param fieldNames 字段名
     * @param delimiter 分隔符
     * @param eof 结束符
     * @return COPY FROM STDIN语句
     */
    public static String getCopyFromStdinStatement(String tableName, List<String> fieldNames, String delimiter, String eof) {
        String fieldNamesString = fieldNames.stream()
            .map(IdentifierUtil::quoteIdentifier)
            .collect(Collectors.joining(", "));
        // Text-format COPY. The text null means SQL NULL, and eol sets the row end the buffer
        // uses. Delimiter and eof go inside single quotes verbatim, so neither may contain a
        // quote. Example: delimiter | and eof # give ... FROM STDIN DELIMITER '|' ENCODING 'UTF8'
        // NULL 'null' eol '#'.
        return "COPY " + tableName + "(" + fieldNamesString + ") FROM STDIN DELIMITER '" + delimiter + "' ENCODING 'UTF8' NULL 'null' eol '" + eof + "'";
    }
    /**
     * 获取COPY FROM STDIN语句
     *
     * @param tableName 表名
     * @param fieldNames 字段名
     * @param tableConfig 表配置
     *
     * @return COPY FROM STDIN语句
     */
    public static String getCopyFromStdinStatement(String tableName, List<String> fieldNames, TableConfig tableConfig) {
        // Chooses the format and separators with the same defaults as buildCopyBuffer, so a
        // statement and a buffer built from the same config agree.
        CopyFormat copyMode = tableConfig.get(WRITE_COPY_FORMAT);
        if (copyMode == CopyFormat.DELIMITER) {
            return getCopyFromStdinStatement(tableName, fieldNames, tableConfig.get(WRITE_COPY_DELIMITER, CopyFormat.DELIMITER.getDelimiter()),
                tableConfig.get(WRITE_COPY_EOF, CopyFormat.DELIMITER.getEof()));
        }
        return getCopyFromStdinAsCsvStatement(tableName, fieldNames, tableConfig.get(WRITE_COPY_DELIMITER, CopyFormat.CSV.getDelimiter()));
    }

    /**
     * 获取COPY FROM STDIN语句
     *
     * @param tableName 表名
     * @param fieldNames 字段名
     * @param delimiter 分隔符
     * @return COPY FROM STDIN语句
     */
    public static String getCopyFromStdinAsCsvStatement(String tableName, List<String> fieldNames, String delimiter) {
        String fieldNamesString = fieldNames.stream()
            .map(IdentifierUtil::quoteIdentifier)
            .collect(Collectors.joining(", "));
        // No eol option is given, so rows end at the newline that handleCopyBuffer writes.
        return "COPY " + tableName + "(" + fieldNamesString + ") FROM STDIN with(format 'csv', "
            + "delimiter '" + delimiter + "', null 'null') ";
    }

    /**
     * 执行COPY命令
     *
     * @param conn 连接
     * @param sql COPY命令
     * @param copyBuffer COPY命令缓冲区
     * @return 影响的行数
     * @throws Exception COPY命令执行异常
     */
    public static long executeCopy(BaseConnection conn, String sql, String copyBuffer) throws Exception {
        // Under WRITE_NOT_WRITE it returns 0 rows without contacting the server. The thread
        // context must be set.
        if (LocalUtil.getContext().getTableConfig().get(WRITE_NOT_WRITE)) {
            return 0;
        }
        CopyManager copyManager = new CopyManager(conn);
        try (StringReader reader = new StringReader(copyBuffer)) {
            // copyIn streams the whole buffer under sql and returns the row count the server
            // reports.
            return copyManager.copyIn(sql, reader);
        }
    }

    /**
     * 获取Merge Into语句
     *
     * @param table 表名
     * @param fromTable 临时表名
     * @param pkNames 主键名
     * @param updateColumns 更新字段
     * @param insertColumns 插入字段
     * @param strategy 冲突策略
     * @return Merge Into语句
     */
    public static String getMergeIntoSql(String table,
                                         String fromTable,
                                         List<String> pkNames,
                                         List<String> updateColumns,
                                         List<String> insertColumns,
                                         ConflictStrategy strategy) {
        // Names in ON, SET and VALUES are inserted unquoted with the aliases o and t, while the
        // INSERT column list is quoted, so names must work as written. Each condition and
        // assignment ends with a space that separates it from the next keyword.
        String uniqueColumns = pkNames.stream().map(item -> String.format("o.%s = t.%s ", item, item)).collect(Collectors.joining(" AND "));
        String updateSets = updateColumns.stream().map(item -> String.format("o.%s = t.%s ", item, item)).collect(Collectors.joining(", "));
        String insertFields = insertColumns.stream().map(IdentifierUtil::quoteIdentifier).collect(Collectors.joining(", "));
        String insertValues = insertColumns.stream().map(key -> String.format("t.%s", key)).collect(Collectors.joining(", "));
        StringBuilder mergeSql = new StringBuilder();
        mergeSql.append("MERGE INTO ").append(table).append(" o \n");
        mergeSql.append("USING ").append(fromTable).append(" t ");
        mergeSql.append("ON (").append(uniqueColumns).append(") \n");
        // updateColumns are used as given; unique keys are not removed here. With
        // INSERT_OR_IGNORE, or no update column, there is no WHEN MATCHED branch, and matched rows
        // are left unchanged.
        boolean update = strategy != ConflictStrategy.INSERT_OR_IGNORE && !updateSets.isEmpty();
        if (update) {
            mergeSql.append("WHEN MATCHED THEN \n");
            mergeSql.append("UPDATE SET ").append(updateSets);
        }
        ActionContext context = LocalUtil.getContext();
        TableConfig config = context.getTableConfig();
        Set<String> compareField = config.getCompareField();
        // Compare columns restrict the update to rows whose stored value is smaller, as in
        // getUpsertStatement, where there is an update branch.
        if (update && compareField != null) {
            // Example: compare field ver gives UPDATE SET o.v = t.v WHERE o.ver < t.ver, so a
            // staged row updates a matched row only when its ver is larger.
            String cols = context.getTableSchema()
                .getColumnNames()
                .stream()
                .filter(compareField::contains)
                .map(item -> String.format("o.%s < t.%s ", item, item)).collect(Collectors.joining(" AND "));
            if (context.isLogEnable()) {
                log.info("where sql: {}", cols);
            }
            if (!cols.isEmpty()) {
                mergeSql.append(" WHERE ").append(cols);
            }
        }
        // Staged rows with no match are always inserted.
        mergeSql.append("WHEN NOT MATCHED THEN \n");
        mergeSql.append("INSERT (").append(insertFields).append(") VALUES (");
        mergeSql.append(insertValues).append(");");
        // Example: MERGE INTO t o USING tmp t ON (o.id = t.id ) WHEN MATCHED THEN UPDATE SET o.v =
        // t.v WHEN NOT MATCHED THEN INSERT (id, v) VALUES (t.id, t.v); with the insert list
        // quoted.
        return mergeSql.toString();
    }

    /**
     * 获取Upsert语句
     *
     * @param table 表名
     * @param fromTable 临时表名
     * @param pkNames 主键名
     * @param updateColumns 更新字段
     * @param insertColumns 插入字段
     * @param strategy 冲突策略
     * @return Upsert语句
     */
    public static String getUpsertFromSql(String table,
                                          String fromTable,
                                          List<String> pkNames,
                                          List<String> updateColumns,
                                          List<String> insertColumns,
                                          ConflictStrategy strategy) {
        // Inserts every staged row through a SELECT and lets ON CONFLICT on the key columns
        // decide. The SELECT reuses the quoted insert names, so staging and target columns must
        // have the same names.
        String uniqueColumns = pkNames.stream()
            .map(IdentifierUtil::quoteIdentifier)
            .collect(Collectors.joining(", "));
        String insertFields = insertColumns.stream().map(IdentifierUtil::quoteIdentifier).collect(Collectors.joining(", "));

        StringBuilder upsertFromSql = new StringBuilder();
        upsertFromSql.append("INSERT INTO ").append(table)
            .append("(").append(insertFields).append(")")
            .append(" SELECT ").append(insertFields).append(" FROM ").append(fromTable);
        String conflictSql = " DO NOTHING";
        ActionContext context = LocalUtil.getContext();
        TableConfig config = context.getTableConfig();
        String whereSql = "";
        // The compare WHERE is added only where there is an update. An empty update list still
        // keeps DO NOTHING.
        if (strategy != ConflictStrategy.INSERT_OR_IGNORE) {
            // updateColumns are used as given, unique keys included if listed.
            String updateClause = updateColumns.stream()
                .map(f -> IdentifierUtil.quoteIdentifier(f) + "=EXCLUDED." + IdentifierUtil.quoteIdentifier(f))
                .collect(Collectors.joining(", "));
            if (!updateClause.isEmpty()) {
                conflictSql = String.format(" DO UPDATE SET %s ", updateClause);
            }

            Set<String> compareField = config.getCompareField();
            // The existing row's columns are qualified by table exactly as passed, as in
            // getUpsertStatement.
            if (compareField != null && !updateClause.isEmpty()) {
                String cols = context.getTableSchema()
                    .getColumnNames()
                    .stream()
                    .filter(compareField::contains)
                    .map(f -> table + "." + IdentifierUtil.quoteIdentifier(f) + "< EXCLUDED." + IdentifierUtil.quoteIdentifier(f))
                    .collect(Collectors.joining(" AND "));
                if (context.isLogEnable()) {
                    log.info("where sql: {}", cols);
                }
                if (!cols.isEmpty()) {
                    whereSql = " WHERE " + cols;
                }
            }
        }
        // Example: key id and update v give INSERT INTO t(id, v) SELECT id, v FROM tmp ON CONFLICT
        // ( id) DO UPDATE SET v=EXCLUDED.v, with the names quoted.
        upsertFromSql.append(" ON CONFLICT ( ").append(uniqueColumns).append(")")
            .append(conflictSql)
            .append(whereSql);
        return upsertFromSql.toString();
    }

    /**
     * 获取SELECT FROM语句
     *
     * @param tableName 表名
     * @param selectFields 查询字段
     * @param conditionFields 条件字段
     * @return SELECT FROM语句
     */
    public static String getSelectFromStatement(String tableName, List<String> selectFields, List<String> conditionFields) {
        // Parameters are the condition fields in list order. An empty list gives no WHERE, and
        // every row is selected.
        String fieldExpressions = conditionFields.stream()
            .map(f -> String.format("%s = ?", IdentifierUtil.quoteIdentifier(f)))
            .collect(Collectors.joining(" AND "));
        return getBaseSelectFromStatement(tableName, selectFields) + (conditionFields.size() > 0 ? " WHERE " + fieldExpressions : "");
    }

    /**
     * 获取SELECT FROM语句
     *
     * @param tableName 表名
     * @param selectFields 查询字段
     * @param filterConditions 过滤条件
     * @return SELECT FROM语句
     */
    public static String getSelectFromStatementWithFilterCondition(String tableName, List<String> selectFields, List<String> filterConditions) {
        if (filterConditions.size() > 0) {
            // Conditions are raw SQL fragments joined with AND, with no quoting or parameters, so
            // each must be complete SQL.
            String joinedConditions = filterConditions.stream().collect(Collectors.joining(" AND "));
            return getBaseSelectFromStatement(tableName, selectFields) + " WHERE " + joinedConditions;
        }
        return getBaseSelectFromStatement(tableName, selectFields);
    }

    /**
     * 获取SELECT FROM语句
     *
     * @param tableName 表名
     * @param selectFields 查询字段
     * @return SELECT FROM语句
     */
    public static String getBaseSelectFromStatement(String tableName, List<String> selectFields) {
        // tableName is used verbatim; only the field names are quoted.
        String selectExpressions = selectFields.stream()
            .map(IdentifierUtil::quoteIdentifier).collect(Collectors.joining(", "));
        return "SELECT " + selectExpressions + " FROM " + tableName;
    }

    /**
     * 获取批量SELECT FROM语句
     *
     * @param schema 表结构
     * @param tableName 表名
     * @param recordList 记录列表
     * @return SELECT FROM语句
     */
    public static String getBatchSelectFromStatement(TableSchema schema, TableName tableName, List<Get> recordList) {
        // The select list is the union of all the Gets' column bitsets, so each returned row has
        // every column that any Get asked for.
        BitSet columnMask = new BitSet(schema.getColumns().size());
        for (Get get : recordList) {
            columnMask.or(get.getRecord().getColumnBit());
        }
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        // Columns come out in ascending index order, each mapped through schema.getColumn(index).
        PrimitiveIterator.OfInt it = columnMask.stream().iterator();
        while (it.hasNext()) {
            if (!first) {
                sb.append(",");
            }
            first = false;
            sb.append(IdentifierUtil.quoteIdentifier(schema.getColumn(it.next()).getName()));
        }
        sb.append(" from ").append(tableName.getFullName()).append(" where ");
        // Adds one parenthesized group per Get, joined by OR, and each group compares every
        // primary-key column to a parameter. Two Gets on key id give where ( id=? ) or ( id=? ),
        // so callers bind key values Get by Get, in getPrimaryKeys order.
        for (int i = 0; i < recordList.size(); i++) {
            if (i > 0) {
                sb.append(" or ");
            }
            first = true;
            sb.append("( ");
            for (Column key : schema.getPrimaryKeys()) {
                if (!first) {
                    sb.append(" and ");
                }
                first = false;
                sb.append(IdentifierUtil.quoteIdentifier(key.getName())).append("=?");
            }
            sb.append(" ) ");
        }
        return sb.toString();
    }

    /**
     * 获取SCAN FROM语句
     *
     * @param schema 表结构
     * @param tableName 表名
     * @param scan SCAN操作
     * @return SCAN FROM语句
     */
    public static String getScanFromStatement(TableSchema schema, TableName tableName, Scan scan) {
        BitSet columnMask = new BitSet(schema.getColumns().size());
        Record record = scan.getRecord();
        // When the Scan names no columns, every schema column is selected.
        if (scan.getSelectedColumns() != null) {
            columnMask.or(scan.getSelectedColumns());
        } else {
            columnMask.set(0, schema.getColumns().size());
        }
        boolean isFirst = true;
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        PrimitiveIterator.OfInt it = columnMask.stream().iterator();
        while (it.hasNext()) {
            if (!isFirst) {
                sb.append(",");
            }
            isFirst = false;
            sb.append(IdentifierUtil.quoteIdentifier(schema.getColumn(it.next()).getName()));
        }
        sb.append(" from ").append(tableName.getFullName());
        isFirst = true;
        // Each column set on the scan's record adds an equality, in ascending index order, joined
        // by AND. A record with no columns set scans the whole table. Parameters bind in that same
        // order.
        PrimitiveIterator.OfInt it1 = record.getColumnBit().stream().iterator();
        while (it1.hasNext()) {
            if (isFirst) {
                sb.append(" where ");
                isFirst = false;
            } else {
                sb.append(" and ");
            }
            sb.append(IdentifierUtil.quoteIdentifier(schema.getColumn(it1.next()).getName())).append("=?");
        }
        return sb.toString();
    }

    /**
     * 执行批量记录SQL语句
     *
     * @param records 记录列表
     * @param connection 连接
     * @param schema 表结构
     * @param keys 参数字段列表
     * @param sql SQL语句
     * @throws SQLException SQL异常
     */
    public static void executeBatchRecordSql(List<Record> records,
                                             Connection connection,
                                             TableSchema schema,
                                             List<String> keys,
                                             String sql) throws SQLException {
        // With null or empty records, nothing is prepared or executed.
        if (records == null || records.isEmpty()) {
            return;
        }
        long starAddBatch = System.currentTimeMillis();
        // keys sets the parameter order: parameter i+1 gets the record value at the schema index
        // of keys[i]. Each key must resolve in schema.
        List<ColumnIndex> columnIndexList = new ArrayList<>(keys.size());
        for (String key : keys) {
            columnIndexList.add(new ColumnIndex(schema.getColumn(key), schema.getColumnIndex(key)));
        }
        // One prepared statement carries every record as one JDBC batch, and it is closed even if
        // executeBatch throws.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            TraceUtils.step("prepareStatement", sql);
            for (Record record : records) {
                for (int i = 0; i < columnIndexList.size(); i++) {
                    ColumnIndex columnIndex = columnIndexList.get(i);
                    Object value = record.getValue(columnIndex.getIndex());
                    JdbcUtil.fillPreparedStatement(statement, i + 1, value, columnIndex.getColumn());
                }
                // Under WRITE_NOT_WRITE no batch entry is added and executeBatch is skipped, but
                // the trace steps and Metrics timings below still run.
                if (LocalUtil.getContext().getTableConfig().get(WRITE_NOT_WRITE)) {
                    continue;
                }
                statement.addBatch();
            }
            if (LocalUtil.getContext().isLogEnable()) {
                log.info("add batch time = {}", System.currentTimeMillis() - starAddBatch);
            }
            // The table name for tracing and Metrics comes from the first record's schema, so all
            // records are treated as one table.
            TableName tableName = records.get(0).getTableSchema().getTableName();
            TraceUtils.step("add_batch", tableName.concatName(), records.size());
            Metrics.addBatchCost(tableName, System.currentTimeMillis() - starAddBatch);
            long starExecute = System.currentTimeMillis();
            if (!LocalUtil.getContext().getTableConfig().get(WRITE_NOT_WRITE)) {
                statement.executeBatch();
            }
            TraceUtils.step("execute_batch", tableName.concatName(), records.size());
            if (LocalUtil.getContext().isLogEnable()) {
                log.info("execute batch time = {}", System.currentTimeMillis() - starExecute);
            }
            Metrics.executeBatchCost(tableName, System.currentTimeMillis() - starExecute);
        }
    }

    /**
     * 执行SQL语句
     *
     * @param connection 连接
     * @param sql SQL语句
     * @throws SQLException SQL异常
     */
    public static void executeSql(Connection connection, String sql) throws SQLException {
        // The trace step is recorded only after execute returns; a failing statement throws
        // without recording it.
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
            TraceUtils.step("executeStatement", sql);
        }
    }

    /**
     * 获取添加列语句
     *
     * @param schema 表结构
     * @param column 列名
     * @param table 表名
     * @return 添加列语句
     */
    public static String getAddColumn(Map<String, String> schema, String column, String table) {
        // IF EXISTS makes the ALTER do nothing for a missing table. The new column's type is the
        // schema map's type text, converted by MySqlTypeUtils.toDataType(...).asSQL(). The column
        // name goes inside double quotes as given.
        StringBuilder sql = new StringBuilder(String.format("ALTER TABLE IF EXISTS %s ", table));
        StringJoiner columnsJoin = new StringJoiner(",");
        columnsJoin.add(String.format("ADD COLUMN \"%s\" %s", column, MySqlTypeUtils.toDataType(schema.get(column)).asSQL()));
        sql.append(columnsJoin);
        log.info("add column sql: {}", sql);
        return sql.toString();
    }


    /**
     * 获取数据库连接地址
     *
     * @param baseUrl 基础地址
     * @param db 数据库名
     * @return 数据库连接地址
     */
    public static String getDbUrl(String baseUrl, String db) {
        // A slash is added only when baseUrl does not already end with one, so base and base/ both
        // give base/db.
        return baseUrl.endsWith("/") ? baseUrl + db : baseUrl + "/" + db;
    }

    /**
     * 获取类型定义
     *
     * @param connection 连接
     * @param typeName 类型名
     * @return 类型定义
     * @throws DwsClientException 获取类型定义异常
     */
    public static TypeDefinition getTypeDefinition(Connection connection, TableName typeName) throws DwsClientException {
        // Reads the attributes of the composite type named by typeName's table part, in its schema
        // part. Each attribute's SQL type follows the same typtype rule as getColumnList.
        TypeDefinition def = new TypeDefinition(typeName);
        PgConnection pgConn = (PgConnection) connection;
        // Closing rs also closes its statement, because queryTypeDefinition set closeOnCompletion.
        try (ResultSet rs = queryTypeDefinition(pgConn, typeName)) {
            while (rs.next()) {
                TypeColumn column = new TypeColumn();
                column.setAttrName(rs.getString("attname"));
                column.setTypeName(rs.getString("typname"));
                // ResultSet.getInt returns 0 for SQL NULL, so a row with no attribute gets oid 0.
                int oid = rs.getInt("oid");
                String typType = rs.getString("typtype");
                column.setOid(oid);
                column.setTypType(typType);
                int sqlType;
                if ("c".equals(typType)) {
                    sqlType = Types.STRUCT;
                } else {
                    if ("d".equals(typType)) {
                        sqlType = Types.DISTINCT;
                    } else {
                        sqlType = pgConn.getTypeInfo().getSQLType(oid);
                    }
                }
                column.setType(sqlType);
                def.addTypeColumn(column);
            }
            return def;
        } catch (Exception exception) {
            throw DwsClientException.fromException(exception);
        }
    }

    private static ResultSet queryTypeDefinition(Connection connection, TableName typeName) throws DwsClientException {
        // The outer joins keep a matching type even if it has no attributes, giving one row with
        // null attname, typname and oid. If no type matches, no rows come back and the definition
        // is empty.
        String sql = "SELECT a.attname, tp.typname, tp.oid, tp.typtype FROM pg_catalog.pg_type t "
            + "  LEFT OUTER JOIN pg_catalog.pg_namespace n on n.oid = t.typnamespace "
            + "  LEFT OUTER JOIN pg_catalog.pg_attribute a ON a.attrelid = t.typrelid "
            + "  LEFT OUTER JOIN pg_catalog. pg_type tp ON tp.oid = a.atttypid "
            + "  where t.typname = ? and n.nspname = ? "
            + " ORDER BY a.attnum ASC";
        PreparedStatement statement = null;
        try {
            // On success the statement must outlive this method, so it is not in a
            // try-with-resources. On failure it is closed here, and any close error is attached as
            // suppressed.
            statement = connection.prepareStatement(sql);
            statement.setString(1, typeName.getTableName());
            statement.setString(2, typeName.getSchemaName());
            ResultSet resultSet = statement.executeQuery();
            // the statement stays open for the caller and is closed together with the returned result set
            statement.closeOnCompletion();
            return resultSet;
        } catch (Exception exception) {
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException closeException) {
                    exception.addSuppressed(closeException);
                }
            }
            throw DwsClientException.fromException(exception);
        }
    }

    /**
     * 获取所有节点信息
     *
     * @param connection 连接
     * @return 所有节点信息
     * @throws DwsClientException 获取所有节点信息异常
     */
    public static Map<Long, DataNode> getAllNodes(Connection connection) throws DwsClientException {
        Map<Long, DataNode> result = new HashMap<>();
        // Only rows with node_type D are read. The map is keyed by node oid, which
        // getTableDistributionInfo uses to resolve group members.
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(
            "select oid,node_name,node_port,node_host,hostis_primary, node_host1, node_port1 FROM pgxc_node where node_type='D' order BY node_name;")) {
            while (resultSet.next()) {
                // Result columns 1 to 7 go to the DataNode constructor in select order.
                DataNode dataNode = new DataNode(resultSet.getLong(1),
                    resultSet.getString(2),
                    resultSet.getInt(3),
                    resultSet.getString(4),
                    resultSet.getBoolean(5),
                    resultSet.getString(6),
                    resultSet.getInt(7));
                result.put(dataNode.getOid(), dataNode);
            }
        } catch (Exception e) {
            throw DwsClientException.fromException(e);
        }
        TraceUtils.step("getAllNodes");
        return result;
    }

    /**
     * 获取表分布信息
     *
     * @param connection 连接
     * @param tableName 表名
     * @return 表分布信息
     * @throws DwsClientException 获取表分布信息异常
     */
    public static TableDistributionInfo getTableDistributionInfo(Connection connection, TableName tableName) throws DwsClientException {
        // In unit-test mode no query runs; the distribution comes from the thread context's
        // existing schema.
        if (LocalUtil.isUt()) {
            return LocalUtil.getContext().getTableSchema().getTableDistributionInfo();
        }
        TableDistributionInfo result = new TableDistributionInfo();
        // The node list is read first because group_members holds node oids.
        Map<Long, DataNode> nodeMap = getAllNodes(connection);
        result.setDistributeKeys(new ArrayList<>());
        result.setNodes(new ArrayList<>());
        result.setTableName(tableName);
        try (PreparedStatement statement = connection.prepareStatement(
            "SELECT cc.relname,cg.group_members,xc.pcattnum,xc.pgroup,cg.group_buckets,cc.reloptions from pg_class cc,pgxc_class xc,pgxc_group cg, pg_namespace pn where cc.oid = xc.pcrelid and cc.relnamespace = pn.oid and cg.group_name=xc.pgroup and cc.relname=? and pn.nspname = ?")) {
            statement.setString(1, tableName.getTableName());
            statement.setString(2, tableName.getSchemaName());
            try (ResultSet resultSet = statement.executeQuery()) {
                // At most one row is read. With none, keys and nodes stay empty and group, buckets
                // and options stay unset.
                if (resultSet.next()) {
                    // pcattnum is a space-separated list of 1-based attribute numbers. Positive
                    // ones become 0-based indexes, so 1 3 gives [0, 2], and a 0 adds nothing.
                    for (String s : resultSet.getString(3).split(" ")) {
                        int i = Integer.parseInt(s);
                        if (i > 0) {
                            result.getDistributeKeys().add(i - 1);
                        }
                    }
                    // Each member oid is looked up in nodeMap; an oid missing from the node list
                    // adds null.
                    for (String s : resultSet.getString(2).split(" ")) {
                        result.getNodes().add(nodeMap.get(Long.parseLong(s)));
                    }
                    result.setGroupName(resultSet.getString(4));
                    // group_buckets is split on commas and kept as strings.
                    result.setBuckets(resultSet.getString(5).split(","));
                    result.setRelOptions(DwsOptionsUtils.optionsToMap(resultSet.getString(6)));
                }
            }
        } catch (Exception e) {
            throw DwsClientException.fromException(e);
        }
        TraceUtils.step("TableDistributionInfo");
        return result;
    }

    /**
     * 获取DWS版本信息
     *
     * @param config DWS 配置
     * @return DWS 版本信息
     */
    public static DwsVersion getVersion(DwsConfig config) {
        // Uses a new ConnectionProvider on a copy of the global config. The connection, statement
        // and result set close when the try ends.
        ConnectionProvider connectionProvider = new ConnectionProvider(config.copyGlobal());
        try (Connection connection = connectionProvider.getOrInitConnection();
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("select  version()")) {
            if (resultSet.next()) {
                String versionString = resultSet.getString(1);
                return buildVersion(versionString);
            }
        } catch (Exception e) {
            // Any failure, connecting included, is rethrown as the unchecked InvalidException.
            throw new InvalidException(e);
        }
        // Reached only when version() returns no row.
        return null;
    }

    /**
     * 构建DWS版本信息
     *
     * @param versionString DWS版本字符串
     * @return DWS版本信息
     */
    public static DwsVersion buildVersion(String versionString) {
        DwsVersion version = new DwsVersion();
        // Parentheses are removed so that tokens inside them split like the rest.
        versionString = versionString.replace("(", "").replace(")", "");
        // Splitting on single spaces gives empty tokens for repeated spaces; they fall to the last
        // branch and are skipped unless they come last.
        String[] tokens = versionString.split(" ");
        int idx = 0;
        // Each keyword stores the token after it in its field; compiled at and last mr take two
        // and three tokens. The PostgreSQL keyword and the other product keyword set pgVersion and
        // gaussVersion. Unknown tokens are skipped, except the last token, which becomes type.
        // Example: build b1 compiled at D T commit c1 last mr m1 x sets buildVersion b1,
        // compiledTime D T, compiledVersion c1, lastMr m1 and type x.
        while (idx < tokens.length) {
            String token = tokens[idx];
            if ("PostgreSQL".equals(token)) {
                idx++;
                version.setPgVersion(tokens[idx]);
                idx++;
            } else if ("GaussDB".equals(token)) {
                idx++;
                version.setGaussVersion(tokens[idx]);
                idx++;
            } else if ("build".equals(token)) {
                idx++;
                version.setBuildVersion(tokens[idx]);
                idx++;
            } else if ("compiled".equals(token)) {
                idx++;
                // When compiled or last is not followed by at or mr, only the keyword is consumed,
                // and the next token is handled on the next pass. A last lone token therefore
                // still becomes type.
                if ("at".equals(tokens[idx])) {
                    version.setCompiledTime(String.format("%s %s", tokens[++idx], tokens[++idx]));
                    idx++;
                } else {
                    if (idx == tokens.length - 1) {
                        version.setType(token);
                    }
                    idx++;
                }
            } else if ("commit".equals(token)) {
                idx++;
                version.setCompiledVersion(tokens[idx]);
                idx++;
            } else if ("last".equals(token)) {
                idx++;
                if ("mr".equals(tokens[idx])) {
                    version.setLastMr(tokens[++idx]);
                    idx++;
                } else {
                    if (idx == tokens.length - 1) {
                        version.setType(token);
                    }
                    idx++;
                }
            } else {
                if (idx == tokens.length - 1) {
                    version.setType(token);
                    idx++;
                } else {
                    idx++;
                }
            }
        }
        return version;
    }

    /**
     * 获取类型转换器
     *
     * @param column 列
     * @param config 表配置
     * @return 类型转换器
     */
    public static IConvert<Object, Object> getTypeConvert(Column column, TableConfig config) {
        // Without a column or a config, values pass through unchanged. getTableSchema called
        // without a TableConfig gets only such converters.
        if (column == null || config == null) {
            return data -> data;
        }
        // Dispatch is on the java.sql.Types code set in getColumnList, so STRUCT, DISTINCT,
        // INTEGER and any other code not listed pass values through unchanged.
        switch (column.getType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGNVARCHAR:
                return new StringType(config);
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new DecimalType(config);
            case Types.BIT:
                // BIT covers both bit and bool columns, which are told apart by type name; other
                // names under BIT pass through.
                if (column.getTypeName().equals("bit")) {
                    return new BitType(config, column);
                } else if (column.getTypeName().equals("bool")) {
                    return new BoolType(config, column);
                } else {
                    return data -> data;
                }
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIME:
                return new TimeType(config, column);
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIMESTAMP:
                return new TimestampType(config, column);
            case Types.DATE:
                return new DateType(config, column);
            case Types.BIGINT:
                return new BigIntType(config, column);
            case Types.BINARY:
                return new ByteaType(config, column);
            case Types.OTHER:
                return new OtherType(config, column);
            default:
                return data -> data;
        }
    }

    /**
     * 获取连接信息
     *
     * @param params 参数
     * @return 连接信息
     */
    public static String getConnectionInfo(String params) {
        // Doubling single quotes keeps params inside the SQL string literal: a'b becomes set
        // connection_info = 'a''b'.
        return "set connection_info = '" + params.replace("'", "''") + "'";
    }
}
