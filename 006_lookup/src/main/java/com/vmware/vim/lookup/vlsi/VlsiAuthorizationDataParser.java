package com.vmware.vim.lookup.vlsi;

import com.vmware.vim.lookup.SecurityChecker;
import com.vmware.vim.lookup.SsoServerAdapter;
import com.vmware.vim.lookup.exception.LsSecurityException;
import com.vmware.vim.lookup.exception.ServiceException;
import com.vmware.vim.lookup.util.ValidateUtil;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.exception.InvalidSignatureException;
import com.vmware.vim.vmomi.server.exception.SignatureValidationException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the logic for parsing and storing additional information needed for checking authorization
 * for VLSI layer operation - is this client/user authorized to make a specific request.
 */
public class VlsiAuthorizationDataParser {
   
   private static final String SSO_ADMIN_UNREACHABLE = "Sso Admin Server is unreachable";
   private static final String REQUEST_SIGNATURE_PROBLEM = "A problem with request signature occured.";
   private static final String ANONYMOUS_PRIVILEGE = "System.Anonymous";
   private static final String OWNER_PRIVILEGE = "LookupService.Owner";
   private static final String ADMIN_PRIVILEGE = "LookupService.Administrator";
   
   private final static Logger log = LoggerFactory.getLogger(VlsiAuthorizationDataParser.class);
   
   private final SsoServerAdapter _ssoServerAdapter;
   
   private final Object _stsCertChainLock = new Object();
   private Set<X509Certificate> _cachedStsCertificateChain;
   
   /**
    * Constructor.
    *
    * @param ssoServerAdapter SSO server adapter.
    */
   public VlsiAuthorizationDataParser(SsoServerAdapter ssoServerAdapter) {
      assert (ssoServerAdapter != null);
      
      _ssoServerAdapter = ssoServerAdapter;
      
      log.info("VlsiAuthorizationDataParser initialized successfully");
   }
   
   /**
    * Extracts, validates the SAML token (if any) from the request and finds the required access level for the request.
    * 
    * @param activation - contains the request.
    * @return {@link AuthData} object - containing the token and the required access level.
    * @throws LsSecurityException - if the security context of the request is invalid.
    */
   public AuthData parseAuthData(Activation activation) throws LsSecurityException {
      assert (activation != null);
      
      SamlToken token = null;
      SecurityChecker.AccessLevel requiredAccessLevel = getRequiredAccessLevel(activation);
      
      if (requiredAccessLevel.isHigherOrEqualTo(SecurityChecker.AccessLevel.Owner)) {
         LsSecurityException requestSignatureProblem = null;
         boolean refreshStsCerts = false;
         
         do {
            try {
               token =
                     activation.findSamlToken(new ArrayList<X509Certificate>(getStsCertificates(refreshStsCerts)));
               requestSignatureProblem = null;
            } catch (InvalidSignatureException e) {
               requestSignatureProblem = new LsSecurityException(REQUEST_SIGNATURE_PROBLEM, e);
            } catch (SignatureValidationException e) {
               requestSignatureProblem = new LsSecurityException(REQUEST_SIGNATURE_PROBLEM, e);
            } catch (ServiceException e) {
               throw new LsSecurityException(SSO_ADMIN_UNREACHABLE, e);
            }

            if (!refreshStsCerts) {
               // Force fetch STS certs on the next iteration (if this is the first one).
               refreshStsCerts = true;
            } else {
               break;
            }
         } while (requestSignatureProblem != null);
         
         if (requestSignatureProblem != null) {
            throw requestSignatureProblem;
         }
      }

      return new AuthData(token, requiredAccessLevel, activation.getMethod().getName());
   }
   
   private Set<X509Certificate> getStsCertificates(boolean refreshCertificates) throws ServiceException {
      synchronized (_stsCertChainLock) {
         if (refreshCertificates || _cachedStsCertificateChain == null) {
            _cachedStsCertificateChain = _ssoServerAdapter.getStsTrustedCertificates();
         }
         return _cachedStsCertificateChain;
      }
   }
   
   /**
    * Obtains and validates the required access level for this request. 
    * 
    * @return AccessLevel - as defined in {@link SecurityChecker}
    * @throws LsSecurityException - if the required privilege is not a known one.
    */
   private SecurityChecker.AccessLevel getRequiredAccessLevel(Activation activation) throws LsSecurityException {
      String privilegeName = activation.getMethod().getPrivilegeId();
      
      assert(privilegeName != null);
      if (privilegeName.equals(ANONYMOUS_PRIVILEGE)) {
         return SecurityChecker.AccessLevel.Anonymous;
      } else if (privilegeName.equals(OWNER_PRIVILEGE)) {
         return SecurityChecker.AccessLevel.Owner;
      } else if (privilegeName.equals(ADMIN_PRIVILEGE)) {
         return SecurityChecker.AccessLevel.Administrator;
      } else {
         String unknownPrivilegeMsg =
               String.format("Method '%s' requires unknown privilege '%s'",
                     activation.getMethod().toString(), privilegeName);
         
         log.error(unknownPrivilegeMsg);
         throw new LsSecurityException(unknownPrivilegeMsg);
      }
   }
   
   /**
    * A simple wrapper for the data, that is parsed from a request for conveniently passing information.
    * 
    */
   public static class AuthData {
      private final SamlToken _token;
      private final SecurityChecker.AccessLevel _requiredAccessLevel;
      private final String _operation;
      
      public AuthData(SamlToken token, SecurityChecker.AccessLevel requiredAccessLevel, String operation) {
         ValidateUtil.validateNotNull(requiredAccessLevel, "Required access level");
         ValidateUtil.validateNotNull(operation, "Requested operation");

         _token = token;
         _requiredAccessLevel = requiredAccessLevel;
         _operation = operation;
      }
      
      public SamlToken getToken() {
         return _token;
      }
      
      public SecurityChecker.AccessLevel getRequiredAccessLevel() {
         return _requiredAccessLevel;
      }
      
      public String getOperation() {
         return _operation;
      }
   }
}
