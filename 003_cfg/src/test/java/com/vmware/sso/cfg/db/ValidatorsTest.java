/*
 * Runs MssqlValidator and OracleValidator against an in-memory H2 database, in the matching
 * compatibility mode, that holds the catalog tables they query. connector() compares credentials
 * with the accounts map and, on a mismatch, throws an SQLException carrying loginFailureState.
 * Each test therefore steers the result by changing accounts, userPassword, loginFailureState,
 * memberFlag and the table contents between validate calls, and expects each setup to map to one
 * DatabaseTestReturnCode. The listener socket supplies an open port for config(); closing it
 * leaves a port with nothing listening.
 */
package com.vmware.sso.cfg.db;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The MSSQL and Oracle checks over an in-memory H2 database holding what they query. */
public class ValidatorsTest {
    /**
     * Static because H2 calls isMember as a static Java function. Tests set it to 1 or 0 to make
     * is_member report membership or not.
     */
    static int memberFlag;

    /** {@code is_member(role)} of SQL Server. */
    public static int isMember(String role) {
        return memberFlag;
    }

    /**
     * Only its port is used. A new listener is opened before each test and closed after it.
     */
    private ServerSocket listener;
    private final Map<String, String> accounts = new HashMap<>();
    /**
     * The SQLState attached to a failed login. The tests show 28000 leading to an authentication
     * failure code, while other states lead to other codes.
     */
    private String loginFailureState = "28000";
    /**
     * Set by each test before its first connection.
     */
    private String url;
    /**
     * The password config() reports for rsa_user. Changing it makes the user login fail while the
     * dba login still succeeds.
     */
    private String userPassword = "pu";

    @BeforeEach
    void listen() throws Exception {
        listener = new ServerSocket(0);
        // The credentials the connector accepts, matching config(): rsa_user with pu and rsa_dba
        // with pd.
        accounts.put("rsa_user", "pu");
        accounts.put("rsa_dba", "pd");
    }

    @AfterEach
    void close() throws Exception {
        listener.close();
    }

