package com.vmware.sso.cfg.components;

import com.vmware.sso.cfg.commands.api.GlobalStates;
import com.vmware.sso.cfg.commands.api.ReturnCode;

/**
 * A way to notify the blueprint client that the execution had to be aborted.
 */
public final class AbortExecution extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * The return code status to be returned to the shell.
     */
    private final ReturnCode returnCode;

    public AbortExecution(String message, Throwable cause) {
        super(message, cause);
        returnCode = GlobalStates.InternalError;
    }

    public AbortExecution(String message) {
        super(message);
        returnCode = GlobalStates.InternalError;
    }

    public AbortExecution(String message, ReturnCode returnCode, Throwable cause) {
        super(message, cause);
        this.returnCode = returnCode;
    }

    public AbortExecution(String message, ReturnCode returnCode) {
        super(message);
        this.returnCode = returnCode;
    }

    public AbortExecution(String message, int statusCode, Throwable cause) {
        this(message, new StatusCode(statusCode), cause);
    }

    public AbortExecution(String message, int statusCode) {
        this(message, statusCode, null);
    }

    public int getStatusCode() {
        return returnCode.getStatus();
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    /** A plain status code to be returned to the shell. */
    private static final class StatusCode implements ReturnCode {
        private final int status;

        StatusCode(int status) {
            this.status = status;
        }

        public String getSymbolic() {
            return String.valueOf(status);
        }

        public int getStatus() {
            return status;
        }
    }
}
