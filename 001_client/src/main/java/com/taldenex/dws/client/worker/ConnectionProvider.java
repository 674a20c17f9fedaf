/*
 * Keeps one JDBC connection per instance and opens it only when first needed. With no driver name
 * configured it uses DriverManager; otherwise it uses the named Driver, either one already
 * registered or one loaded through the context class loader. getOrInitConnection returns the
 * cached connection unless it is older than the configured max use time or fails a validity check,
 * in which case it is closed and reopened. Every connection it returns has auto-commit turned on.
 * close nulls the connection so the next call reopens it, and refresh only records activity time
 * for idle tracking.
 */
package com.taldenex.dws.client.worker;

import com.taldenex.dws.client.DwsConfig;

import java.io.Closeable;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接提供者
 **/
public class ConnectionProvider implements Closeable, Serializable {
    private static final Logger log = LoggerFactory.getLogger(ConnectionProvider.class);
    private transient Driver loadedDriver;
    private transient Connection connection;
    private final DwsConfig config;
    /**
     * Reset by initConnection after each successful open; connectionUseTime measures the
     * connection's age from it.
     */
    private long connectionStartTime = System.currentTimeMillis();
    private long lastActive = System.currentTimeMillis();

    static {
        // Touching DriverManager forces its class initialization, which loads drivers registered
        // through the service loader before loadDriver looks through them.
        DriverManager.getDrivers();
    }

    public void refresh() {
        lastActive = System.currentTimeMillis();
    }

    public long getLastActive() {
        return lastActive;
    }

    private static Driver loadDriver(String driverName) throws SQLException, ClassNotFoundException {
        // 遍历系统中的JDBC驱动程序
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        // Matching is by exact class name, so an already registered instance is reused rather than
        // a second one being created.
        while (drivers.hasMoreElements()) {
            // 获取下一个驱动程序
            Driver driver = drivers.nextElement();
            // 检查驱动程序类的名称是否与我们要加载的驱动程序类的名称相同
            if (driver.getClass().getName().equals(driverName)) {
                // 返回已加载的驱动程序
                return driver;
            }
        }

        // A missing class surfaces as ClassNotFoundException to the caller; the class is
        // initialized so any static registration it does runs.
        Class<?> clazz = Class.forName(driverName, true, Thread.currentThread().getContextClassLoader());

        try {
            // Any instantiation failure is wrapped as SQLException so callers only see the two
            // declared exception types.
            return (Driver) clazz.newInstance();
        } catch (Exception ex) {
            throw new SQLException("Fail to create driver of class " + driverName, ex);
        }
    }

    private Driver getLoadedDriver() throws SQLException, ClassNotFoundException {
        // Cached per instance; the field is transient, so a deserialized provider loads the driver
        // again on first use.
        if (loadedDriver == null) {
            loadedDriver = loadDriver(config.getDriverName());
        }
        return loadedDriver;
    }

    public ConnectionProvider(DwsConfig config) {
        this.config = config;
    }

    /**
     * 检查
     *
     * @return 如果连接是否有效
     * @throws SQLException 异常
     */
    public boolean isConnectionValid() throws SQLException {
        return connection != null && connection.isValid(config.getConnectionCheckTimeoutSeconds());
    }

    /**
     * 获取连接
     *
     * @return 连接
     * @throws SQLException           异常
     * @throws ClassNotFoundException 异常
     */
    public Connection getOrInitConnection() throws SQLException, ClassNotFoundException {
        Connection tmp = getConnection();
        // Applied on every call, including a reused connection, so auto-commit disabled elsewhere
        // does not carry into the next use.
        if (!tmp.getAutoCommit()) {
            tmp.setAutoCommit(true);
        }
        return tmp;
    }

    private Connection getConnection() throws SQLException, ClassNotFoundException {
        if (connection != null) {
            // Age is checked first, so isValid runs only for young connections. Example: max use
            // time 3600 and a connection opened 3601 s ago is reset even if still valid.
            return connectionUseTime() > config.getConnectionMaxUseTimeSeconds() || !isConnectionValid() ?
                    restConnection() : connection;
        } else {
            initConnection();
            return connection;
        }
    }

    private void initConnection() throws SQLException, ClassNotFoundException {
        // Without a driver name, DriverManager picks the driver by URL.
        if (config.getDriverName() == null) {
            connection = DriverManager.getConnection(config.getUrl(), config.getUsername(), config.getPassword());
        } else {
            Driver driver = getLoadedDriver();
            Properties info = new Properties();
            info.setProperty("user", config.getUsername());
            info.setProperty("password", config.getPassword());
            connection = driver.connect(config.getUrl(), info);
            // Driver.connect returns null when it does not accept the URL; this is reported with
            // SQLState 08001.
            if (connection == null) {
                throw new SQLException("No suitable driver found for " + config.getUrl(), "08001");
            }
        }

        // Set only after a successful open, so a failed open leaves the old start time.
        connectionStartTime = System.currentTimeMillis();
    }

    @Override
    public void close() {
        if (connection != null) {
            log.warn("connection close. url = {}, use time = {}, idle time = {}",
                    config.getUrl(),
                    connectionUseTime(),
                    (System.currentTimeMillis() - lastActive)
            );
            try {
                connection.close();
            } catch (SQLException e) {
                log.warn("JDBC connection close failed.", e);
            } finally {
                // Nulled even when close throws, so the next getConnection opens a fresh
                // connection instead of reusing a broken one.
                connection = null;
            }
        }
    }

    /**
     * 重置连接
     *
     * @return 新连接
     * @throws SQLException           数据库异常
     * @throws ClassNotFoundException 反射异常
     */
    public Connection restConnection() throws SQLException, ClassNotFoundException {
        // Going through getOrInitConnection means the new connection also gets auto-commit set.
        close();
        return getOrInitConnection();
    }

    /**
     * 获取连接使用时间
     *
     * @return 连接使用时间（秒）
     */
    private long connectionUseTime() {
        // Integer division truncates, e.g. 2999 ms counts as 2 seconds.
        return (System.currentTimeMillis() - connectionStartTime) / 1000;
    }
}
