/*
 * Signals that a search named a site this Lookup Service does not operate, keeping both site names
 * for the caller. InMemoryLookupService throws it when a search's site differs from its own.
 */
package com.vmware.vim.lookup.exception;

/**
 * A request named a site other than the one this Lookup Service operates.
 */
public class UnsupportedSiteException extends ServiceException {

   private static final long serialVersionUID = 1L;

   private final String _operatingSite;
   private final String _requestedSite;

   public UnsupportedSiteException(String operatingSite, String requestedSite) {
      super(String.format("Site '%s' is not supported; this Lookup Service operates site '%s'",
            requestedSite, operatingSite));
      _operatingSite = operatingSite;
      _requestedSite = requestedSite;
   }

   public String getOperatingSite() {
      return _operatingSite;
   }

   public String getRequestedSite() {
      return _requestedSite;
   }
}
