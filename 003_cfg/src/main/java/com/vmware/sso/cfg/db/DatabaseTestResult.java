/*
 * Immutable outcome of a database test: a return code plus an optional description and an optional
 * exception. The no-argument constructor records Success. isPassed checks whether the code's
 * status is zero, so among the DatabaseTestReturnCode values only Success counts as passed.
 */
package com.vmware.sso.cfg.db;

public final class DatabaseTestResult {
    private final DatabaseTestReturnCode _code;
    private final String _failureDescription;
    private final Exception _failureDetail;

    public DatabaseTestResult(DatabaseTestReturnCode status,
                              String failureDescription) {
        this(status, failureDescription, null);
    }

    public DatabaseTestResult(DatabaseTestReturnCode code,
                              Exception failureDetail) {
        // Copies the exception's message as the description; a null exception throws
        // NullPointerException at this point.
        this(code, failureDetail.getMessage(), failureDetail);
    }

// Empty result means success
    public DatabaseTestResult() {
        this(DatabaseTestReturnCode.Success, null, null);
    }

    public DatabaseTestResult(DatabaseTestReturnCode code,
                              String failureDescription,
                              Exception failureDetail) {
        _code = code;
        _failureDescription = failureDescription;
        _failureDetail = failureDetail;
    }

// Status 0 means success.
    public boolean isPassed() {
        return _code.getStatus() == 0;
    }

    public DatabaseTestReturnCode getCode() {
        return _code;
    }

    public Exception getFailureDetail() {
        return _failureDetail;
    }

    public String getFailureDescription() {
        return _failureDescription;
    }

}
