/*
 * Command-line tool that fetches the trusted certificates held by a Single Sign-On admin service
 * and saves them to a file as PEM-style blocks. main parses the options and then calls createURI,
 * createLookupService, getTrustedCertificates and printCertificates in that order.
 * createLookupService connects to the Lookup Service without checking its certificate and stores
 * the stub in the lookupService field, which findSingleServiceEndpoint reads, so it must run
 * first. getTrustedCertificates turns the endpoint's trust anchor into a one-entry keystore and
 * opens an admin client that validates the server against it. Any LogbrowserCertException ends the
 * process with status 1; success ends with status 0.
 */
package com.vmware.sslupdater.logbrowser;

import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetrieveTrustedCertsHelper 
{
   private static final Logger logger = LoggerFactory.getLogger(RetrieveTrustedCertsHelper.class);
   
   /**
    * Service type passed to the Lookup Service search to find the Single Sign-On admin endpoint.
    */
   private static final URI SSO_ADMIN_TYPE = URI.create("urn:sso:admin");
   private static final String KEYSTORE_TYPE   = "JKS";
   /**
    * Static, so it is shared by every instance: only the first constructor call in the JVM
    * initializes the VMODL context.
    */
   private static boolean isContextInitialized = false;
   
   /**
    * Set only by createLookupService; until then findSingleServiceEndpoint fails inside its try
    * block and reports a LogbrowserCertException.
    */
   private LookupService lookupService = null;
   
   public RetrieveTrustedCertsHelper() 
   {
      if (!isContextInitialized) {
         // Loads the type context for the lookup binding package, which the lookup stubs created
         // in createLookupService rely on.
         VmodlContext.initContext(new String[] { "com.vmware.vim.binding.lookup"});
         isContextInitialized = true;
      }
   }
   
/**
 * Writes an array of trusted certificates to a text file, each as Base64 encoded
 * data between certificate header and footer lines.
 */
private void printCertificates(X509Certificate[] certificates, String outputCertFile) throws LogbrowserCertException
{
   //write to a file
   try (FileOutputStream outputStream = new FileOutputStream(outputCertFile)) {
      // An empty array still creates or truncates the file, leaving it empty; a null array fails
      // here and is wrapped by the catch below.
      for (final X509Certificate x509Certificate : certificates) {
         outputStream.write("-----BEGIN CERTIFICATE-----\r\n".getBytes("US-ASCII"));
         // The chunked flag splits the Base64 text into 76-character lines ending in CRLF, so the
         // footer starts on its own line.
         outputStream.write(Base64.encodeBase64(x509Certificate.getEncoded(), true));
         outputStream.write("-----END CERTIFICATE-----\r\n".getBytes("US-ASCII"));
      }
      
   } catch (Exception e) {
      // Catches any failure, including an opening error or a getEncoded failure, and rethrows it
      // with the file name.
      logger.error("Unable to write the certificates in the file {}", outputCertFile);
      throw new LogbrowserCertException("Unable to write the certificates in the file " + outputCertFile,  e);
   }
   
   logger.info("Successfully wrote the trusted certificates to file: {}", outputCertFile);
}

/**
 * Creates an AdminClient using vCenter SSO admin URI and a JKS keystore
 */    
private final AdminClient createSsoClient(URI ssoAdminLocation, KeyStore ssoKs) throws LogbrowserCertException
{
    AdminClient client;
    
    VmomiClientConfiguration config = new VmomiClientConfiguration.Builder(ssoAdminLocation)
            .setSslConfiguration(
                    new VmomiClientConfiguration.SslConfiguration(
                            new ThumbprintVerifier() {
                                //Only certificates of the keystore are trusted
                                public Result verify(String thumbprint) {
                                    return Result.MISMATCH;
                                }

                                // Left empty, so a successful handshake records nothing.
                                public void onSuccess(X509Certificate[] chain, String thumbprint,
                                        Result verifierResult, boolean expired, boolean untrustedChain) {
                                }
                            },
                            ssoKs,
                            null)
            ).createConfig();
        
    final AdminClientFactory factory = VmomiClientFactory.createAdminClientFactory(config);
    client = factory.createAdminClient();
    
    // Turns a null result from the factory into an error that names the server authority.
    if (null==client) {
        logger.error("Unable to create Single Sign-On client {}", ssoAdminLocation.getAuthority());
        throw new LogbrowserCertException("Unable to create Single Sign-On client" + ssoAdminLocation.getAuthority());
    }
    return client;
}

/**
 * Creates a JKS keystore from a list of certificates
 */
private KeyStore createKeyStore(X509Certificate[] certificates) throws LogbrowserCertException
{
    try {
        final KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        // Loading with null creates an empty keystore; setCertificateEntry would throw on an
        // uninitialized keystore.
        keyStore.load(null);
        for (X509Certificate cert : certificates) {
            // The alias is the subject DN, so two certificates with the same subject keep only the
            // later one. A null element, such as a null anchor from createCertificateFromAnchor,
            // fails here and is wrapped below.
            keyStore.setCertificateEntry(cert.getSubjectDN().getName(),cert);
        }
        return keyStore;
    } catch(Exception e) {
        logger.error("Unable to create Single Sign-On certificate keystore",e);
        throw new LogbrowserCertException("Unable to create Single Sign-On certificate keystore",e);
    }
}

/**
 * Decodes a Base64 trust anchor into an X.509 certificate
 */
private X509Certificate createCertificateFromAnchor(String sslTrustAnchor) throws LogbrowserCertException
{
    X509Certificate data = null;
    // A null anchor returns null without error, and the failure only appears later when the
    // keystore is built.
    if (sslTrustAnchor != null) {
        try {
            final CertificateFactory x509CertificateFactory = CertificateFactory.getInstance("X.509");
            data = (X509Certificate) x509CertificateFactory.generateCertificate(
                                new ByteArrayInputStream(Base64.decodeBase64(sslTrustAnchor.getBytes("UTF8"))));
        } catch(Exception e) {
            logger.error("Invalid X.509 certificate. Data: {}", sslTrustAnchor, e);
            throw new LogbrowserCertException("Invalid X.509 certificate. Error: "
                                                    + e.getMessage() + "; Data: " + sslTrustAnchor, e);
        }
    }
    return data;
}

/**
 * Finds the first service endpoint registered in the Lookup Service for the provided 
 * service type
 */
private ServiceEndpoint findSingleServiceEndpoint(URI serviceType) throws LogbrowserCertException
{
   Service[] services = null;
   SearchCriteria sc = new SearchCriteria();
   
   try {
      // The search matches on service type, vmomi endpoint protocol, and the site that the Lookup
      // Service reports for itself.
      sc.serviceType = serviceType;
      sc.endpointProtocol = ServiceEndpoint.EndpointProtocol.vmomi.name();
      sc.viSite = lookupService.getViSite();
      
      services = lookupService.find(sc);
   } catch (Exception e) {
      logger.error("Unable to retrieve service end point {}", serviceType.getAuthority());
      throw new LogbrowserCertException("Unable to retrieve service end point", e);
   }
   
   ServiceEndpoint serviceEndpoint = null;
   // Only the first matching service and its first endpoint are used, and any others are ignored.
   // No match, or a service with no endpoints, leads to the error below.
   if (services != null && services.length > 0) {
      final Service service = services[0];
      if (service.getEndpoints() != null && service.getEndpoints().length > 0) {
            serviceEndpoint = service.getEndpoints()[0];
      }
   } 
   
   if (serviceEndpoint == null) {
         logger.error("Unable to retrieve service end point {}", serviceType.getAuthority());
         throw new LogbrowserCertException("Unable to retrieve service end point");
   }

   logger.info("Service end point retrieved, url={}", serviceEndpoint.getUrl());
   
   return serviceEndpoint;
}

/**
 * Retrieves the trusted certificates from vCenter SSO admin registered in the Lookup Service
 */
private X509Certificate[] getTrustedCertificates() throws LogbrowserCertException
{
   //Retrieve the end point of the Single Sign-On Server
   final ServiceEndpoint ssoAdminEndpoint = findSingleServiceEndpoint(SSO_ADMIN_TYPE);
   
   //Create a keystore for the trusted anchor if it exists
   final X509Certificate ssoCert = createCertificateFromAnchor(ssoAdminEndpoint.getSslTrustAnchor());
   // One-element array, because the keystore holds only the endpoint's own anchor.
   final X509Certificate[] certs = { ssoCert };
   final KeyStore ssoKeyStore = createKeyStore(certs);
   
   //Create a Single Sign-On admin client trusting that keystore
   final AdminClient client = createSsoClient(ssoAdminEndpoint.getUrl(), ssoKeyStore);
   
   //Get trusted certificates from Single Sign-On
   final Set<X509Certificate> certificatesSet = client.getServerConfigurator().getTrustedCertificates();

   // Set iteration order decides the order of the certificates written to the file.
   final X509Certificate[] trustedCertificates = certificatesSet.toArray(new X509Certificate[certificatesSet.size()]);
   
   logger.info("{} trusted certificate(s) were retrieved", trustedCertificates.length);
   
   return trustedCertificates;
}

/**
 * Create a Lookup Service object using the supplied URI
 */
private LookupService createLookupService(URI lookupServiceUri) throws LogbrowserCertException
{
       LookupService ls = null;
       try {
            //Get the default HTTP configuration
            final HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();
            // Each step is null-checked; a null at any point leaves ls null and produces the
            // cause-less exception below.
            if (null != httpConfig) {
                //No thumbprint verification is performed, any certificate is trusted
                httpConfig.setThumbprintVerifier(ThumbprintVerifier.Factory.createAllowAllThumbprintVerifier());
                //Create a vmomi client used to interact with Lookup Service               
                final Client lsClient = Client.Factory.createClient(lookupServiceUri, version1.class, null, httpConfig);
                if (null != lsClient) {
                    final ManagedObjectReference ref = new ManagedObjectReference();
                    // Fixed reference to the lookup service instance, whose retrieveServiceContent
                    // supplies the reference used to create the LookupService stub.
                    ref.setType("LookupServiceInstance");
                    ref.setValue("ServiceInstance");
                    final ServiceInstance lsSI = lsClient.createStub(ServiceInstance.class, ref);
                    if (null != lsSI) {
                        final ServiceContent lsSIC = lsSI.retrieveServiceContent();
                        if (null != lsSIC) {
                            ls = lsClient.createStub(LookupService.class, lsSIC.getLookupService());
                        }
                    }
                }
            }
       } catch (Exception e) {
            logger.error("Unable to contact Lookup Service at {}", lookupServiceUri.getAuthority());
            throw new LogbrowserCertException("Unable to contact Lookup Service", e);
       }
   
   if (null==ls) {
        throw new LogbrowserCertException("Unable to contact Lookup Service");
   }

   logger.info("Lookup Service contacted at {}", lookupServiceUri.getAuthority());
   
   // Stored for findSingleServiceEndpoint as well as returned; main ignores the return value.
   lookupService = ls;
   return ls;
}

/**
 * Creates a URI object from the supplied string
 */
private static URI createURI(String uriString) throws LogbrowserCertException
{
    try {
        // Only the syntax is checked here; an unreachable or unsuitable address fails later, in
        // createLookupService.
        return new URI(uriString);
    } catch (URISyntaxException e) {
        logger.error("Invalid URI String, URL=" + uriString, e);
        throw new LogbrowserCertException("Invalid URI String, URL=" + uriString, e);
    }
}

/**                                         
 * Main method
 */
public static void main (String[] args) 
{
   int i = 0;
   String lsUrl = "";
   String outputCertFile = "";
   
   // Options are read while arguments begin with "--". Unknown "--" options are consumed and
   // ignored. For args {"--ls-url", "u", "extra"}, i is 2 when "extra" stops the loop, and 2
   // differs from 3, so the usage error below is printed.
   while (i<args.length && args[i].startsWith("--")) {
      String arg = args[i++];

      if (arg.equals("--ls-url")) {
         // A missing value is only logged, and parsing continues; the URL stays at its initial
         // value and no usage error follows, because i already equals args.length.
         if (i<args.length) {
            lsUrl = args[i++];
         } else {
            logger.error("--ls-url requires a Lookup Service URL");
         }
      }

      // A plain if rather than else-if is harmless, since arg can match only one option.
      if (arg.equals ("--output-cert-file")) {
         if (i<args.length) { 
            outputCertFile = args[i++];
         } else {
            logger.error("--ouput_cert_file requires a absolute path filename");
         }
      }
   } //while
    
    // Any argument left unconsumed, that is one not starting with "--" or one after an option's
    // value, ends the run with status 1.
    if (i != args.length) {
       logger.error ("Usage: [--ls-url aURL] [--output-cert-file aFile]");
       System.exit(1);
    }
    else
    {
       // The constructor initializes the VMODL context before any lookup stub is created.
       RetrieveTrustedCertsHelper helper = new RetrieveTrustedCertsHelper();

       try {
           //Get the Lookup Service URI object
            final URI lookupServiceUri = RetrieveTrustedCertsHelper.createURI(lsUrl);
            
            //Create a Lookup Service object
            helper.createLookupService(lookupServiceUri);
            
            //Retrieve the trusted certificates from Single Sign-On
            final X509Certificate[] trustedCertificates = helper.getTrustedCertificates();
         
            //Store certificates in a local file
            helper.printCertificates(trustedCertificates, outputCertFile);

            logger.info("Successfully retrieved {} trusted certificate(s) from Single Sign-On-Admin and writing it to a file {}",
                                                trustedCertificates.length, outputCertFile);
       } catch(LogbrowserCertException e) {
            // Only LogbrowserCertException is caught here, and it ends the run with status 1.
            logger.error("Unable to retrieve trusted certificates from Single Sign-On-Admin", e);
            System.exit(1);
       }   

       // Reached only after the certificates were written without a LogbrowserCertException.
       System.exit(0);
   } //else

}  //main()

} //class
