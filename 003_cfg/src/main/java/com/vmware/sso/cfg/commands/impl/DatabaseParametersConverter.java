/*
 * Turns user-supplied database parameters into DatabaseLocation and DatabaseConfiguration values.
 * The constructor checks that every connection and credential field is present unless the type is
 * embedded, then keeps the parameters for the two conversion methods. toDatabaseLocation fixes
 * embedded to a local postgres instance and otherwise maps the user type onto DatabaseType with a
 * per-type default port. toDatabaseConfiguration reuses that location, adds the credentials and
 * quotes Oracle user names, but refuses embedded. Both results are small immutable holder classes.
 */
package com.vmware.sso.cfg.commands.impl;

import com.vmware.sso.cfg.db.DatabaseConfiguration;
import com.vmware.sso.cfg.db.DatabaseLocation;
import com.vmware.sso.cfg.db.DatabaseType;

import org.apache.commons.lang.Validate;

public class DatabaseParametersConverter {

    /**
     * Filled with the option name of the missing value, giving e.g. Missing required parameter for
     * non-embedded database: `db-host'.
     */
    private static final String PARAM_REQ_MSG_FMT = "Missing required parameter for non-embedded database: `%s'";

    private final DatabaseParameters params;

    /**
     * Validate.notEmpty throws IllegalArgumentException for a null or empty string, so
     * construction stops at the first missing field and no converter is built; the port is not
     * checked here because toDatabaseLocation falls back to a default.
     */
    public DatabaseParametersConverter(DatabaseParameters params) {
        if (params.getDatabaseType() != UserDatabaseType.embedded) {
            // Verify that all parameters are there.
            Validate.notEmpty(params.getDatabaseHost(), String.format(PARAM_REQ_MSG_FMT, "db-host"));
            Validate.notEmpty(params.getDatabaseName(), String.format(PARAM_REQ_MSG_FMT, "db-name"));

            Validate.notEmpty(params.getDbUser(), String.format(PARAM_REQ_MSG_FMT, "db-user"));
            Validate.notEmpty(params.getDbPassword(), String.format(PARAM_REQ_MSG_FMT, "db-password"));

            Validate.notEmpty(params.getDbaUser(), String.format(PARAM_REQ_MSG_FMT, "dba-user"));
            Validate.notEmpty(params.getDbaPassword(), String.format(PARAM_REQ_MSG_FMT, "dba-password"));
        }

        this.params = params;
    }

    /**
     * For non-embedded types the user type's constant name must match a DatabaseType constant, or
     * valueOf throws IllegalArgumentException. A null, zero or negative port selects the type
     * default: oracle with port 0 gives 1521, while port 1600 is kept.
     */
    public DatabaseLocation toDatabaseLocation() {
        final DatabaseLocation location;

        // Embedded resolves to postgres on localhost:5432 with database ssodb, ignoring any host,
        // port or name the user gave.
        if (UserDatabaseType.embedded.equals(params.getDatabaseType())) {
            // For embedded database, some parameters are hard-coded:
            location = new DatabaseLocationPojo(DatabaseType.postgres, "localhost", 5432, "ssodb");
        } else {
            // Normal database: check, if we have a non-default port.

            final DatabaseType actualDbType = DatabaseType.valueOf(params.getDatabaseType().toString());

            // Let's build a real location.
            int actualPort = (params.getDatabasePort() != null && params.getDatabasePort() > 0) ? params.getDatabasePort()
                    : getDefaultPortForDb(actualDbType);

            location = new DatabaseLocationPojo(actualDbType, params.getDatabaseHost(), actualPort, params.getDatabaseName());

        }

        return location;
    }

    /**
     * Throws IllegalStateException for embedded before any location is built; otherwise user names
     * are escaped by the resolved type, so an Oracle user scott becomes "scott", while passwords
     * pass through unchanged.
     */
    public DatabaseConfiguration toDatabaseConfiguration() {
        if (UserDatabaseType.embedded.equals(params.getDatabaseType())) {
            throw new IllegalStateException("Cannot automatically deduce authentication parameters for database `embedded'");
        }

        DatabaseLocation dbLocation = toDatabaseLocation();

        return new DatabaseConfigurationPojo(dbLocation, escapeDbUsername(dbLocation.getDatabaseType(), params.getDbUser()), params.getDbPassword(),
                escapeDbUsername(dbLocation.getDatabaseType(), params.getDbaUser()), params.getDbaPassword());
    }

    /**
     * Only Oracle names are wrapped in double quotes, which keeps their case when used as
     * identifiers; other types get the name back as is.
     */
    private static String escapeDbUsername(DatabaseType dbType, String username) {
        final String escaped;

        if (DatabaseType.oracle.equals(dbType)) {
            // Oracle users are case-sensitive: protect them!:
            escaped = "\"" + username + "\"";
        } else {
            escaped = username;
        }

        return escaped;
    }

    /**
     * Default ports per type, used when no positive port was given; a DatabaseType constant not
     * listed here reaches the default branch and throws IllegalStateException.
     */
    private static int getDefaultPortForDb(DatabaseType dbType) {
        final int retval;
        switch (dbType) {
        case mssql:
            retval = 1433;
            break;
        case oracle:
            retval = 1521;
            break;
        case db2:
            retval = 50000;
            break;
        case postgres:
            retval = 5432;
            break;
        default:
            throw new IllegalStateException(String.format("Incomplete implementation: unhandle db type: %s", dbType));
        }

        return retval;
    }

    /**
     * Immutable location value returned by toDatabaseLocation.
     */
    private static final class DatabaseLocationPojo implements DatabaseLocation {

        public DatabaseLocationPojo(DatabaseType databaseType, String databaseHost, int databasePort, String databaseName) {
            this.databaseType = databaseType;
            this.databaseHost = databaseHost;
            this.databasePort = databasePort;
            this.databaseName = databaseName;
        }

        @Override
        public DatabaseType getDatabaseType() {
            return databaseType;
        }

        @Override
        public String getDatabaseHost() {
            return databaseHost;
        }

        @Override
        public int getDatabasePort() {
            return databasePort;
        }

        @Override
        public String getDatabaseName() {
            return databaseName;
        }

        private final DatabaseType databaseType;

        private final String databaseHost;

        private final int databasePort;

        private final String databaseName;

    }

    /**
     * Immutable configuration that answers location getters by delegating to the wrapped
     * DatabaseLocation and stores the credentials itself.
     */
    private static final class DatabaseConfigurationPojo implements DatabaseConfiguration {

        public DatabaseConfigurationPojo(DatabaseLocation server, String dbUser, String dbPassword, String dbaUser, String dbaPassword) {
            this.server = server;
            this.dbUser = dbUser;
            this.dbPassword = dbPassword;
            this.dbaUser = dbaUser;
            this.dbaPassword = dbaPassword;
        }

        @Override
        public DatabaseType getDatabaseType() {
            return server.getDatabaseType();
        }

        @Override
        public String getDatabaseHost() {
            return server.getDatabaseHost();
        }

        @Override
        public int getDatabasePort() {
            return server.getDatabasePort();
        }

        @Override
        public String getDatabaseName() {
            return server.getDatabaseName();
        }

        @Override
        public String getDbUser() {
            return dbUser;
        }

        @Override
        public String getDbPassword() {
            return dbPassword;
        }

        @Override
        public String getDbaUser() {
            return dbaUser;
        }

        @Override
        public String getDbaPassword() {
            return dbaPassword;
        }

        private final DatabaseLocation server;

        private final String dbUser;

        private final String dbPassword;

        private final String dbaUser;

        private final String dbaPassword;

    }
}
