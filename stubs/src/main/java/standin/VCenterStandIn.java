/*
 * Stand-in for a vCenter Server host (not VMware's product): one loopback port serving the Lookup
 * Service at /lookupservice/sdk and the SSO admin server at /sso-adminserver/sdk, over the vmomi
 * stand-in transport. Services are kept in memory. At start it registers its own SSO services.
 */
package standin;

import com.sun.net.httpserver.HttpServer;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistrationForm;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.lookup.fault.UnsupportedSiteFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.admin.IdentitySourceManagement;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.vmomi.server.AdapterServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Binds only to the loopback address and mounts both vmomi adapter endpoints on one HttpServer.
 * The server is started before the three SSO services are registered, because their URLs embed the
 * bound port, which --port 0 leaves unknown until then. Each registered endpoint uses the first
 * certificate of the --ssl-cert file as its trust anchor, or none when no file is given. Arguments
 * are read as option-value pairs, so a trailing unpaired token is ignored.
 */
public final class VCenterStandIn {
   private final HttpServer http;

   /**
    * Options: --port N (7444; 0 picks a free one), --site S (default-site), --domain D
    * (System-Domain), --ssl-cert PEM (trust anchor of the SSO endpoints), --trusted-certs PEM,
    * --sts-certs PEM.
    */
   public static void main(String[] args) throws Exception {
      VCenterStandIn vc = start(args);
      System.out.println("vCenter stand-in listening on port " + vc.getPort());
   }

   public static VCenterStandIn start(String... args) throws Exception {
      Map<String, String> opts = new HashMap<>();
      for (int i = 0; i + 1 < args.length; i += 2) {
         opts.put(args[i], args[i + 1]);
      }
      return new VCenterStandIn(Integer.parseInt(opts.getOrDefault("--port", "7444")),
            opts.getOrDefault("--site", "default-site"), opts.getOrDefault("--domain", "System-Domain"),
            opts.get("--ssl-cert"), opts.get("--trusted-certs"), opts.get("--sts-certs"));
   }

   private VCenterStandIn(int port, String site, String domain, String sslCert, String trustedCerts,
         String stsCerts) throws Exception {
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      http.setExecutor(Executors.newCachedThreadPool());
      AdapterServer ls = new AdapterServer(http, "/lookupservice/sdk");
      Lookup lookup = new Lookup(site);
      ls.register("ServiceInstance", new Instance());
      ls.register("LookupService", lookup);
      AdapterServer admin = new AdapterServer(http, "/sso-adminserver/sdk");
      Set<X509Certificate> trusted = readCerts(trustedCerts), sts = readCerts(stsCerts);
      admin.register("ServerConfigurator", new ServerConfigurator() {
         @Override
         public Set<X509Certificate> getTrustedCertificates() {
            return trusted;
         }

         @Override
         public Set<X509Certificate> getIssuersCertificates() {
            return sts;
         }
      });
      admin.register("IdentitySourceManagement", (IdentitySourceManagement) () -> domain);
      http.start();

      Set<X509Certificate> ssl = readCerts(sslCert);
      String anchor = ssl.isEmpty() ? null : Base64.getEncoder().encodeToString(ssl.iterator().next().getEncoded());
      String base = "https://localhost:" + getPort();
      lookup.registerService(form("urn:sso:sts", base + "/sts/STSService/" + domain, "wsTrust", anchor));
      lookup.registerService(form("urn:sso:admin", base + "/sso-adminserver/sdk", "vmomi", anchor));
      lookup.registerService(form("urn:sso:groupcheck", base + "/sso-adminserver/sdk", "vmomi", anchor));
   }

   public int getPort() {
      return http.getAddress().getPort();
   }

   public void stop() {
      http.stop(0);
   }

   private static ServiceRegistrationForm form(String type, String url, String protocol, String anchor) {
      ServiceRegistrationForm form = new ServiceRegistrationForm();
      form.type = URI.create(type);
      form.version = "1.5";
      form.serviceName = type;
      form.ownerId = "sso";
      form.endpoints = new ServiceEndpoint[] { new ServiceEndpoint(anchor, URI.create(url), protocol) };
      return form;
   }

   private static Set<X509Certificate> readCerts(String pemFile) throws Exception {
      Set<X509Certificate> certs = new LinkedHashSet<>();
      if (pemFile != null) {
         try (InputStream in = new FileInputStream(pemFile)) {
            CertificateFactory.getInstance("X.509").generateCertificates(in)
                  .forEach(c -> certs.add((X509Certificate) c));
         }
      }
      return certs;
   }

   /** The Lookup Service's root object. */
   public static final class Instance implements ServiceInstance {
      @Override
      public ServiceContent retrieveServiceContent() {
         ServiceContent content = new ServiceContent();
         content.setLookupService(new ManagedObjectReference("LookupService", "LookupService"));
         return content;
      }
   }

   /** The Lookup Service of one site, services in memory. */
   public static final class Lookup {
      private final String site;
      private final Map<String, Service> services = new LinkedHashMap<>();

      Lookup(String site) {
         this.site = site;
      }

      public String getViSite() {
         return site;
      }

      public synchronized Service registerService(ServiceRegistrationForm form) {
         Service s = new Service();
         s.serviceId = site + ":" + UUID.randomUUID();
         s.version = form.version;
         s.type = form.type;
         s.ownerId = form.ownerId;
         s.serviceName = form.serviceName;
         s.description = form.description;
         s.endpoints = form.endpoints;
         s.productId = form.productId;
         s.viSite = site;
         services.put(s.serviceId, s);
         log("registered", s);
         return s;
      }

      public synchronized void updateService(Service service) {
         get(service.serviceId);
         service.viSite = site;
         services.put(service.serviceId, service);
         log("updated", service);
      }

      public synchronized Service findService(String id) {
         return get(id);
      }

      public synchronized Service[] find(SearchCriteria criteria) {
         if (criteria.viSite != null && !criteria.viSite.equals(site)) {
            UnsupportedSiteFault fault = new UnsupportedSiteFault();
            fault.setOperatingSite(site);
            fault.setRequestedSite(criteria.viSite);
            throw fault;
         }
         List<Service> found = new ArrayList<>();
         for (Service s : services.values()) {
            if ((criteria.serviceType == null || criteria.serviceType.equals(s.type))
                  && (criteria.endpointProtocol == null || Arrays.stream(s.endpoints)
                        .anyMatch(e -> criteria.endpointProtocol.equals(e.protocol)))) {
               found.add(s);
            }
         }
         return found.toArray(new Service[0]);
      }

      private Service get(String id) {
         Service s = services.get(id);
         if (s == null) {
            EntryNotFoundFault fault = new EntryNotFoundFault();
            fault.setName(id);
            fault.setErrorMessage("No service " + id);
            throw fault;
         }
         return s;
      }

      private static void log(String what, Service s) {
         for (ServiceEndpoint e : s.endpoints) {
            System.out.println("Service " + what + ": " + s.serviceId + " (" + s.type + ") endpoint " + e.url
                  + " trust anchor " + subject(e.sslTrustAnchor));
         }
         System.out.flush();
      }

      private static String subject(String anchor) {
         try {
            return anchor == null ? "none" : ((X509Certificate) CertificateFactory.getInstance("X.509")
                  .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(anchor))))
                  .getSubjectX500Principal().getName();
         } catch (Exception e) {
            return "unreadable";
         }
      }
   }
}
