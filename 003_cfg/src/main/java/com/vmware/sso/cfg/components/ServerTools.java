package com.vmware.sso.cfg.components;

import java.io.File;

/**
 * Tools bound to the SSO server installation.
 */
public interface ServerTools {

    /**
     * @return the tools for the Lookup Service of the installation in
     *   {@code homeDir}
     */
    LookupServiceTools createLocalLsTools(File homeDir);

    /**
     * Completes the server configuration written by the SSL reconfiguration.
     */
    void fixupServerConfiguration(File serverXml);
}
