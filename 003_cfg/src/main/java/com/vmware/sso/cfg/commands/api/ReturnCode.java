package com.vmware.sso.cfg.commands.api;

/**
 * Command return code.
 */
public interface ReturnCode {

    /**
     * Symbolic representation of the command return code.
     */
    public String getSymbolic();

    /**
     * Status code for the command. Return {@code 0} to indicate successfull state.
     */
    public int getStatus();

}
