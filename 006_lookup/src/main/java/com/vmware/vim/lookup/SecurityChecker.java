package com.vmware.vim.lookup;

import com.vmware.vim.sso.client.SamlToken;

/**
 * Decides whether the bearer of a token (null: anonymous) may do an operation.
 */
public interface SecurityChecker {

   enum AccessLevel {
      Anonymous, Owner, Administrator;

      public boolean isHigherOrEqualTo(AccessLevel other) {
         return compareTo(other) >= 0;
      }
   }

   /** For an operation on {@code service}. */
   boolean isOperationPermitted(Service service, SamlToken token, AccessLevel requiredLevel);

   /** For an operation on no particular service. */
   boolean isOperationPermitted(SamlToken token, AccessLevel requiredLevel);
}
