package com.vmware.vim.lookup;

import com.vmware.vim.lookup.exception.ServiceException;
import com.vmware.vim.sso.PrincipalId;

import java.security.cert.X509Certificate;
import java.util.Set;

/**
 * What the Lookup Service needs from SSO.
 */
public interface SsoServerAdapter {

   /** @return the certificates of the STS, which signs the tokens */
   Set<X509Certificate> getStsTrustedCertificates() throws ServiceException;

   String getSystemDomainName() throws ServiceException;

   /** @return the user as the Lookup Service names owners: name@domain */
   String lookupUser(PrincipalId userId) throws ServiceException;
}
