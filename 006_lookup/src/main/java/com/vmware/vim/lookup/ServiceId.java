/*
 * Wraps a service id string that is never null or blank, made only through parseServiceId, which
 * trims outer whitespace, so " s1 " and "s1" give equal ids. Equality and hashing use the trimmed
 * string, case-sensitively, which lets ids serve as map keys in InMemoryLookupService.
 */
package com.vmware.vim.lookup;

/**
 * The identifier of a registered service.
 */
public final class ServiceId {

   private final String _id;

   private ServiceId(String id) {
      _id = id;
   }

   /**
    * @throws IllegalArgumentException if {@code id} is null or empty
    */
   public static ServiceId parseServiceId(String id) {
      if (id == null || id.trim().isEmpty()) {
         throw new IllegalArgumentException("Invalid service id: '" + id + "'");
      }
      return new ServiceId(id.trim());
   }

   public String getAsString() {
      return _id;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ServiceId && ((ServiceId) o)._id.equals(_id);
   }

   @Override
   public int hashCode() {
      return _id.hashCode();
   }

   @Override
   public String toString() {
      return _id;
   }
}
