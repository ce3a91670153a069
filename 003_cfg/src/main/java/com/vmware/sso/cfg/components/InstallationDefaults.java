/*
 * Read-only accessors for installation defaults: the HTTP and HTTPS ports, the service version,
 * domain and site names, and the names of the administrator and regular user groups.
 */
package com.vmware.sso.cfg.components;

public interface InstallationDefaults {
    
    public int getHttpPort();
    
    public int getHttpsPort();
    
    public String getServiceVersion();
    
    public String getSystemDomainName();
    
    public String getLocalOsDomainName();
    
    public String getSiteName();
    
    public String getSsoAdministratorsGroup();
    
    public String getRegularUsersGroup();
    
    public String getLsAdministratorsGroup();
    
}
