package com.vmware.sso.cfg.commands.api;

import java.util.Set;

/**
 * Implementations of this interface represent "command meta" -- i.e. having a command meta item, you can deduce info about the particular command, such as it's name, it's alias, and you can instantiate it with provided command-line arguments.
 */
public interface CommandMeta {

    /**
     * @return Canonical name of the command (e.g., what is displayed in help).
     */
    public String getName();

    /**
     * Names for this command.
     */
    public Set<String> getAliases();

    /**
     * Brief description: for help.
     */
    public String getDescription();

    /**
     * Create instance of the command with provided arguments.
     * 
     * @param commandLine Array of arguments to pass to the command.
     * @return `command' instance
     */
    public Command createCommand(String[] commandLine);

}
