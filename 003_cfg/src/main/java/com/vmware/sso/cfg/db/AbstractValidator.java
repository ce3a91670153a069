/*
 * Validates a database configuration by running checks in a fixed order and stopping at the first
 * failure: the DBA and regular user names must differ, the host and port must accept a TCP
 * connection, the DBA must log in and pass the permission and tablespace checks, and the regular
 * user must log in. Subclasses supply the database-specific permission, tablespace and
 * missing-database rules and share one Statement on the DBA connection. Each failure becomes a
 * DatabaseTestResult carrying a DatabaseTestReturnCode rather than an exception.
 */
package com.vmware.sso.cfg.db;

import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractValidator {

    private static final Log _log = LogFactory.getLog(AbstractValidator.class);

    private final DatabaseConnector _connector;

    protected final DatabaseConfiguration _config;

    public AbstractValidator(DatabaseConfiguration config,
                             DatabaseConnector connector) {
        _config = config;
        _connector = connector;
    }

    public DatabaseTestResult validate() {
        // The comparison is case-sensitive, so "sa" and "SA" count as different users.
        if (_config.getDbaUser().equals(_config.getDbUser())) {
            return new DatabaseTestResult(DatabaseTestReturnCode.SameUserAndDba,
                    "DBA user and regular user cannot be the same.");
        }
        Statement statementExec = null;
        try {
            // Any IOException, including an unresolvable host or a refused port, is reported as a
            // network failure before any login is tried.
            ensureNetworkConnectivity();
        } catch (IOException e) {
            String msg = String.format("Failed to connect to %s:%s", _config.getDatabaseHost(),
                    _config.getDatabasePort());
            return new DatabaseTestResult(DatabaseTestReturnCode.NetworkConnectionFailure, msg, e);
        }

        Connection conn;
        try {
            conn = _connector.createConnection(_config.getDbaUser(), _config.getDbaPassword());
        } catch (SQLException e) {
            // Login failures are split by the subclass rule into a missing database or bad DBA
            // credentials.
            DatabaseTestReturnCode code = errorIsMissingDatabase(e) ?
                    DatabaseTestReturnCode.NoSuchDatabase : DatabaseTestReturnCode.DbaAuthenticationFailure;
            return new DatabaseTestResult(code, e);
        }

        try {
            statementExec = conn.createStatement();
            if (!checkPermissions(statementExec)) {
                return new DatabaseTestResult(DatabaseTestReturnCode.DbaAuthorizationFailure,
                        String.format("DBA user %s does not have required permissions.", _config.getDbaUser()));
            }

            DatabaseTestResult tablespaceValidation = checkTablespace(statementExec);
            if (!tablespaceValidation.isPassed()) {
                return tablespaceValidation;
            }
        } catch (SQLException e) {
            // A SQLException from either subclass check means the database answered unexpectedly,
            // not that a check failed.
            return new DatabaseTestResult(DatabaseTestReturnCode.MisbehavingDatabase, e);
        } finally {
            // Runs on every exit from the block above, so the DBA statement and connection are
            // closed before the regular user logs in.
            closeQuietlyIfNeeded(statementExec, conn);
        }

        // the regular user only has to be able to log in
        try {
            // This connection is opened only to prove the credentials and is closed right away.
            conn = _connector.createConnection(_config.getDbUser(), _config.getDbPassword());
            closeQuietlyIfNeeded(statementExec, conn);
        } catch (SQLException e) {
            DatabaseTestReturnCode code = errorIsMissingDatabase(e) ?
                    DatabaseTestReturnCode.NoSuchDatabase : DatabaseTestReturnCode.UserAuthenticationFailure;
            return new DatabaseTestResult(code, e);
        }
        return new DatabaseTestResult();
    }

    protected abstract DatabaseTestResult checkTablespace(Statement statementExec) throws SQLException;

    protected abstract boolean checkPermissions(Statement statementExec) throws SQLException;

    protected abstract boolean errorIsMissingDatabase(SQLException e);

    protected void ensureNetworkConnectivity() throws IOException {
        Socket socket = new Socket(_config.getDatabaseHost(), _config.getDatabasePort());
        socket.close();
    }

    /**
     * Returns the first column of the first row, or null when the query yields no rows; a SQL NULL
     * reads as 0 through getLong. The result set is closed on both paths, while the statement
     * stays open for the next query.
     */
    protected final Long getSingleLong(Statement statementExec, String query) throws SQLException {
        ResultSet sqlResult = statementExec.executeQuery(query);
        if (!sqlResult.next()) {
            closeQuietly(sqlResult);
            return null;
        }
        try {
            return sqlResult.getLong(1);
        } finally {
            closeQuietly(sqlResult);
        }
    }

    protected final void closeQuietly(ResultSet sqlResult) {
        try {
            sqlResult.close();
        } catch (SQLException e) {
            _log.warn("Ignoring error while closing ResultSet.", e);
        }
    }

    /**
     * Each close is tried separately, so a failing statement close still lets the connection be
     * closed.
     */
    private void closeQuietlyIfNeeded(Statement st, Connection conn) {
        try {
            if (st != null) {
                st.close();
            }
        } catch (SQLException e) {
            _log.warn("Ignoring error at close()", e);
        }
        try {
            if (!conn.isClosed()) {
                conn.close();
            }
        } catch (SQLException e) {
            _log.warn("Ignoring error at close()", e);
        }
    }
}
