/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.server.exception;

public class InvalidSignatureException extends Exception {
   private static final long serialVersionUID = 1L;

   public InvalidSignatureException(String message) {
      super(message);
   }
}
