/*
 * Holds one lazily opened JDBC connection built from a DwsConfig and reopens it when it passes its
 * maximum use time or fails a validity check. Callers get the connection through
 * getOrInitConnection, and they are expected to call refresh so that checkIdle can close the
 * connection after too long without activity. State tied to the current session, such as temp
 * table names per schema and groups already dispatched, lives beside the connection and is cleared
 * when a new one opens. Child providers, one per data node, are built with rewritten URLs and are
 * closed and idle-checked together with this provider.
 */
package com.taldenex.dws.client.worker;

import static com.taldenex.dws.client.config.DwsClientConfigs.CLIENT_NAME;
import static com.taldenex.dws.client.config.DwsClientConfigs.DISABLE_AUTO_CONFIG_INTERNAL_PRIVATE_IP;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_CONNECTION_CHECK_TIMEOUT;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_CONNECTION_MAX_IDLE;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_CONNECTION_MAX_USE_TIME;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_DRIVER;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_IS_DN;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_PASSWORD;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_URL;
import static com.taldenex.dws.client.config.DwsClientConfigs.JDBC_USERNAME;
import static com.taldenex.dws.client.config.DwsClientConfigs.TIMEOUT_SQL_STATEMENT;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taldenex.dws.client.DwsConfig;
import com.taldenex.dws.client.config.DwsClientConfigs;
import com.taldenex.dws.client.exception.DwsClientException;
import com.taldenex.dws.client.exception.ExceptionCode;
import com.taldenex.dws.client.exception.InvalidException;
import com.taldenex.dws.client.model.DataNode;
import com.taldenex.dws.client.model.TableName;
import com.taldenex.dws.client.model.TableSchema;
import com.taldenex.dws.client.util.JdbcUtil;
import com.taldenex.dws.client.util.LocalUtil;

import java.io.Closeable;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Connection provider
 */
@Slf4j
public class ConnectionProvider implements Closeable, Serializable {

    private static final long serialVersionUID = 5367360217481310562L;

    static {
        // Touching DriverManager here runs its class initialization, so the drivers it discovers
        // are registered before loadDriver scans the list.
        DriverManager.getDrivers();
    }

    /**
     * Marks the time of last use for checkIdle, which otherwise measures idleness from when the
     * connection was opened.
     */
    public void refresh() {
        this.lastActive = System.currentTimeMillis();
    }


