/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.vmodl;

import java.io.Serializable;

public class ManagedObjectReference implements Serializable {
   private static final long serialVersionUID = 1L;
   private String type;
   private String value;

   public ManagedObjectReference() {
   }

   public ManagedObjectReference(String type, String value) {
      this.type = type;
      this.value = value;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
