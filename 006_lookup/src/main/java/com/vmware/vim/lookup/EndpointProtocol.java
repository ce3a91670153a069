package com.vmware.vim.lookup;

/**
 * Protocols a service endpoint speaks; the names are those of the VMODL bindings.
 */
public enum EndpointProtocol {
   vmomi, wsTrust, rest, http, unknown
}
