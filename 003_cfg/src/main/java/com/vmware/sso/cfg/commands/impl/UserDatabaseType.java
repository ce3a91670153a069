/*
 * Database kinds accepted by the db-type option.
 */
package com.vmware.sso.cfg.commands.impl;

public enum UserDatabaseType {
    mssql, oracle, embedded
}
