/*
 * Declares database connection options as annotated getters, each mapped to a long command-line
 * name; only the database type is required, and both passwords are flagged secret.
 */
package com.vmware.sso.cfg.commands.impl;

import com.vmware.sso.cfg.commands.params.Parameter;

public interface DatabaseParameters {

    /**
     * The value must be one of the UserDatabaseType constants.
     */
    @Parameter(longName = "db-type",//
    required = true,//
    description = "The database type. One of mssql, oracle, embedded." //
    )
    public UserDatabaseType getDatabaseType();

    @Parameter(longName = "db-host",//
    required = false,//
    description = "Hostname or IP addess of the database server. Required only if `db-type' is not `embedded'" //
    )
    public String getDatabaseHost();

    /**
     * Integer rather than int, so an omitted port can be represented as null.
     */
    @Parameter(longName = "db-port",//
    required = false,//
    description = "TODO" //
    )
    public Integer getDatabasePort();

    @Parameter(longName = "db-name",//
    required = false,//
    description = "TODO" //
    )
    public String getDatabaseName();

    @Parameter(longName = "db-user",//
    required = false,//
    description = "todo" //
    )
    public String getDbUser();

    @Parameter(longName = "db-password", secret = true,//
    required = false,//
    description = "todo" //
    )
    public String getDbPassword();

    @Parameter(longName = "dba-user",//
    required = false,//
    description = "todo" //
    )
    public String getDbaUser();

    @Parameter(longName = "dba-password",//
    secret = true,//
    required = false,//
    description = "todo" //
    )
    public String getDbaPassword();

}
