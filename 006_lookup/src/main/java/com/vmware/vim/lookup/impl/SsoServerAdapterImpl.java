package com.vmware.vim.lookup.impl;

import com.vmware.vim.lookup.EndpointProtocol;
import com.vmware.vim.lookup.LookupService;
import com.vmware.vim.lookup.SearchCriteria;
import com.vmware.vim.lookup.Service;
import com.vmware.vim.lookup.ServiceEndpoint;
import com.vmware.vim.lookup.SsoServerAdapter;
import com.vmware.vim.lookup.exception.ServiceException;
import com.vmware.vim.lookup.exception.StorageException;
import com.vmware.vim.lookup.util.ValidateUtil;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of SSO server adapter
 */
public class SsoServerAdapterImpl implements SsoServerAdapter {

   /**
    * Parsed once when the class loads. A malformed constant would fail class initialization with
    * IllegalStateException.
    */
   private static final URI SSO_SERVICE_TYPE = createServiceType("urn:sso:admin");

   private static final String NO_COMMUNICATION_WITH_SSO = "The SSO Admin Server is unreachable";

   private final static Logger log = LoggerFactory.getLogger(SsoServerAdapterImpl.class);

   private final LookupService _lookupService;

   /**
    * Constructor
    *
    * @param lookupService Lookup service.
    * @throws IllegalArgumentException If lookupService is null.
    */
   public SsoServerAdapterImpl(LookupService lookupService) {
      ValidateUtil.validateNotNull(lookupService, "Lookup service");
      _lookupService = lookupService;

      log.info("SSO server adapter initialized successfully");
   }

   @Override
   public Set<X509Certificate> getStsTrustedCertificates() throws ServiceException {
      // Each call looks up the endpoint again and builds a new client, so nothing is cached
      // between calls.
      return callSsoAdmin(new SsoAdminCall<Set<X509Certificate>>() {
         @Override
         public Set<X509Certificate> execute(AdminClient client) {
            // Use the configuration service to get STS certificates from the SSO server.
            ServerConfigurator configService = client.getServerConfigurator();
            Set<X509Certificate> trustedCertificates = configService.getIssuersCertificates();

            log.info("STS certificate chain successfully retrieved from SSO server");

            // Callers get a read-only view and cannot add or remove trusted certificates through
            // it.
            return Collections.unmodifiableSet(trustedCertificates);
         }
      });

   }

   @Override
   public String getSystemDomainName() throws ServiceException {
      return callSsoAdmin(new SsoAdminCall<String>() {
         @Override
         public String execute(AdminClient client) {
            return client.getIdentitySourceManagement().getSystemDomainName();
         }
      });
   }

   @Override
   public String lookupUser(PrincipalId userId) throws ServiceException {
      log.info("Performing stub user id resolution via remote SsoServerAdapter for user = {}", userId);
      // No remote call is made here. A name "ops" and domain "corp" give "ops@corp", and a null
      // userId throws NullPointerException.
      return String.format("%s@%s", userId.getName(), userId.getDomain());
   }

   /**
    * Obtain the service record for the SSO server, based on this server's site,
    * using a lookup service client.
    *
    * @throws ServiceException If the storage is not accessible.
    */
   private ServiceEndpoint getSsoAdminEndpoint() throws ServiceException {
      Set<Service> services;
      try {

         // Only records for this server's site that use the vmomi protocol match.
         services = _lookupService.find(new SearchCriteria(SSO_SERVICE_TYPE, _lookupService
               .getViSite(), EndpointProtocol.vmomi));
      } catch (StorageException e) {
         log.info("Storage not accessible");
         log.debug("", e);

         throw new ServiceException("Storage not accessible", e);
      }

      // An empty result is unchecked IllegalStateException, not ServiceException, so callers
      // catching ServiceException do not see it.
      if (services.isEmpty()) {
         throw new IllegalStateException("SSO service record not found");
      }

      // With several matches, the first service the set yields is used. A service with no
      // endpoints throws IndexOutOfBoundsException.
      return services.iterator().next().getEndpoints().get(0);
   }

