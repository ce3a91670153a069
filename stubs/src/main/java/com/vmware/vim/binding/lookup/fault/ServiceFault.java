/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup.fault;

public class ServiceFault extends RuntimeException {
   private static final long serialVersionUID = 1L;
   private String errorMessage;

   public ServiceFault() {
   }

   public ServiceFault(String message) {
      errorMessage = message;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   @Override
   public String getMessage() {
      return errorMessage;
   }
}
