package com.vmware.sso.cfg.commands.params;

/**
 * Implementations of this interface can convert from strings to the parameter value.
 * 
 * @param <ParamValueT> Type of the parameter value. If {@link Void}, then there is basically no real value there, rather this is just a flag.
 */
public interface ValueConverter<ParamValueT> {

    ParamValueT convert(String val);
}
