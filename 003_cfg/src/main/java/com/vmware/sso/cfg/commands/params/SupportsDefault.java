package com.vmware.sso.cfg.commands.params;

/**
 * Instrument a parameter with this iface if it has a default value. Use this in conjunction with {@link Parameter#defaultValue()}
 * 
 * @param <ValueT> The type of the parameter.
 */
public interface SupportsDefault<ValueT> {
    public ValueT getDefault();
}
