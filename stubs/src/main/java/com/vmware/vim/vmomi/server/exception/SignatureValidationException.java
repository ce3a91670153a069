/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.vmomi.server.exception;

public class SignatureValidationException extends Exception {
   private static final long serialVersionUID = 1L;
}
