/*
 * Wires an in-memory Lookup Service core for site "default-site", an SSO adapter built over that
 * core, and the VMODL LookupServiceImpl guarded by a VLSI security checker, then drives that layer
 * through a fixed sequence of calls. The core is seeded with a "urn:sso:admin" registration
 * holding the first argument's URL and the STS certificate before the adapter is created. Three
 * tokens are used: admin and owner, both issued with the STS certificate, and a forged admin token
 * issued with the other certificate. Each call goes through call(), which supplies the activation
 * and prints the result or fault. The later updates all mutate and resend the one Service object
 * returned by the admin registration.
 */
package examples;

import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceRegistrationForm;
import com.vmware.vim.lookup.EndpointProtocol;
import com.vmware.vim.lookup.impl.InMemoryLookupService;
import com.vmware.vim.lookup.impl.SecurityCheckerImpl;
import com.vmware.vim.lookup.impl.SsoServerAdapterImpl;
import com.vmware.vim.lookup.vlsi.LookupServiceImpl;
import com.vmware.vim.lookup.vlsi.VlsiAuthorizationDataParser;
import com.vmware.vim.lookup.vlsi.VlsiSecurityChecker;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Plays the vmomi host of 006_lookup: creates the Lookup Service core and its VMODL layer,
 * registers the SSO admin service of a running vCenter stand-in, and calls the VMODL methods as the
 * host would, each with the activation of a request, printing each result or fault.
 *
 * Arguments: the stand-in's SSO admin URL, the PEM of its STS certificates, and the PEM of some
 * other certificate (issuer of a forged token).
 */
public final class LookupServiceHost {
   /**
    * The privilege named in the activation of calls that change registrations; read-only calls
    * name ANONYMOUS instead.
    */
   private static final String OWNER = "LookupService.Owner";
   private static final String ANONYMOUS = "System.Anonymous";

   public static void main(String[] args) throws Exception {
      URI ssoAdmin = URI.create(args[0]);
      // Only the first certificate in each PEM file is used.
      X509Certificate sts = readCertificates(args[1]).get(0);
      X509Certificate other = readCertificates(args[2]).get(0);

      InMemoryLookupService core = new InMemoryLookupService("default-site");
      core.register(new com.vmware.vim.lookup.ServiceRegistrationForm.Builder("1.5", URI.create("urn:sso:admin"),
            Arrays.asList(new com.vmware.vim.lookup.ServiceEndpoint(ssoAdmin, sts, EndpointProtocol.vmomi)))
            .setOwnerId("sso").createForm());
      SsoServerAdapterImpl sso = new SsoServerAdapterImpl(core);
      VlsiAuthorizationDataParser parser = new VlsiAuthorizationDataParser(sso);
      LookupServiceImpl ls = new LookupServiceImpl("LookupService", null, core,
            new VlsiSecurityChecker(new SecurityCheckerImpl(sso), parser));

      String domain = sso.getSystemDomainName();
      // admin and owner differ only in the user name. forged carries the same subject as admin and
      // differs from it only in its issuer certificate.
      SamlToken admin = new SamlToken(new PrincipalId("admin", domain), sts);
      SamlToken owner = new SamlToken(new PrincipalId("owner", domain), sts);
      SamlToken forged = new SamlToken(new PrincipalId("admin", domain), other);
      System.out.println("System domain from SSO: " + domain);

      ServiceRegistrationForm form = new ServiceRegistrationForm();
      form.type = URI.create("urn:example:service");
      form.version = "1.0";
      // The owner is given as "owner@<system domain>", the same name and domain as the owner
      // token's subject.
      form.ownerId = "owner@" + domain;
      form.serviceName = "example";
      form.endpoints = new ServiceEndpoint[] { new ServiceEndpoint(null, URI.create("https://example:443/sdk"), "vmomi") };

      // The same form is registered twice: once with no token and once as admin. call returns null
      // on a fault, so if the admin registration fails the run stops at getServiceId.
      call("registerService, anonymous", OWNER, null, (ServerFuture<Service> f) -> ls.registerService(form, f));
      Service registered = call("registerService, admin", OWNER, admin, (ServerFuture<Service> f) -> ls.registerService(form, f));
      String id = registered.getServiceId();
      SearchCriteria byType = new SearchCriteria(form.type, null, null);
      call("find by type", ANONYMOUS, null, (ServerFuture<Service[]> f) -> ls.find(byType, f));
      call("findService", ANONYMOUS, null, (ServerFuture<Service> f) -> ls.findService(id, f));

      // The returned Service is changed in place and sent back as the update; the findService
      // after it shows whether the new endpoint was stored.
      registered.endpoints = new ServiceEndpoint[] { new ServiceEndpoint(null, URI.create("https://moved:8443/sdk"), "vmomi") };
      call("updateService endpoint, owner", OWNER, owner, (ServerFuture<Void> f) -> ls.updateService(registered, f));
      call("findService", ANONYMOUS, null, (ServerFuture<Service> f) -> ls.findService(id, f));
      // The type is changed for one owner update and then restored, so the forged-token call
      // differs from a plain owner update only in its token.
      registered.type = URI.create("urn:example:other");
      call("updateService type, owner", OWNER, owner, (ServerFuture<Void> f) -> ls.updateService(registered, f));
      registered.type = form.type;
      call("updateService, forged token", OWNER, forged, (ServerFuture<Void> f) -> ls.updateService(registered, f));
      call("unregisterService unknown id", OWNER, admin, (ServerFuture<Void> f) -> ls.unregisterService("no-such-id", f));
      // Searches a site other than the core's "default-site".
      call("find in another site", ANONYMOUS, null,
            (ServerFuture<Service[]> f) -> ls.find(new SearchCriteria(null, "other-site", null), f));
      call("getViSite", ANONYMOUS, null, (ServerFuture<String> f) -> ls.getViSite(f));
      // Unregistering comes last because every earlier lookup and update needs the id to stay
      // registered.
      call("unregisterService, owner", OWNER, owner, (ServerFuture<Void> f) -> ls.unregisterService(id, f));
   }

