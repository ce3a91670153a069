package com.vmware.sso.cfg.components;

import java.security.cert.X509Certificate;

/**
 * This service is used to manipulate with Lookup Service. It allows an
 * installation code to read data from the Lookup Service and provides methods
 * to update SSO site information with the required data.
 */
public interface LookupServiceTools {
    /**
     * Updates SSO site information.
     *
     * @param ssoUriDomain SSO domain; it could be different systemDomainName,
     *                       which stored in Lookup Service; if they are
     *                       different, this method converts a URI to the
     *                       alternate domain;
     * @param certificate Public certificate that installation code gets for the
     *                    site; it's stored as is in Lookup Service
     * @param serverHash a hash that's associated with the certificate; it's
     *                   stored in the site information as a hashCode of SSO
     *                   sts
     */
    void updateSsoRecords(String ssoUriDomain,
                          X509Certificate certificate,
                          String serverHash);
}
