/*
 * Host, port, name and type that identify the database server to connect to.
 */
package com.vmware.sso.cfg.db;

/**
 * Database connectivity parameters.
 */
public interface DatabaseLocation {
    DatabaseType getDatabaseType();

    String getDatabaseHost();

    int getDatabasePort();

    String getDatabaseName();
}
