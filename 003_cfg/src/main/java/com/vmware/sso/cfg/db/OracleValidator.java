/*
 * Holds the Oracle rules for the database validation. The DBA user passes the permission check
 * when it holds every listed system privilege or, failing that, when the DBA role is active in its
 * session. The tablespace check needs both RSA_DATA and RSA_INDEX to be visible to the user,
 * checked in that order. A login error with one specific SQL state is classed as a missing
 * database.
 */
package com.vmware.sso.cfg.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OracleValidator extends AbstractValidator {

    private static final Log _log = LogFactory.getLog(OracleValidator.class);

// System privileges the DBA user must have unless it holds the DBA role.
    private static final Set<String> RSA_DBA_REQ_PRIVILEGES = new HashSet<>();

    static {
        RSA_DBA_REQ_PRIVILEGES.addAll(Arrays.asList(
                "CREATE SESSION", "CREATE ANY TABLE", "CREATE ANY INDEX",
                "CREATE ANY SYNONYM", "CREATE ANY TRIGGER", "CREATE ANY SEQUENCE",
                "ALTER ANY TABLE", "ALTER ANY INDEX",
                "DROP ANY TABLE", "DROP ANY INDEX", "DROP ANY SYNONYM", "DROP ANY TRIGGER", "DROP ANY SEQUENCE",
                "SELECT ANY TABLE", "DELETE ANY TABLE", "UPDATE ANY TABLE"
        ));
    }

    private enum Tablespace { RSA_DATA, RSA_INDEX }

    public OracleValidator(DatabaseConfiguration config, DatabaseConnector connector) {
        super(config, connector);
    }

    @Override
    protected boolean checkPermissions(Statement statementExec) throws SQLException {
        // Privileges are tried first, and the role query runs only when some privilege is missing,
        // so a user lacking just DROP ANY INDEX but holding the DBA role still passes.
        return userHasPrivileges(RSA_DBA_REQ_PRIVILEGES, statementExec)
                || isMemberOf("DBA", statementExec); // otherwise the DBA role is enough
    }

    private boolean userHasPrivileges(Set<String> reqPrivileges, Statement statementExec) throws SQLException {
        String query = "select privilege from user_sys_privs";
        ResultSet rs = statementExec.executeQuery(query);
        Set<String> actualPrivileges = new HashSet<>();
        while (rs.next()) {
            String privId = rs.getString(1);
            // Names are upper-cased and a null name becomes an empty string, so matching against
            // the upper-case required set ignores case.
            actualPrivileges.add((privId == null ? "" : privId).toUpperCase());
        }

        // The required set is copied so that removeAll does not change the shared static set.
        Set<String> missingPrivileges = new HashSet<>(reqPrivileges);
        missingPrivileges.removeAll(actualPrivileges);
        if (!missingPrivileges.isEmpty()) {
            _log.info(String.format("DBA user is missing the following privileges: %s",
                    join(missingPrivileges, ",")));
        }
        return missingPrivileges.isEmpty();
    }

    private boolean isMemberOf(String roleName, Statement statementExec) throws SQLException {
        String query = String.format("select count(*) from session_roles where role = '%s'",
                roleName);
        Long count = getSingleLong(statementExec, query);
        if (count == null) {
            return false;
        }
        // A missing row counts as not a member, and so does any count other than exactly one.
        return count == 1;
    }

    @Override
    protected DatabaseTestResult checkTablespace(Statement statementExec) throws SQLException {
        DatabaseTestResult result = new DatabaseTestResult();

        // The result starts as passing, and the previous result is checked before each tablespace,
        // so if RSA_DATA fails the loop breaks at RSA_INDEX and returns the RSA_DATA failure.
        for (Tablespace tspace : Tablespace.values()) {
            if (!result.isPassed()) { break; }
            result = checkTablespace(tspace, statementExec);
        }

        return result;
    }

    @Override
    protected boolean errorIsMissingDatabase(SQLException e) {
        return "66000".equals(e.getSQLState());
    }

    private DatabaseTestResult checkTablespace(Tablespace tspace, Statement statementExec) throws SQLException {
        String query = String.format("select count(TABLESPACE_NAME) from user_tablespaces where TABLESPACE_NAME = '%s'", tspace);
        Long found = getSingleLong(statementExec, query);
        // A null or zero count yields a BadTablespace result naming the tablespace.
        return null != found && 0 != found
                ? new DatabaseTestResult()
                : new DatabaseTestResult(
                DatabaseTestReturnCode.BadTablespace, String.format("Tablespace %s missing or not visible to user.", tspace)
        );
    }

    /**
     * Puts the separator between the items; an empty collection gives an empty string, and
     * {"A","B"} with "," gives "A,B".
     */
    private static String join(Collection<String> items, String separator) {
        StringBuilder builder = new StringBuilder();
        if (!items.isEmpty()) {
            Iterator<String> ii = items.iterator();
            builder.append(ii.next());
            while (ii.hasNext()) {
                builder.append(separator).append(ii.next());
            }
        }
        return builder.toString();
    }

}
