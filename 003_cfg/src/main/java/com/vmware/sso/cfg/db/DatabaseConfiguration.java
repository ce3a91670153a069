/*
 * Extends a database location with the credentials of a regular user and of a DBA account.
 */
package com.vmware.sso.cfg.db;

/**
 * Database configuration.
 */
public interface DatabaseConfiguration extends DatabaseLocation {
    String getDbUser();

    String getDbPassword();

    String getDbaUser();

    String getDbaPassword();
}
