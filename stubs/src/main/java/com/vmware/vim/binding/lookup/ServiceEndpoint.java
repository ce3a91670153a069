/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup;

import java.io.Serializable;
import java.net.URI;

public class ServiceEndpoint implements Serializable {
   private static final long serialVersionUID = 1L;

   /** Protocol names an endpoint may carry. */
   public enum EndpointProtocol {
      vmomi
   }

   /** Base64 DER of the certificate the endpoint is trusted by. */
   public String sslTrustAnchor;
   public URI url;
   public String protocol;

   public ServiceEndpoint(String sslTrustAnchor, URI url, String protocol) {
      this.sslTrustAnchor = sslTrustAnchor;
      this.url = url;
      this.protocol = protocol;
   }

   public String getSslTrustAnchor() {
      return sslTrustAnchor;
   }

   public URI getUrl() {
      return url;
   }

   public String getProtocol() {
      return protocol;
   }
}
