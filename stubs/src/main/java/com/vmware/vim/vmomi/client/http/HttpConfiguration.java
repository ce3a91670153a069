/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.client.http;

/** HTTP settings of a client. This transport speaks plain HTTP, so the verifier is only kept. */
public class HttpConfiguration {
   private ThumbprintVerifier thumbprintVerifier;
   private int timeoutMs = 60000;

   public ThumbprintVerifier getThumbprintVerifier() {
      return thumbprintVerifier;
   }

   public void setThumbprintVerifier(ThumbprintVerifier thumbprintVerifier) {
      this.thumbprintVerifier = thumbprintVerifier;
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
