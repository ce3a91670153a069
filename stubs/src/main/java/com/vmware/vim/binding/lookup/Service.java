/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup;

import java.io.Serializable;
import java.net.URI;

public class Service implements Serializable {
   private static final long serialVersionUID = 1L;

   public String serviceId;
   public String version;
   public URI type;
   public String ownerId;
   public String serviceName;
   public String description;
   public ServiceEndpoint[] endpoints;
   public String viSite;
   public String productId;

   public String getServiceId() { return serviceId; }
   public void setServiceId(String serviceId) { this.serviceId = serviceId; }
   public String getVersion() { return version; }
   public void setVersion(String version) { this.version = version; }
   public URI getType() { return type; }
   public void setType(URI type) { this.type = type; }
   public String getOwnerId() { return ownerId; }
   public void setOwnerId(String ownerId) { this.ownerId = ownerId; }
   public String getServiceName() { return serviceName; }
   public void setServiceName(String serviceName) { this.serviceName = serviceName; }
   public String getDescription() { return description; }
   public void setDescription(String description) { this.description = description; }
   public ServiceEndpoint[] getEndpoints() { return endpoints; }
   public void setEndpoints(ServiceEndpoint[] endpoints) { this.endpoints = endpoints; }
   public String getViSite() { return viSite; }
   public void setViSite(String viSite) { this.viSite = viSite; }
   public String getProductId() { return productId; }
   public void setProductId(String productId) { this.productId = productId; }
}
