/*
 * Tells whether os.name starts with windows, ignoring case; a missing property yields false.
 */
package com.vmware.sso.cfg;

import org.apache.commons.lang3.StringUtils;

final class OsDetect {
  public static boolean isWindows() {
    return StringUtils.defaultIfEmpty(System.getProperty("os.name"), "").toLowerCase()
        .startsWith("windows");
  }
}
