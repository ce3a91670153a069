/*
 * Holds the three optional filters of a Lookup Service search, each set once in the constructor
 * and returned unchanged. In InMemoryLookupService a non-null site other than its own throws
 * UnsupportedSiteException, while the type and protocol filter the services.
 */
package com.vmware.vim.lookup;

import java.net.URI;

/**
 * What {@link LookupService#find(SearchCriteria)} matches; a null part matches anything.
 */
public final class SearchCriteria {

   private final URI _serviceType;
   private final String _viSite;
   private final EndpointProtocol _endpointProtocol;

   public SearchCriteria(URI serviceType, String viSite, EndpointProtocol endpointProtocol) {
      _serviceType = serviceType;
      _viSite = viSite;
      _endpointProtocol = endpointProtocol;
   }

   public URI getServiceType() {
      return _serviceType;
   }

   public String getViSite() {
      return _viSite;
   }

   public EndpointProtocol getEndpointProtocol() {
      return _endpointProtocol;
   }
}
