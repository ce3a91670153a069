/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.Serializable;

public class ServiceContent implements Serializable {
   private static final long serialVersionUID = 1L;
   private ManagedObjectReference lookupService;

   public ManagedObjectReference getLookupService() {
      return lookupService;
   }

   public void setLookupService(ManagedObjectReference lookupService) {
      this.lookupService = lookupService;
   }
}
