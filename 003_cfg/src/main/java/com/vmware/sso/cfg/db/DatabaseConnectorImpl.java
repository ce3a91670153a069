/*
 * Builds a JDBC URL for a DatabaseLocation once, at construction, and opens connections to that
 * URL on demand. The constructor picks a driver class and a URL template by database type, loads
 * the driver with Class.forName, and formats the host, port and database name into the template.
 * The URL then stays fixed for the object's life. createConnection passes that URL, together with
 * the user, the password and an Oracle time-zone property, to DriverManager for each new
 * connection.
 */
package com.vmware.sso.cfg.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DatabaseConnectorImpl implements DatabaseConnector {
    /**
     * JDBC URL template for MSSQL (jTDS driver).
     */
    private static final String MSSQL_JDBC_URL =
            "jdbc:jtds:sqlserver://%s:%d;databaseName=%s";
    /**
     * Driver class for MSSQL (jTDS)
     */
    private static final String MSSQL_DRIVER_CLASS =
            "net.sourceforge.jtds.jdbc.Driver";

    /**
     * JDBC URL template for Oracle Database driver.
     */
    private static final String ORACLE_JDBC_URL = "jdbc:oracle:thin:@//%s:%d/%s";
    /**
     * Default driver class for Oracle Database JDBC
     */
    private static final String ORACLE_DRIVER_CLASS =
            "oracle.jdbc.OracleDriver";

    /**
     * JDBC URL template for PostgreSQL JDBC driver.
     */
    private static final String PGSQL_JDBC_URL = "jdbc:postgresql://%s:%d/%s";

    /**
     * Default driver class for PostgreSQL JDBC
     */
    private static final String PGSQL_DRIVER_CLASS = "org.postgresql.Driver";
    /**
     * Set once in the constructor; every connection this object creates uses this URL.
     */
    private final String _jdbcUrl;

    public DatabaseConnectorImpl(DatabaseLocation server)
            throws ClassNotFoundException {
        // Throws ClassNotFoundException when the chosen driver is not on the classpath, and
        // IllegalArgumentException for db2, so no object is built for an unusable type.
        _jdbcUrl = initJdbcUrl(server);
    }

    @Override
    public String getConnectionUrl() {
        return _jdbcUrl;
    }

    @Override
    public Connection createConnection(String username, String password)
            throws SQLException {
        Properties prop = new Properties();
        prop.setProperty("user", username);
        prop.setProperty("password", password);
        // Set for every database type, although only the Oracle driver reads this property name.
        prop.setProperty("oracle.jdbc.timezoneAsRegion", "false");

        return DriverManager.getConnection(_jdbcUrl, prop);
    }

    /**
     * Loads the JDBC driver for the server's database type and builds its JDBC URL.
     */
    private static String initJdbcUrl(DatabaseLocation server)
            throws ClassNotFoundException {
        String driverClass;
        String jdbcUrlTemplate;

        switch (server.getDatabaseType()) {
            case mssql:
                driverClass = MSSQL_DRIVER_CLASS;
                jdbcUrlTemplate = MSSQL_JDBC_URL;
                break;
            case oracle:
                driverClass = ORACLE_DRIVER_CLASS;
                jdbcUrlTemplate = ORACLE_JDBC_URL;
                break;
            case db2:
                // db2 is a known type but is rejected here with a message, rather than falling
                // through to the default branch.
                throw new IllegalArgumentException(
                        "This database type is not supported on this platform: " +
                                server.getDatabaseType().toString());
            case postgres:
                driverClass = PGSQL_DRIVER_CLASS;
                jdbcUrlTemplate = PGSQL_JDBC_URL;
                break;
            default:
                // Reached only for a type value not listed in the cases above.
                throw new IllegalStateException();
        }
        // Loading the class runs the driver's static setup, which registers it with DriverManager
        // before any connection is attempted.
        Class.forName(driverClass);
        return String.format(jdbcUrlTemplate, server.getDatabaseHost(), server.getDatabasePort(), server.getDatabaseName());
    }

}
