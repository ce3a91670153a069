/*
 * Checks how DatabaseParametersConverter turns DatabaseParameters, as a caller hands them in, into
 * a DatabaseLocation or a DatabaseConfiguration. params() backs each getter with a map key, so a
 * missing key reads as null, and full() fills every key except the port. The tests expect three
 * things: the embedded type maps to a local postgres database with no configuration; server types
 * use a default port for their type unless one is given; and oracle user names are wrapped in
 * double quotes. The constructor must also reject any missing required parameter.
 */
package com.vmware.sso.cfg.commands.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.sso.cfg.db.DatabaseConfiguration;
import com.vmware.sso.cfg.db.DatabaseLocation;
import com.vmware.sso.cfg.db.DatabaseType;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DatabaseParametersConverterTest {

    /** Parameters as a caller hands them in. */
    static DatabaseParameters params(final Map<String, Object> v) {
        // An absent key returns null; each cast assumes the key holds the type its getter returns.
        return new DatabaseParameters() {
            public UserDatabaseType getDatabaseType() { return (UserDatabaseType) v.get("db-type"); }
            public String getDatabaseHost() { return (String) v.get("db-host"); }
            public Integer getDatabasePort() { return (Integer) v.get("db-port"); }
            public String getDatabaseName() { return (String) v.get("db-name"); }
            public String getDbUser() { return (String) v.get("db-user"); }
            public String getDbPassword() { return (String) v.get("db-password"); }
            public String getDbaUser() { return (String) v.get("dba-user"); }
            public String getDbaPassword() { return (String) v.get("dba-password"); }
        };
    }

    /**
     * db-port is not set, so conversions fall back to the default port for the type.
     */
    static Map<String, Object> full(UserDatabaseType type) {
        Map<String, Object> v = new HashMap<>();
        v.put("db-type", type);
        v.put("db-host", "db.example");
        v.put("db-name", "rsa");
        v.put("db-user", "RsaUser");
        v.put("db-password", "p1");
        v.put("dba-user", "RsaDba");
        v.put("dba-password", "p2");
        return v;
    }

    @Test
    void embeddedIsTheLocalSsodb() {
        Map<String, Object> v = new HashMap<>();
        // Only the type is set, so the embedded case must need no host, name or credentials.
        v.put("db-type", UserDatabaseType.embedded);
        DatabaseParametersConverter converter = new DatabaseParametersConverter(params(v));
        DatabaseLocation l = converter.toDatabaseLocation();
        assertEquals(DatabaseType.postgres, l.getDatabaseType());
        // Joining the three parts checks host, port and name at once: localhost, 5432 and ssodb.
        assertEquals("localhost:5432/ssodb", l.getDatabaseHost() + ":" + l.getDatabasePort() + "/" + l.getDatabaseName());
        // An embedded database yields a location but no configuration.
        assertThrows(IllegalStateException.class, converter::toDatabaseConfiguration);
    }

    @Test
    void portsDefaultPerTypeAndOracleUsersAreQuoted() {
        DatabaseConfiguration mssql = new DatabaseParametersConverter(params(full(UserDatabaseType.mssql))).toDatabaseConfiguration();
        assertEquals(1433, mssql.getDatabasePort());
        assertEquals("RsaUser", mssql.getDbUser());
        DatabaseConfiguration oracle = new DatabaseParametersConverter(params(full(UserDatabaseType.oracle))).toDatabaseConfiguration();
        assertEquals(1521, oracle.getDatabasePort());
        // Oracle user and dba names gain surrounding double quotes, while mssql names stay as they
        // were given.
        assertEquals("\"RsaUser\"", oracle.getDbUser());
        assertEquals("\"RsaDba\"", oracle.getDbaUser());
        Map<String, Object> v = full(UserDatabaseType.mssql);
        // An explicit port overrides the mssql default of 1433.
        v.put("db-port", 2433);
        assertEquals(2433, new DatabaseParametersConverter(params(v)).toDatabaseLocation().getDatabasePort());
    }

    @Test
    void eachParameterIsRequiredForAServerDatabase() {
        // Each round starts from a full oracle map and removes one key. The constructor itself
        // must throw, with that key named between a backtick and a quote.
        for (String name : new String[] { "db-host", "db-name", "db-user", "db-password", "dba-user", "dba-password" }) {
            Map<String, Object> v = full(UserDatabaseType.oracle);
            v.remove(name);
            assertEquals("Missing required parameter for non-embedded database: `" + name + "'",
                    assertThrows(IllegalArgumentException.class, () -> new DatabaseParametersConverter(params(v))).getMessage());
        }
    }
}