    /**
     * An already registered driver whose class name matches exactly is reused. Otherwise the class
     * is loaded and initialized through the thread context class loader and a fresh instance is
     * created. Instantiation errors are wrapped in SQLException, while ClassNotFoundException
     * propagates.
     */
    private static Driver loadDriver(String name) throws SQLException, ClassNotFoundException {
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            if (driver.getClass().getName().equals(name)) {
                return driver;
            }
        }
        // reflection to newInstance
        Class<?> driverClass = Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        try {
            return (Driver) driverClass.newInstance();
        } catch (Exception ex) {
            throw new SQLException("Fail to create driver of class " + name, ex);
        }
    }

    /**
     * Transient, so after deserialization it is null and getLoadedDriver loads it again on first
     * use.
     */
    private transient Driver loadedDriver;

    private Driver getLoadedDriver() throws SQLException, ClassNotFoundException {
        if (loadedDriver == null) {
            loadedDriver = loadDriver(config.get(JDBC_DRIVER));
        }
        return loadedDriver;
    }

    private final DwsConfig config;
    /**
     * Transient, so a deserialized provider opens a new connection on its next getConnection.
     */
    private transient Connection connection;

    private long connectionStartTime = System.currentTimeMillis();
    /**
     * A value of -1 means no connection is open, and checkIdle skips the idle test while the value
     * is not positive.
     */
    private long lastActive = -1;

    /**
     * Group names already sent to dispatchBucket on the current connection.
     */
    private final Set<String> dispatchBucketCache = new HashSet<>();

    /**
     * Temp tables exist only on the connection that created them, so this map is cleared whenever
     * a connection is opened or closed.
     */
    private final Map<TableSchema, String> tempTableSchemaMap = new ConcurrentHashMap<>();
    private final Map<DataNode, ConnectionProvider> dnConnectionMap = new ConcurrentHashMap<>();

    public ConnectionProvider(DwsConfig config) {
        this.config = config;
    }

    public boolean isConnectionValid() throws SQLException {
        // The timeout is truncated to whole seconds, so a sub-second setting becomes 0, which
        // isValid treats as no timeout.
        return connection != null && connection.isValid((int) config.get(JDBC_CONNECTION_CHECK_TIMEOUT).getSeconds());
    }

    /**
     * Auto-commit is forced back on unless LocalUtil.ignoreTransaction() says otherwise, and every
     * failure comes out as a DwsClientException.
     */
    public Connection getOrInitConnection() throws DwsClientException {
        try {
            Connection tmp = getConnection();
            if (!LocalUtil.ignoreTransaction()) {
                if (!tmp.getAutoCommit()) {
                    tmp.setAutoCommit(true);
                }
            }
            return tmp;
        } catch (Exception e) {
            throw DwsClientException.fromException(e);
        }
    }

    private Connection getConnection() throws Exception {
        if (connection != null) {
            // Ages are compared in seconds. For example, with a maximum use time of 3600 s, a
            // connection opened 3700 s ago is closed and reopened without being checked. The
            // validity round trip only runs while the connection is younger than the limit.
            return connectionUseTime() > config.get(JDBC_CONNECTION_MAX_USE_TIME).getSeconds() || !isConnectionValid() ? restConnection() : connection;
        } else {
            initConnection();
            return connection;
        }
    }

    private void initConnection() throws SQLException, ClassNotFoundException {
        // Caches are cleared before connecting because their entries describe the previous
        // session.
        tempTableSchemaMap.clear();
        dispatchBucketCache.clear();
        Driver loadedDriver = getLoadedDriver();
        Properties info = new Properties();
        info.setProperty("user", config.get(JDBC_USERNAME));
        info.setProperty("password", config.get(JDBC_PASSWORD));
        connection = loadedDriver.connect(config.get(JDBC_URL), info);
        // Driver.connect returns null when it does not accept the URL, and this is reported with
        // SQLState 08001.
        if (connection == null) {
            throw new SQLException("No suitable driver found for " + config.get(JDBC_URL), "08001");
        }
        // The timeout is sent in milliseconds, so a 30 s setting becomes "SET statement_timeout =
        // 30000".
        JdbcUtil.executeSql(connection, String.format("SET statement_timeout = %s", config.get(TIMEOUT_SQL_STATEMENT).toMillis()));
        // JDBC_IS_DN is set on configs built by getDnConnection.
        if (config.get(JDBC_IS_DN)) {
            JdbcUtil.executeSql(connection, "SET xc_maintenance_mode = on");
        }
        try {
            // Looks up a declared method named getConnectionInfo on the driver's concrete
            // connection class by reflection. Its JSON result, tagged with the client name, is
            // sent back through JdbcUtil. Any failure, including the method being absent, is only
            // logged, and the connection stays usable.
            Method getConnectionInfo = Arrays.stream(connection.getClass().getDeclaredMethods()).filter(item -> item.getName().equals("getConnectionInfo")).findAny().get();
            getConnectionInfo.setAccessible(true);
            JSONObject connectionInfo = JSON.parseObject((String) getConnectionInfo.invoke(connection, true));
            connectionInfo.put("source", config.get(CLIENT_NAME));
            JdbcUtil.executeSql(connection, JdbcUtil.getConnectionInfo(connectionInfo.toJSONString()));
        } catch (Exception e) {
            log.info("set connection info fail.", e);
        }
        // Both timestamps are set only after setup succeeds, so use time and idle time count from
        // a ready connection.
        connectionStartTime = System.currentTimeMillis();
        lastActive = System.currentTimeMillis();
    }

    @Override
    public void close() {
        if (connection != null) {
            log.warn("connection close. url = {}, use time = {}, idle time = {}", config.get(JDBC_URL), connectionUseTime(), System.currentTimeMillis() - lastActive);
            try {
                connection.close();
            } catch (Exception e) {
                log.warn("JDBC connection close failed.", e);
            } finally {
                // Done in finally so that a failed close still drops the reference, and the next
                // getConnection opens a new connection.
                connection = null;
                tempTableSchemaMap.clear();
            }
        }
        if (!dnConnectionMap.isEmpty()) {
            // Children are closed but stay in the map, so getDnConnection can hand them out again
            // and they reopen on demand.
            for (ConnectionProvider value : dnConnectionMap.values()) {
                value.close();
            }
        }
        // With -1 here, checkIdle will not close this provider a second time.
        lastActive = -1;
    }

    /**
     * Returns true only when this provider closed itself. For example, with a maximum idle of 60 s
     * and lastActive 90 s ago, close runs, which also closes the children. Otherwise each child is
     * checked recursively, and the children that closed are removed from the map so that a later
     * getDnConnection builds them anew.
     */
    public boolean checkIdle() {
        if (lastActive > 0 && System.currentTimeMillis() - lastActive > config.get(JDBC_CONNECTION_MAX_IDLE).toMillis()) {
            close();
            return true;
        }
        Set<DataNode> removes = new HashSet<>();
        for (Entry<DataNode, ConnectionProvider> entry : dnConnectionMap.entrySet()) {
            if (entry.getValue().checkIdle()) {
                removes.add(entry.getKey());
            }
        }
        for (DataNode node : removes) {
            dnConnectionMap.remove(node);
        }
        return false;
    }

    public Connection restConnection() throws DwsClientException {
        close();
        return getOrInitConnection();
    }

    /**
     * Elapsed time in whole seconds, truncated.
     */
    private long connectionUseTime() {
        return (System.currentTimeMillis() - connectionStartTime) / 1000;
    }

    public String getTempTable(TableSchema tableSchema) {
        // The table is created at most once per schema per connection and is named
        // tmp_<table>_<current millis>. If creation throws, computeIfAbsent stores nothing, so the
        // next call tries again.
        return tempTableSchemaMap.computeIfAbsent(tableSchema, table -> {
            TableName tableName = table.getTableName();
            String name = String.format("tmp_%s_%s", tableName.getTableName(), System.currentTimeMillis());
            String sql = JdbcUtil.getCreateTempTableSql(tableName.getFullName(), name);
            log.info("init temp table {}, sql = {}", name, sql);
            try {
                JdbcUtil.executeSql(getConnection(), sql);
            } catch (Exception e) {
                log.error("init temp table fail. {}", name, e);
                throw new InvalidException(e.getMessage());
            }
            return name;
        });
    }

    public ConnectionProvider getDnConnection(DataNode node) {
        ConnectionProvider connectionProvider = dnConnectionMap.get(node);
        if (connectionProvider != null) {
            return connectionProvider;
        }
        // A copy is used so that setting the URL and DN flag does not change this provider's
        // config.
        DwsConfig dnConfig = this.config.copyGlobal();
        String[] split = this.config.get(JDBC_URL).split("//");
        String database = split[1].substring(split[1].indexOf("/"));
        String host = node.isPrimary() ? node.getHost() : node.getHost1();
        Map<String, String> ipMap = new HashMap<>();
        // Queries run through this provider's current connection, which must already be open.
        getIpMaps(node, ipMap);
        if (database.contains("?")) {
            database += "&ApplicationName=dwsclient";
        } else {
            database += "?ApplicationName=dwsclient";
        }
        String url = String.format("%s//%s:%s%s", split[0], ipMap.getOrDefault(host, host), node.isPrimary() ? node.getPort() : node.getPort1(), database);
        log.info("create dn jdbc connection node= {}, url = {}", node, url);
        dnConfig.with(JDBC_URL, url);
        dnConfig.with(JDBC_IS_DN, true);
        // If two callers race, only one provider is kept in the map and returned.
        return dnConnectionMap.computeIfAbsent(node, dataNode -> new ConnectionProvider(dnConfig));
    }

    private void getIpMaps(DataNode node, Map<String, String> ipMap) {
        // Configured pairs look like "a:b;c:d", mapping internal address a to private address b.
        // Each side is trimmed.
        String ips = config.get(DwsClientConfigs.NETWORK_INTERNAL_PRIVATE_IP);
        if (ips != null) {
            for (String ip : ips.split(";")) {
                String[] inAndPri = ip.split(":");
                ipMap.put(inAndPri[0].trim(), inAndPri[1].trim());
            }
        }

        // Unless disabled, rows from pgxc_node_ips are added on top, replacing any configured pair
        // with the same internal address.
        if (config.get(DISABLE_AUTO_CONFIG_INTERNAL_PRIVATE_IP)) {
            return;
        }

        try (Statement statement = connection.createStatement()) {
            try (ResultSet resultSet = statement.executeQuery("select internalIp, privateIp from public.pgxc_node_ips")) {
                while (resultSet.next()) {
                    String internalIp = resultSet.getString(1);
                    String privateIp = resultSet.getString(2);
                    ipMap.put(internalIp, privateIp);
                }
            }
        } catch (Exception e) {
            ExceptionCode code = DwsClientException.fromException(e).getCode();
            // A missing table only skips automatic mapping, while any other error stops building
            // the data node connection.
            if (code == ExceptionCode.TABLE_NOT_FOUND) {
                log.info("not find table pgxc_node_ips, will skip internalIp to privateIp mapping, if connection datanode fail, please configuration it.");
            } else {
                log.error("get internalIp to privateIp mapping from pgxc_node_ips fail.", e);
                throw new InvalidException(e);
            }
        }
    }

    public void cleanTempTable(TableSchema tableSchema) {
        // Only forgets the name, so the next getTempTable creates a new table. The old table is
        // not dropped here.
        tempTableSchemaMap.remove(tableSchema);
    }

    public void dispatchBucket(String groupName) throws DwsClientException {
        // Each group is dispatched at most once per connection, because initConnection clears this
        // cache.
        if (dispatchBucketCache.contains(groupName)) {
            return;
        }
        try {
            JdbcUtil.executeSql(connection, String.format("select pgxc_dispatch_bucket_map_with_csn('%s', txid_current_csn()::text::xid, true)", groupName));
        } catch (Exception e) {
            log.error("", e);
        } finally {
            // Added even when the call fails, so a failed group is not retried until a new
            // connection clears the cache.
            dispatchBucketCache.add(groupName);
        }
    }
}
