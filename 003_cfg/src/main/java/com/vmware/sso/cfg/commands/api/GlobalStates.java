/*
 * Fixed return codes for the command layer: Success reports 0, failures use 250 to 254, and the
 * symbolic form is the constant name.
 */
package com.vmware.sso.cfg.commands.api;

public enum GlobalStates implements ReturnCode {
    Success(0),
    NotImplemented(250),
    InvalidArgument(251),
    NoCommand(252),
    UnknownCommand(253),
    InternalError(254);

    public String getSymbolic() {
        return this.toString();
    }

    public int getStatus() {
        return status;
    }

    private GlobalStates(int status) {
        this.status = status;
    }

    private final int status;
}
