/*
 * Implements LookupServiceTools with empty methods, so updating or rolling back SSO records
 * changes nothing and reads no arguments.
 */
package com.vmware.sso.cfg.components.impl;

import com.vmware.sso.cfg.components.LookupServiceTools;

import java.security.cert.X509Certificate;
import java.util.EnumSet;

/**
 * A no operation implementation
 *
 */
public final class NoOpLookupServiceTools implements LookupServiceTools {

   /**
    * Ignores every argument, nulls included, and returns at once.
    */
   @Override
   public void updateSsoRecords(String hostname,
         X509Certificate trustAnchor, String lbHostname,
         X509Certificate lbTrustAnchor,
         EnumSet<SsoRecordType> localServices,
         EnumSet<SsoRecordType> loadBalancedServices) {}

   /**
    * Has nothing to undo, since updateSsoRecords stores nothing.
    */
   @Override
   public void rollbackSsoRecords() {}

}
