/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.security.KeyStore;

/** Where the SSO admin server is and how its certificate is trusted. */
public final class VmomiClientConfiguration {
   private final URI serviceUri;
   private final SslConfiguration sslConfiguration;

   private VmomiClientConfiguration(URI serviceUri, SslConfiguration sslConfiguration) {
      this.serviceUri = serviceUri;
      this.sslConfiguration = sslConfiguration;
   }

   public URI getServiceUri() {
      return serviceUri;
   }

   public SslConfiguration getSslConfiguration() {
      return sslConfiguration;
   }

   public static final class SslConfiguration {
      private final ThumbprintVerifier thumbprintVerifier;
      private final KeyStore trustStore;

      public SslConfiguration(ThumbprintVerifier thumbprintVerifier, KeyStore trustStore, KeyStore clientKeyStore) {
         this.thumbprintVerifier = thumbprintVerifier;
         this.trustStore = trustStore;
      }

      public ThumbprintVerifier getThumbprintVerifier() {
         return thumbprintVerifier;
      }

      public KeyStore getTrustStore() {
         return trustStore;
      }
   }

   public static final class Builder {
      private final URI serviceUri;
      private SslConfiguration sslConfiguration;

      public Builder(URI serviceUri) {
         this.serviceUri = serviceUri;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         this.sslConfiguration = sslConfiguration;
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(serviceUri, sslConfiguration);
      }
   }
}
