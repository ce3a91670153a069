/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup;

import java.io.Serializable;
import java.net.URI;

public class ServiceRegistrationForm implements Serializable {
   private static final long serialVersionUID = 1L;

   public String version;
   public URI type;
   public String ownerId;
   public String serviceName;
   public String description;
   public ServiceEndpoint[] endpoints;
   public String productId;
   public String legacyId;

   public String getVersion() { return version; }
   public URI getType() { return type; }
   public String getOwnerId() { return ownerId; }
   public String getServiceName() { return serviceName; }
   public String getDescription() { return description; }
   public ServiceEndpoint[] getEndpoints() { return endpoints; }
   public String getProductId() { return productId; }
   public String getLegacyId() { return legacyId; }
}
