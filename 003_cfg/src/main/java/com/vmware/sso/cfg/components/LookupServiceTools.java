package com.vmware.sso.cfg.components;

import java.security.cert.X509Certificate;
import java.util.EnumSet;

/**
 * This service is used to manipulate with Lookup Service. It allows an
 * installation code to read data from the Lookup Service and provides methods
 * to update SSO site information with the required data.
 */
public interface LookupServiceTools {
    /** The SSO records kept in the Lookup Service. */
    enum SsoRecordType {
        SecurityTokenService("Security Token Service"),
        AdminService("Administration Service"),
        GroupCheckService("Group Check Service");

        private final String friendlyName;

        SsoRecordType(String friendlyName) {
            this.friendlyName = friendlyName;
        }

        public String getFriendlyName() {
            return friendlyName;
        }
    }

    /**
     * Updates the SSO records. Each record type in {@code localServices} gets
     * {@code hostname} and {@code trustAnchor}, each in
     * {@code loadBalancedServices} gets {@code lbHostname} and
     * {@code lbTrustAnchor}; a null host name or certificate leaves that part
     * of the record as it is. The records as they were are preserved so that
     * {@link #rollbackSsoRecords()} can restore them.
     */
    void updateSsoRecords(String hostname, X509Certificate trustAnchor,
                          String lbHostname, X509Certificate lbTrustAnchor,
                          EnumSet<SsoRecordType> localServices,
                          EnumSet<SsoRecordType> loadBalancedServices);

    /**
     * Restores the SSO records preserved by the last
     * {@link #updateSsoRecords}, if any.
     */
    void rollbackSsoRecords();
}
