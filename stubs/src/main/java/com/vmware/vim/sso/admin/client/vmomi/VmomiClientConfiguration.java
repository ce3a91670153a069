/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;

/** Where the SSO admin server is. Its transport speaks plain HTTP, so no SSL settings are kept. */
public final class VmomiClientConfiguration {
   private final URI serviceUri;

   private VmomiClientConfiguration(URI serviceUri) {
      this.serviceUri = serviceUri;
   }

   public URI getServiceUri() {
      return serviceUri;
   }

   public static final class SslConfiguration {
      public SslConfiguration(ThumbprintVerifier thumbprintVerifier, KeyStore trustStore, KeyStore clientKeyStore) {
      }
   }

   public static final class Builder {
      private final URI serviceUri;

      public Builder(URI serviceUri) {
         this.serviceUri = serviceUri;
      }

      /**
       * Ignored here, unlike the real builder, which applies it.
       */
      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(serviceUri);
      }
   }
}
