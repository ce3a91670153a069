/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.sso;

import java.io.Serializable;

public final class PrincipalId implements Serializable {
   private static final long serialVersionUID = 1L;
   private final String name;
   private final String domain;

   public PrincipalId(String name, String domain) {
      this.name = name;
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   public String getDomain() {
      return domain;
   }

   @Override
   public String toString() {
      return name + "@" + domain;
   }
}
