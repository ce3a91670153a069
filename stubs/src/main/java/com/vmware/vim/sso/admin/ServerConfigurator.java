/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.sso.admin;

import java.security.cert.X509Certificate;
import java.util.Set;

public interface ServerConfigurator {
   Set<X509Certificate> getTrustedCertificates();

   /** The certificates of the STS, which signs the tokens. */
   Set<X509Certificate> getIssuersCertificates();
}
