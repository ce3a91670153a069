package com.vmware.sso.cfg.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Factory for accessing the database (the factory pattern allows injecting a
 * fake implementation for testing).
 */
public interface JdbcFactory {

    Connection createConnection(String jdbcUrl, String username, String password) throws SQLException;

}
