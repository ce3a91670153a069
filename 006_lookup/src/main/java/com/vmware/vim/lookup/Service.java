/*
 * Immutable record of one registered service, made only through its Builder. The id, version,
 * type, site and endpoints come from the Builder's constructor; the owner, name, description and
 * product id come from setters and stay null when these are not called. InMemoryLookupService
 * builds one from a registration form, adding the id and its own site. SecurityCheckerImpl
 * compares the owner id with the caller's user.
 */
package com.vmware.vim.lookup;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * A service registered in the Lookup Service.
 */
public final class Service {

   private final ServiceId _serviceId;
   private final String _version;
   private final URI _type;
   private final String _viSite;
   private final List<ServiceEndpoint> _endpoints;
   private final String _ownerId;
   private final String _serviceName;
   private final String _description;
   private final String _productId;

   private Service(Builder b) {
      _serviceId = b._serviceId;
      _version = b._version;
      _type = b._type;
      _viSite = b._viSite;
      // The endpoint list is wrapped, not copied. Callers cannot change it through getEndpoints,
      // but changes to the list given to the builder still show here. A null list fails here with
      // NullPointerException.
      _endpoints = Collections.unmodifiableList(b._endpoints);
      _ownerId = b._ownerId;
      _serviceName = b._serviceName;
      _description = b._description;
      _productId = b._productId;
   }

   public ServiceId getServiceId() { return _serviceId; }
   public String getVersion() { return _version; }
   public URI getType() { return _type; }
   public String getViSite() { return _viSite; }
   public List<ServiceEndpoint> getEndpoints() { return _endpoints; }
   public String getOwnerId() { return _ownerId; }
   public String getServiceName() { return _serviceName; }
   public String getDescription() { return _description; }
   public String getProductId() { return _productId; }

   @Override
   public String toString() {
      return String.format("Service[%s, %s, %s]", _serviceId, _type, _endpoints);
   }

   public static final class Builder {
      private final ServiceId _serviceId;
      private final String _version;
      private final URI _type;
      private final String _viSite;
      private final List<ServiceEndpoint> _endpoints;
      private String _ownerId;
      private String _serviceName;
      private String _description;
      private String _productId;

      public Builder(ServiceId serviceId, String version, URI type, String viSite, List<ServiceEndpoint> endpoints) {
         _serviceId = serviceId;
         _version = version;
         _type = type;
         _viSite = viSite;
         _endpoints = endpoints;
      }

      /**
       * Each setter returns the builder so calls chain; a setter called twice keeps the last
       * value.
       */
      public Builder setOwnerId(String ownerId) { _ownerId = ownerId; return this; }
      public Builder setServiceName(String serviceName) { _serviceName = serviceName; return this; }
      public Builder setDescription(String description) { _description = description; return this; }
      public Builder setProductId(String productId) { _productId = productId; return this; }

      public Service create() {
         return new Service(this);
      }
   }
}
