/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.core.types;

/** Declares the binding packages of a process. */
public final class VmodlContext {
   private VmodlContext() {
   }

   /** The stand-in transport sends Java-serialized bindings, so it has no type registry to fill. */
   public static void initContext(String[] packageNames) {
   }
}
