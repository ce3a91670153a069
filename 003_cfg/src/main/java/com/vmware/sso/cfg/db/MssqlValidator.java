/*
 * Supplies the MSSQL-specific checks to AbstractValidator. Permission is checked through role
 * membership, the tablespace check looks for an index filegroup, and a missing database is
 * recognized by its SQL state. Each query runs on the Statement passed in and reads a single
 * numeric value through getSingleLong.
 */
package com.vmware.sso.cfg.db;

import java.sql.SQLException;
import java.sql.Statement;

public class MssqlValidator extends AbstractValidator {

    private static final int MSSQL_TRUE = 1;
    private static final String INDEX_FILEGROUP_NAME = "RSA_INDEX";

    public MssqlValidator(DatabaseConfiguration config, DatabaseConnector connector) {
        super(config, connector);
    }

    @Override
    protected boolean checkPermissions(Statement statementExec) throws SQLException {
        // The permission check passes only when the connected user belongs to the db_owner role.
        return isMemberOf("db_owner", statementExec);
    }

    @Override
    protected DatabaseTestResult checkTablespace(Statement statementExec) throws SQLException {
        // The filegroup name is a constant, so the query text is always the same.
        String query = String.format("select count(*) from sys.filegroups where [name] = '%s'", INDEX_FILEGROUP_NAME);
        Long count = getSingleLong(statementExec, query);
        DatabaseTestResult result;
        // A null count is reported as a misbehaving database rather than treated as zero.
        if (count == null) {
            result = new DatabaseTestResult(
                    DatabaseTestReturnCode.MisbehavingDatabase, String.format("COUNT query returned null when looking for filegroup %s", INDEX_FILEGROUP_NAME)
            );
        } else if (count == 0) {
            result = new DatabaseTestResult(
                    DatabaseTestReturnCode.BadTablespace, INDEX_FILEGROUP_NAME + " filegroup was not found.");
        } else {
            result = new DatabaseTestResult();
        }
        return result;
    }

    @Override
    protected boolean errorIsMissingDatabase(SQLException e) {
        // MSSQL reports a missing database under SQL state S1000, which this check matches
        // exactly.
        return "S1000".equals(e.getSQLState());
    }

    private boolean isMemberOf(String roleName, Statement statementExec) throws SQLException {
        String query = String.format("select is_member('%s')", roleName);
        Long flag = getSingleLong(statementExec, query);
        if (flag == null) {
            return false; // no such role
        }
        // Only 1 counts as membership; any other value, such as 0, means the user is not a member.
        return flag == MSSQL_TRUE;
    }

}
