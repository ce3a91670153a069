/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.server;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;

import java.util.List;

/** One request on the server: the method called, the privilege it needs, and its SAML token if any. */
public class Activation {
   private final Method method;
   private final SamlToken token;

   public Activation(String methodName, String privilegeId, SamlToken token) {
      this.method = new Method(methodName, privilegeId);
      this.token = token;
   }

   public Method getMethod() {
      return method;
   }

   /**
    * @return the request's token when its issuer is one of {@code stsCerts}, null when the request
    *         carries none
    * @throws InvalidSignatureException when the token was issued by another party
    */
   public SamlToken findSamlToken(List<java.security.cert.X509Certificate> stsCerts)
         throws InvalidSignatureException, SignatureValidationException {
      if (token == null) {
         return null;
      }
      if (!stsCerts.contains(token.getIssuerCertificate())) {
         throw new InvalidSignatureException("The token of " + token.getSubject() + " is not signed by a trusted STS");
      }
      return token;
   }

   public static final class Method {
      private final String name;
      private final String privilegeId;

      Method(String name, String privilegeId) {
         this.name = name;
         this.privilegeId = privilegeId;
      }

      public String getName() {
         return name;
      }

      public String getPrivilegeId() {
         return privilegeId;
      }

      @Override
      public String toString() {
         return name;
      }
   }
}