    /**
     * Opens its own connection to url, without the credential check, to set up or change tables.
     */
    private void sql(String... statements) throws SQLException {
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            for (String st : statements) {
                s.execute(st);
            }
        }
    }

    private DatabaseConnector connector() {
        return new DatabaseConnector() {
            public String getConnectionUrl() {
                return url;
            }

            public Connection createConnection(String user, String password) throws SQLException {
                // An unknown user or a wrong password throws with loginFailureState. A match
                // connects to the same url whatever the user.
                if (!password.equals(accounts.get(user))) {
                    throw new SQLException("Login failed for " + user, loginFailureState);
                }
                return DriverManager.getConnection(url);
            }
        };
    }

    private DatabaseConfiguration config(final DatabaseType type, final String dba, final int port) {
        return new DatabaseConfiguration() {
            public DatabaseType getDatabaseType() { return type; }
            public String getDatabaseHost() { return "127.0.0.1"; }
            public int getDatabasePort() { return port; }
            public String getDatabaseName() { return "rsa"; }
            public String getDbUser() { return "rsa_user"; }
            public String getDbPassword() { return userPassword; }
            public String getDbaUser() { return dba; }
            public String getDbaPassword() { return "pd"; }
        };
    }

    /**
     * Each call builds a fresh validator with the current listener's port, so a replaced listener
     * is picked up.
     */
    private DatabaseTestReturnCode mssql() {
        return new MssqlValidator(config(DatabaseType.mssql, "rsa_dba", listener.getLocalPort()), connector()).validate().getCode();
    }

    private DatabaseTestReturnCode oracle() {
        return new OracleValidator(config(DatabaseType.oracle, "rsa_dba", listener.getLocalPort()), connector()).validate().getCode();
    }

    @Test
    void mssqlPassesAndNamesEachFailure() throws Exception {
        // DATABASE_TO_LOWER folds unquoted names to lower case, matching the lower-case
        // sys.filegroups and is_member names. DB_CLOSE_DELAY=-1 keeps the in-memory database alive
        // between connections.
        url = "jdbc:h2:mem:mssql;MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
        // Both the PRIMARY and RSA_INDEX filegroups exist and is_member is bound to isMember, so
        // with memberFlag at 1 every check passes.
        sql("CREATE SCHEMA IF NOT EXISTS sys", "CREATE TABLE sys.filegroups (name VARCHAR(64))",
                "INSERT INTO sys.filegroups VALUES ('PRIMARY'), ('RSA_INDEX')",
                "CREATE ALIAS is_member FOR 'com.vmware.sso.cfg.db.ValidatorsTest.isMember'");
        memberFlag = 1;
        assertEquals(DatabaseTestReturnCode.Success, mssql());

        // Naming rsa_user as the dba as well gives SameUserAndDba.
        assertEquals(DatabaseTestReturnCode.SameUserAndDba,
                new MssqlValidator(config(DatabaseType.mssql, "rsa_user", listener.getLocalPort()), connector()).validate().getCode());
        // Closing the listener leaves its port with nothing listening, which gives
        // NetworkConnectionFailure. A new listener is then opened for the following checks and for
        // close() in @AfterEach.
        int closed = listener.getLocalPort();
        listener.close();
        assertEquals(DatabaseTestReturnCode.NetworkConnectionFailure,
                new MssqlValidator(config(DatabaseType.mssql, "rsa_dba", closed), connector()).validate().getCode());
        listener = new ServerSocket(0);

        // A wrong dba password with state 28000 is expected as DbaAuthenticationFailure; the same
        // failure with state S1000 is expected as NoSuchDatabase.
        accounts.put("rsa_dba", "other");
        assertEquals(DatabaseTestReturnCode.DbaAuthenticationFailure, mssql());
        loginFailureState = "S1000";
        assertEquals(DatabaseTestReturnCode.NoSuchDatabase, mssql());
        loginFailureState = "28000";
        accounts.put("rsa_dba", "pd");
        // With the dba login restored, only the user login fails.
        userPassword = "wrong";
        assertEquals(DatabaseTestReturnCode.UserAuthenticationFailure, mssql());
        userPassword = "pu";

        // is_member returning 0 gives DbaAuthorizationFailure.
        memberFlag = 0;
        assertEquals(DatabaseTestReturnCode.DbaAuthorizationFailure, mssql());
        memberFlag = 1;
        // Without the RSA_INDEX filegroup the result is BadTablespace. With the whole table
        // dropped the query itself fails, giving MisbehavingDatabase.
        sql("DELETE FROM sys.filegroups WHERE name = 'RSA_INDEX'");
        assertEquals(DatabaseTestReturnCode.BadTablespace, mssql());
        sql("DROP TABLE sys.filegroups");
        assertEquals(DatabaseTestReturnCode.MisbehavingDatabase, mssql());
    }

    @Test
    void oraclePassesByPrivilegesOrTheDbaRoleAndNeedsBothTablespaces() throws Exception {
        // Oracle mode, with the same keep-alive setting as the mssql test.
        url = "jdbc:h2:mem:ora;MODE=Oracle;DB_CLOSE_DELAY=-1";
        // The three tables hold the granted privileges, the active roles and the tablespaces.
        // RSA_DATA and RSA_INDEX are both present, and no role is active at first.
        sql("CREATE TABLE user_sys_privs (privilege VARCHAR(64))", "CREATE TABLE session_roles (role VARCHAR(64))",
                "CREATE TABLE user_tablespaces (TABLESPACE_NAME VARCHAR(64))",
                "INSERT INTO user_tablespaces VALUES ('RSA_DATA'), ('RSA_INDEX')");
        // Sixteen privileges are granted. The last one is in lower case, and the result is still
        // Success.
        for (String p : new String[] { "CREATE SESSION", "CREATE ANY TABLE", "CREATE ANY INDEX", "CREATE ANY SYNONYM",
                "CREATE ANY TRIGGER", "CREATE ANY SEQUENCE", "ALTER ANY TABLE", "ALTER ANY INDEX", "DROP ANY TABLE",
                "DROP ANY INDEX", "DROP ANY SYNONYM", "DROP ANY TRIGGER", "DROP ANY SEQUENCE", "SELECT ANY TABLE",
                "DELETE ANY TABLE", "update any table" }) {
            sql("INSERT INTO user_sys_privs VALUES ('" + p + "')");
        }
        assertEquals(DatabaseTestReturnCode.Success, oracle());

        // Removing one privilege is enough for DbaAuthorizationFailure. Adding the DBA role to
        // session_roles then passes without that privilege.
        sql("DELETE FROM user_sys_privs WHERE privilege = 'DROP ANY INDEX'");
        assertEquals(DatabaseTestReturnCode.DbaAuthorizationFailure, oracle());
        sql("INSERT INTO session_roles VALUES ('DBA')");
        assertEquals(DatabaseTestReturnCode.Success, oracle());

        // Losing RSA_INDEX gives BadTablespace even with the DBA role active.
        sql("DELETE FROM user_tablespaces WHERE TABLESPACE_NAME = 'RSA_INDEX'");
        assertEquals(DatabaseTestReturnCode.BadTablespace, oracle());

        // A failed dba login with state 66000 is expected as NoSuchDatabase for oracle.
        accounts.put("rsa_dba", "other");
        loginFailureState = "66000";
        assertEquals(DatabaseTestReturnCode.NoSuchDatabase, oracle());
    }
}
