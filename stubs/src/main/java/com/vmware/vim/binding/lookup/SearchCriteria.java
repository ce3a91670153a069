/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup;

import java.io.Serializable;
import java.net.URI;

public class SearchCriteria implements Serializable {
   private static final long serialVersionUID = 1L;

   public URI serviceType;
   public String viSite;
   public String endpointProtocol;

   public SearchCriteria() {
   }

   public SearchCriteria(URI serviceType, String viSite, String endpointProtocol) {
      this.serviceType = serviceType;
      this.viSite = viSite;
      this.endpointProtocol = endpointProtocol;
   }

   public String getEndpointProtocol() {
      return endpointProtocol;
   }
}
