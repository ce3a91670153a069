/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.client.http;

/** HTTP settings of a client. This transport speaks plain HTTP, so no verifier is kept. */
public class HttpConfiguration {
   private int timeoutMs = 60000;

   public void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
   }

   public int getTimeoutMs() {
      return timeoutMs;
   }

   public static final class Factory {
      private Factory() {
      }

      public static HttpConfiguration newInstance() {
         return new HttpConfiguration();
      }
   }
}
