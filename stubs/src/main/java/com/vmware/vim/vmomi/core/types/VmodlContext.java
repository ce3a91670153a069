/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.core.types;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The binding packages a process has declared; this transport needs no more than the list. */
public final class VmodlContext {
   private static final Set<String> packages = ConcurrentHashMap.newKeySet();

   private VmodlContext() {
   }

   public static void initContext(String[] packageNames) {
      packages.addAll(Arrays.asList(packageNames));
   }
}
