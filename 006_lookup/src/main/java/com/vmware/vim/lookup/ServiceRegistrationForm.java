/*
 * Carries what a client supplies to register a service. It is built through its Builder, with
 * version, type and endpoints in the constructor and the rest from setters that leave null when
 * not called. InMemoryLookupService.register copies every field except the legacy id into a
 * Service. When the legacy id is not null, register uses it as the service's id instead of a
 * generated one.
 */
package com.vmware.vim.lookup;

import java.net.URI;
import java.util.List;

/**
 * What a client gives to register a service; the Lookup Service adds the id and the site.
 */
public final class ServiceRegistrationForm {

   private final String _version;
   private final URI _type;
   private final List<ServiceEndpoint> _endpoints;
   private final String _ownerId;
   private final String _serviceName;
   private final String _description;
   private final String _productId;
   private final String _legacyId;

   private ServiceRegistrationForm(Builder b) {
      _version = b._version;
      _type = b._type;
      // The endpoint list is kept as given, neither copied nor wrapped. Later changes to the
      // caller's list show through getEndpoints and reach the Service built from this form.
      _endpoints = b._endpoints;
      _ownerId = b._ownerId;
      _serviceName = b._serviceName;
      _description = b._description;
      _productId = b._productId;
      _legacyId = b._legacyId;
   }

   public String getVersion() { return _version; }
   public URI getType() { return _type; }
   public List<ServiceEndpoint> getEndpoints() { return _endpoints; }
   public String getOwnerId() { return _ownerId; }
   public String getServiceName() { return _serviceName; }
   public String getDescription() { return _description; }
   public String getProductId() { return _productId; }

   /** @return the id the service had before, to be kept, or null */
   public String getLegacyId() { return _legacyId; }

   public static final class Builder {
      private final String _version;
      private final URI _type;
      private final List<ServiceEndpoint> _endpoints;
      private String _ownerId;
      private String _serviceName;
      private String _description;
      private String _productId;
      private String _legacyId;

      public Builder(String version, URI type, List<ServiceEndpoint> endpoints) {
         _version = version;
         _type = type;
         _endpoints = endpoints;
      }

      public Builder setOwnerId(String ownerId) { _ownerId = ownerId; return this; }
      public Builder setServiceName(String serviceName) { _serviceName = serviceName; return this; }
      public Builder setDescription(String description) { _description = description; return this; }
      public Builder setProductId(String productId) { _productId = productId; return this; }
      /**
       * In InMemoryLookupService.register, a blank legacy id throws IllegalArgumentException from
       * ServiceId.parseServiceId, and one with outer spaces is trimmed.
       */
      public Builder setLegacyId(String legacyId) { _legacyId = legacyId; return this; }

      public ServiceRegistrationForm createForm() {
         return new ServiceRegistrationForm(this);
      }
   }
}
