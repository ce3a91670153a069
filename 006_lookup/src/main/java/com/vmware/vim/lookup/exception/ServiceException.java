package com.vmware.vim.lookup.exception;

/**
 * A failure of the Lookup Service that its clients are told of.
 */
public class ServiceException extends Exception {

   private static final long serialVersionUID = 1L;

   public ServiceException(String message) {
      super(message);
   }

   public ServiceException(String message, Throwable cause) {
      super(message, cause);
   }
}
