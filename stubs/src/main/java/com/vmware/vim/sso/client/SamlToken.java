/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.security.cert.X509Certificate;

/** A SAML token: whom it is for, and the STS certificate it was issued (signed) with. */
public class SamlToken {
   private final PrincipalId subject;
   private final X509Certificate issuerCertificate;

   public SamlToken(PrincipalId subject, X509Certificate issuerCertificate) {
      this.subject = subject;
      this.issuerCertificate = issuerCertificate;
   }

   public PrincipalId getSubject() {
      return subject;
   }

   public X509Certificate getIssuerCertificate() {
      return issuerCertificate;
   }
}
