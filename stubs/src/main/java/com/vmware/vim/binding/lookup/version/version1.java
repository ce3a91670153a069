/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup.version;

/** The Lookup Service API version a client is created for. */
public final class version1 {
   private version1() {
   }
}