   /**
    * Create an AdminClient instance, in order to perform admin-related calls
    * with it.
    *
    * @param serviceEndpoint The remote SSO server to connect to.
    * @return a new AdminClient instance
    * @throws com.vmware.vim.sso.admin.exception.ServiceException if cannot connect.
    */
   private AdminClient createClient(ServiceEndpoint serviceEndpoint)
         throws com.vmware.vim.sso.admin.exception.ServiceException {
      VmomiClientConfiguration.Builder builder = new VmomiClientConfiguration.Builder(serviceEndpoint.getAddress());

      // Add an SSL configuration
      final X509Certificate sslTrustAnchor = serviceEndpoint.getSslTrustAnchor();
      // Without a trust anchor no SSL configuration is set, and the client library's defaults
      // apply.
      if (sslTrustAnchor != null) {
         builder.setSslConfiguration(new VmomiClientConfiguration.SslConfiguration(new ThumbprintVerifier() {
            @Override
            public Result verify(String thumbprint) {
               // Reject invalid certificates
               return Result.MISMATCH;
            }

            @Override
            public void onSuccess(X509Certificate chain[], String thumbprint,
                  Result verifierResult, boolean expired, boolean untrustedChain)
                  throws SSLException {
               // No implementation
            }

         }, createSsoAdminSslKeyStore(sslTrustAnchor), null));
      }

      VmomiClientConfiguration vmomiConfig = builder.createConfig();
      return VmomiClientFactory.createAdminClientFactory(vmomiConfig)
            .createAdminClient();
   }

   /**
    * Call an SSO Admin service method, using the specified remote SSO server.
    * 
    * @throws ServiceException if failed to connect to the remote SSO service.
    */
   private <ResultT> ResultT callSsoAdmin(SsoAdminCall<ResultT> call) throws ServiceException {
      try {
         AdminClient client = createClient(getSsoAdminEndpoint());
         // The nested try disposes the client whether execute returns or throws. A failure in
         // createClient happens before any client exists, so there is nothing to dispose.
         try {
            return call.execute(client);
         } finally {
            // Release any resources associated with the client.
            client.dispose();
         }
      } catch (com.vmware.vim.sso.admin.exception.ServiceException e) {
         // Admin-library failures from connecting or executing become the lookup ServiceException.
         // The underlying exception is logged only at debug level.
         log.info(NO_COMMUNICATION_WITH_SSO);
         log.debug("", e);

         throw new ServiceException(NO_COMMUNICATION_WITH_SSO);
      }
   }

   /**
    * Create a Java KeyStore instance from a certificate.
    *
    * @param sslTrustAnchor The certificate to include in the keystore.
    * @return The new keystore.
    */
   private KeyStore createSsoAdminSslKeyStore(X509Certificate sslTrustAnchor) {
      try {
         KeyStore trustStore = KeyStore.getInstance("JKS");
         // Loading with null creates an empty keystore. Without it, setEntry throws
         // KeyStoreException.
         trustStore.load(null);
         // This is the only entry. Trusted certificate entries take no protection parameter, hence
         // null.
         trustStore.setEntry("sslTrustAnchor", new KeyStore.TrustedCertificateEntry(sslTrustAnchor),
               null);
         return trustStore;
      } catch (KeyStoreException e) {
         log.debug("Cannot create trust store", e);

         // All four keystore failures surface as unchecked IllegalStateException, outside the
         // exception createClient declares.
         throw new IllegalStateException(e);
      } catch (NoSuchAlgorithmException e) {
         log.debug("Cannot create trust store", e);

         throw new IllegalStateException(e);
      } catch (CertificateException e) {
         log.debug("Cannot create trust store", e);

         throw new IllegalStateException(e);
      } catch (IOException e) {
         log.debug("Cannot create trust store", e);

         throw new IllegalStateException(e);
      }
   }

   private static URI createServiceType(String typeString) {
      try {
         return new URI(typeString);
      } catch (URISyntaxException e) {
         throw new IllegalStateException("Invalid URI syntax", e);
      }
   }

   /**
    * An operation to execute on an SSO admin client.
    */
   private interface SsoAdminCall<ResultT> {
      /**
       * Implementations may throw the admin-library ServiceException, which callSsoAdmin converts.
       */
      ResultT execute(AdminClient client) throws com.vmware.vim.sso.admin.exception.ServiceException;
   }
}
