package com.vmware.sso.cfg.commands.params;

/**
 * Implementations of this interface would convert an array of string values to an aggregate value.
 */
public interface ValuesConverter<CollT> {

    CollT convert(String[] values);
}
