/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.server;

/** A managed object; it is hosted by the adapter server it is created for, if any. */
public abstract class ManagedObjectBase {
   private final String moId;

   protected ManagedObjectBase(String moId, AdapterServer adapterServer) {
      this.moId = moId;
      if (adapterServer != null) {
         adapterServer.register(moId, this);
      }
   }

   public String getMoId() {
      return moId;
   }
}
