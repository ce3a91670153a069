package com.vmware.sso.cfg.components;

import java.io.File;

/**
 * ConfigDataLayout contains all information about locations of the configuration files.
 * But programmatically that class should only operate on respective location.
 */
public interface ConfigDataLayout {

    /**
     * Get file that contains location information about Lookup Service site.
     *
     * @return a file containing Lookup Service site location; SSO blueprints use
     *   {@code lsLocation.xml} file
     */
    public File getLsLocationFile();

    /**
     * Get directory that contains registerHooks.xml file.
     *
     * @return directory of registerHooks
     */
    public File getRegisterHooksDirectory();

    /**
     * Get directory where keystores are stored.
     *
     * @return directory of keys
     */
    public File getKeysDirectory();

    /**
     * Get directory where private data related to installation is stored. This
     * can include:
     * - temporary files or files that need to be passed between sso-setup components
     * - application-specific data files. These files must be organized under some
     *   subdirectories.
     *
     * @return directory of private data related to installation
     */
    public File getPrivateDataDirectory();

}
