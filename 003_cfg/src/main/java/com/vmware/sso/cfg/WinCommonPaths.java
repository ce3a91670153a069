/*
 * Builds fixed configuration file locations by joining child names onto the base directory
 * returned by CommonPaths, with the vpxd config and service ID files nested one level deeper.
 */
package com.vmware.sso.cfg;

import com.vmware.vim.install.internals.CommonPaths;

import java.io.File;

public final class WinCommonPaths {

    public static final File getVMwareConfigDir() {
        return CommonPaths.getVMwareConfigDataDir();
    }

    public static final File getVpxConfigDir() {
        return new File(getVMwareConfigDir(), "VMware VirtualCenter");
    }

    public static final File getBackupDir() {
        return new File(getVMwareConfigDir(), "backup");
    }

    /**
     * Resolves through getVpxConfigDir, so the file lands two levels below the base directory.
     */
    public static final File getVpxdConfigFile() {
        return new File(getVpxConfigDir(), "vpxd.cfg");
    }

    public static final File getVcServiceIdFile() {
        return new File(getVpxConfigDir(), "LS_ServiceID.prop");
    }

}
