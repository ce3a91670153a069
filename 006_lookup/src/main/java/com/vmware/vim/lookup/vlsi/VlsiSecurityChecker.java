package com.vmware.vim.lookup.vlsi;

import com.vmware.vim.lookup.SecurityChecker;
import com.vmware.vim.lookup.Service;
import com.vmware.vim.lookup.exception.LsSecurityException;
import com.vmware.vim.lookup.util.ValidateUtil;
import com.vmware.vim.lookup.vlsi.VlsiAuthorizationDataParser.AuthData;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if a client is authorized to make a particular Future request
 */
public class VlsiSecurityChecker {

   private static final String OP_PERMITTED_MSG = "Operation %s is permitted for user %s";
   private static final String OP_NOT_PERMITTED_MSG = "Operation %s is not permitted for user %s";
   private static final String ERR_PARSING_AUTH_DATA = "Cannot parse authentication data";
   private static final String ANONYMOUS_USER = "<Anonymous>";

   private final static Logger log = LoggerFactory.getLogger(VlsiSecurityChecker.class);

   private final SecurityChecker _securityChecker;
   private final VlsiAuthorizationDataParser _vlsiAuthDataParser;

   /**
    * Constructor.
    * 
    * @param securityChecker Security checker.
    * @param vlsiAuthDataParser VLSI AuthorizationDataParser.
    */
   public VlsiSecurityChecker(SecurityChecker securityChecker,
         VlsiAuthorizationDataParser vlsiAuthDataParser) {
      
      ValidateUtil.validateNotNull(securityChecker, "Security checker");
      ValidateUtil.validateNotNull(vlsiAuthDataParser, "VLSI auth data parser");
      
      _securityChecker = securityChecker;
      _vlsiAuthDataParser = vlsiAuthDataParser;
   }

   /**
    * Checks if current request (specified via {@code future}) has permission for the given service.
    *
    * @param service The Service instance on which the check will be performed
    * @param future Callback for the request.
    * @return True if permission is granted, false otherwise.
    */
   public boolean checkPermissions(Service service, Future<Void> future) {
      AuthData authData;
      
      try {
         authData = extractAuthData(future);
      } catch (LsSecurityException e) {
         // Deny by default
         log.debug(ERR_PARSING_AUTH_DATA, e);
         return false;
      }

      boolean isOpPermitted = _securityChecker.isOperationPermitted(service, authData.getToken(),
            authData.getRequiredAccessLevel());
      logAuthCheck(authData, isOpPermitted);

      return isOpPermitted;
   }

   /**
    * Checks if current request (specified via {@code future}) has permission for the given system.
    *
    * @param future Callback for the request.
    * @return True if permission is granted, false otherwise.
    */
   public boolean checkPermissions(Future<?> future) {
      AuthData authData;
      try {
         authData = extractAuthData(future);
      } catch (LsSecurityException e) {
         // Deny by default
         log.debug(ERR_PARSING_AUTH_DATA, e);
         return false;
      }

      boolean isOpPermitted = _securityChecker.isOperationPermitted(authData.getToken(),
            authData.getRequiredAccessLevel());
      logAuthCheck(authData, isOpPermitted);

      return isOpPermitted;
   }

   /**
    * Resolves the current request's (specified via {@code future}) initiator's principal name.
    *
    * @param future Callback for the request.
    * @return The token subject if the caller is authenticated, an anonymous marker otherwise.
    */
   public String getPrincipalFromRequest(Future<?> future) {
      assert(future != null);

      SamlToken token;
      try {
         AuthData authData = extractAuthData(future);
         token = authData.getToken();
      } catch (LsSecurityException e) {
         // Anonymous
         log.debug(ERR_PARSING_AUTH_DATA, e);
         return ANONYMOUS_USER;
      }
      return token != null ? token.getSubject().toString() : ANONYMOUS_USER;
   }

   private void logAuthCheck(AuthData authData, boolean isOpPermitted) {
      SamlToken token = authData.getToken();
      String tokenPrincipal = token != null ? token.getSubject().toString() : ANONYMOUS_USER;
      log.info(isOpPermitted ? String.format(OP_PERMITTED_MSG, authData.getOperation(),
            tokenPrincipal) : String.format(OP_NOT_PERMITTED_MSG, authData.getOperation(),
            tokenPrincipal));
   }

   /**
    * Extracts the activation information from the incoming request a returns it as a bean.
    * 
    * @param future Current request.
    * @return {@link AuthData} object.
    * @throws LsSecurityException - in case the information cannot be extracted.
    */
   private AuthData extractAuthData(Future<?> future) throws LsSecurityException {
      ServerFuture serverFuture = (ServerFuture) future;
      Activation activation = serverFuture.getActivation();

      return _vlsiAuthDataParser.parseAuthData(activation);
   }
}
