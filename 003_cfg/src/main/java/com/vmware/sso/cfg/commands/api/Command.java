package com.vmware.sso.cfg.commands.api;

/**
 * Single command interface.
 */
public interface Command {

    public ReturnCode execute();

}
