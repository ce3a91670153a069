package com.vmware.vim.lookup.exception;

/**
 * The storage of the Lookup Service cannot be accessed. Not a
 * {@link ServiceException}: callers turn it into one or into a generic fault.
 */
public class StorageException extends Exception {

   private static final long serialVersionUID = 1L;

   public StorageException(String message, Throwable cause) {
      super(message, cause);
   }
}
