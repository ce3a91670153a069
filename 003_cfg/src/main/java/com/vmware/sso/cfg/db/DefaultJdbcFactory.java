/*
 * Opens a JDBC connection through DriverManager, which picks the driver by the URL, passing the
 * user name and password as connection properties.
 */
package com.vmware.sso.cfg.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultJdbcFactory implements JdbcFactory {

    private static final Log _log = LogFactory.getLog(DefaultJdbcFactory.class);

    @Override
    public Connection createConnection(String jdbcUrl, String username, String password) throws SQLException {
        // Only the URL is logged, at trace level.
        _log.trace("Connecting to: " + jdbcUrl);

        Properties prop = new Properties();
        prop.setProperty("user", username);
        prop.setProperty("password", password);
        // This option is set for every URL, not only for Oracle ones.
        prop.setProperty("oracle.jdbc.timezoneAsRegion", "false");

        return DriverManager.getConnection(jdbcUrl, prop);
    }

}
