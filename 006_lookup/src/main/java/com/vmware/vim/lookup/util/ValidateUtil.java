package com.vmware.vim.lookup.util;

/**
 * Argument checks.
 */
public final class ValidateUtil {

   private ValidateUtil() {
   }

   /**
    * @throws IllegalArgumentException if {@code value} is null
    */
   public static void validateNotNull(Object value, String name) {
      if (value == null) {
         throw new IllegalArgumentException(name + " must not be null");
      }
   }
}
