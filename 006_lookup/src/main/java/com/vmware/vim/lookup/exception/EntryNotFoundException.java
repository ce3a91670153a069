package com.vmware.vim.lookup.exception;

/**
 * No entry of the given name is registered.
 */
public class EntryNotFoundException extends ServiceException {

   private static final long serialVersionUID = 1L;

   private final String _name;

   public EntryNotFoundException(String name) {
      super("Entry not found: " + name);
      _name = name;
   }

   public String getName() {
      return _name;
   }
}
