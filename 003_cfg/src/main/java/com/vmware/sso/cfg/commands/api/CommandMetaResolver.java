package com.vmware.sso.cfg.commands.api;

/**
 * Implementations of this interface are allow to navigate between commands. Nominally, a `main' program would scan command line arguments and ask a resolver, if an argument is a
 * command. At present CommandMetaResolver knows nothing about the arguments of the commands it is aware of: it is a responsibility of `main' to detect, if the arguments are
 * sufficient by delegating this to a `command meta' instance.
 */
public interface CommandMetaResolver {

    /**
     * Search for metadata for a command.
     * 
     * @param commandName
     * @return Command meta instance or {@code null}, if no command was found.
     */
    public CommandMeta resolve(String commandName);

}
