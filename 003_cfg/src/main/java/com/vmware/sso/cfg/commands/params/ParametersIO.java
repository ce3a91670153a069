/*
 * Converts between a command-line argument array and a parameter object of type ParamT, in both
 * directions.
 */
package com.vmware.sso.cfg.commands.params;

public interface ParametersIO<ParamT> {

    public ParamT parse(String[] args);

    public String[] display(ParamT parameters);

}
