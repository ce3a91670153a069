/*
 * Return codes for database tests, each with a fixed numeric status: Success is 0, and the failure
 * codes run from 1 to 12. DatabaseTestResult.isPassed relies on Success being the only code with
 * status 0.
 */
package com.vmware.sso.cfg.db;

import com.vmware.sso.cfg.commands.api.ReturnCode;

public enum DatabaseTestReturnCode implements ReturnCode {

    Success(0),
    IllegalDatabaseType(1),
    IllegalDatabaseVersion(2),
    SameUserAndDba(3),
    NetworkConnectionFailure(4),
    UserAuthenticationFailure(5),
    UserAuthorizationFailure(6),
    DbaAuthenticationFailure(7),
    DbaAuthorizationFailure(8),
    BadTablespace(9),
    MisbehavingDatabase(10),
    InternalDatabaseError(11),
    NoSuchDatabase(12);

    private final int status;

    DatabaseTestReturnCode(int status) {
        this.status = status;
    }

    @Override
    public String getSymbolic() {
        // The symbolic form is the constant's name, as toString is not overridden here.
        return toString();
    }

    @Override
    public int getStatus() {
        return status;
    }
}
