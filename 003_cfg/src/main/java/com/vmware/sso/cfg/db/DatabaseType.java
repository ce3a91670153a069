package com.vmware.sso.cfg.db;

/**
 * Database types known to the configuration tools.
 */
public enum DatabaseType {
    mssql,
    oracle,
    db2,
    postgres
}
