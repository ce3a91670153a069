package com.vmware.sso.cfg.components;

import java.io.File;

/**
 * DeploymentLayout describes the data files and directories related to the
 * installation.
 */
public interface DeploymentLayout {
    /**
     * Retrieves service name.
     *
     * @return service name; its value does not depend on whether the product
     *         this installation installs is actually an rsa-proxy or an sso server
     */
    String getServiceName();

    /**
     * Retrieves installation directory.
     *
     * @return installation directory
     */
    File getHomeDirectory();

    /**
     * Retrieves base tomcat directory.
     *
     * @return tomcat base directory
     */
    File getTomcatBaseDirectory();

    /**
     * Retrieves tomcat home directory.
     *
     * @return tomcat home directory
     */
    File getTomcatHomeDirectory();

    /**
     * Retrieves java home directory.
     *
     * @return java home directory
     */
    File getJavaHomeDirectory();

    /**
     * Retrieves platform-specific scripts directory.
     *
     * @return platform-specific scrips directory
     */
    File getPlatformScripts();
}
