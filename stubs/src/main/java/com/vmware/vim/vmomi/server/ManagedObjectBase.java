/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.server;

/** A managed object; it is hosted by the adapter server it is created for, if any. */
public abstract class ManagedObjectBase {
   protected ManagedObjectBase(String moId, AdapterServer adapterServer) {
      if (adapterServer != null) {
         adapterServer.register(moId, this);
      }
   }
}
