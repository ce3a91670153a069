/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.client.http;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public interface ThumbprintVerifier {
   enum Result {
      MATCH, MISMATCH
   }

   Result verify(String thumbprint);

   void onSuccess(X509Certificate[] chain, String thumbprint, Result verifierResult, boolean expired,
         boolean untrustedChain) throws SSLException;

   final class Factory {
      private Factory() {
      }

      public static ThumbprintVerifier createAllowAllThumbprintVerifier() {
         return new ThumbprintVerifier() {
            @Override
            public Result verify(String thumbprint) {
               return Result.MATCH;
            }

            @Override
            public void onSuccess(X509Certificate[] chain, String thumbprint, Result verifierResult,
                  boolean expired, boolean untrustedChain) {
            }
         };
      }
   }
}
