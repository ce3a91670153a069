/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup.fault;

public class UnsupportedSiteFault extends ServiceFault {
   private static final long serialVersionUID = 1L;
   private String operatingSite;
   private String requestedSite;

   public String getOperatingSite() {
      return operatingSite;
   }

   public void setOperatingSite(String operatingSite) {
      this.operatingSite = operatingSite;
   }

   public String getRequestedSite() {
      return requestedSite;
   }

   public void setRequestedSite(String requestedSite) {
      this.requestedSite = requestedSite;
   }

   @Override
   public String getMessage() {
      return "Site " + requestedSite + " is not supported by the Lookup Service of site " + operatingSite;
   }
}
