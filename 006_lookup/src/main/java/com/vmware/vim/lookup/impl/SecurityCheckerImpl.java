package com.vmware.vim.lookup.impl;

import com.vmware.vim.lookup.SecurityChecker;
import com.vmware.vim.lookup.Service;
import com.vmware.vim.lookup.SsoServerAdapter;
import com.vmware.vim.lookup.exception.ServiceException;
import com.vmware.vim.lookup.util.ValidateUtil;
import com.vmware.vim.sso.client.SamlToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Anonymous operations are always permitted; any other needs a token. The owner of a service is
 * the user named by its owner id; the administrator is {@code admin@<system domain>}, who may
 * do all an owner may. When SSO cannot be asked, access is denied.
 */
public class SecurityCheckerImpl implements SecurityChecker {

   private static final Logger log = LoggerFactory.getLogger(SecurityCheckerImpl.class);

   private final SsoServerAdapter _ssoServerAdapter;

   public SecurityCheckerImpl(SsoServerAdapter ssoServerAdapter) {
      ValidateUtil.validateNotNull(ssoServerAdapter, "SSO server adapter");
      _ssoServerAdapter = ssoServerAdapter;
   }

   @Override
   public boolean isOperationPermitted(Service service, SamlToken token, AccessLevel requiredLevel) {
      if (requiredLevel != AccessLevel.Owner || token == null || service == null) {
         return isOperationPermitted(token, requiredLevel);
      }
      try {
         String user = _ssoServerAdapter.lookupUser(token.getSubject());
         return user.equals(service.getOwnerId()) || isAdministrator(user);
      } catch (ServiceException e) {
         log.info("Cannot resolve the user of the request: {}", e.getMessage());
         return false;
      }
   }

   @Override
   public boolean isOperationPermitted(SamlToken token, AccessLevel requiredLevel) {
      if (requiredLevel == AccessLevel.Anonymous) {
         return true;
      }
      if (token == null) {
         return false;
      }
      if (requiredLevel == AccessLevel.Owner) {
         return true;
      }
      try {
         return isAdministrator(_ssoServerAdapter.lookupUser(token.getSubject()));
      } catch (ServiceException e) {
         log.info("Cannot resolve the administrator: {}", e.getMessage());
         return false;
      }
   }

   private boolean isAdministrator(String user) throws ServiceException {
      return user.equals("admin@" + _ssoServerAdapter.getSystemDomainName());
   }
}
