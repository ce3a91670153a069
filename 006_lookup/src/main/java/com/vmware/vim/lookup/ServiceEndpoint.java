/*
 * Immutable triple of an endpoint's address, the X.509 certificate that anchors trust in its TLS
 * connection, and the protocol spoken there. InMemoryLookupService compares the protocol with
 * search criteria by identity of the enum constant.
 */
package com.vmware.vim.lookup;

import java.net.URI;
import java.security.cert.X509Certificate;

/**
 * Where a service is reached, with the certificate it is trusted by.
 */
public final class ServiceEndpoint {

   private final URI _address;
   private final X509Certificate _sslTrustAnchor;
   private final EndpointProtocol _protocol;

   public ServiceEndpoint(URI address, X509Certificate sslTrustAnchor, EndpointProtocol protocol) {
      _address = address;
      _sslTrustAnchor = sslTrustAnchor;
      _protocol = protocol;
   }

   public URI getAddress() {
      return _address;
   }

   public X509Certificate getSslTrustAnchor() {
      return _sslTrustAnchor;
   }

   public EndpointProtocol getProtocol() {
      return _protocol;
   }

   @Override
   public String toString() {
      return _protocol + " " + _address;
   }
}
