/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.vmodl.fault;

public class InvalidArgument extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidArgument(String message) {
      super(message);
   }
}