   private static <T> T call(String what, String privilege, SamlToken token, Consumer<ServerFuture<T>> method) {
      // The activation's first value is the text before the first space or comma:
      // "registerService, admin" gives "registerService".
      ServerFuture<T> future = new ServerFuture<>(new Activation(what.split("[ ,]")[0], privilege, token));
      method.accept(future);
      try {
         // get returns the value the method completed the future with, or throws the fault it
         // failed with.
         T result = future.get();
         System.out.println(what + ": " + describe(result));
         return result;
      } catch (RuntimeException fault) {
         System.out.println(what + ": " + fault.getClass().getSimpleName()
               + (fault.getMessage() == null ? "" : " (" + fault.getMessage() + ")"));
         return null;
      }
   }

   private static String describe(Object result) {
      if (result instanceof Service[]) {
         StringBuilder b = new StringBuilder();
         for (Service s : (Service[]) result) {
            b.append(describe(s)).append(' ');
         }
         return ((Service[]) result).length + " found " + b;
      }
      if (result instanceof Service) {
         Service s = (Service) result;
         // Only the first endpoint's URL is shown, so each Service described here needs at least
         // one endpoint.
         return s.getServiceId() + " " + s.getType() + " owner " + s.getOwnerId() + " at " + s.getEndpoints()[0].getUrl();
      }
      // Void results and null print as "null"; strings print as they are.
      return String.valueOf(result);
   }

   private static List<X509Certificate> readCertificates(String pem) throws Exception {
      try (InputStream in = new FileInputStream(pem)) {
         // generateCertificates returns Collection<? extends Certificate>, so a cast through
         // List<?> is needed. An "X.509" factory yields X509Certificate instances, which makes the
         // cast hold.
         @SuppressWarnings("unchecked")
         List<X509Certificate> certs = (List<X509Certificate>) (List<?>) new java.util.ArrayList<>(
               CertificateFactory.getInstance("X.509").generateCertificates(in));
         return certs;
      }
   }
}
