/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.sso.admin.exception;

public class ServiceException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public ServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
