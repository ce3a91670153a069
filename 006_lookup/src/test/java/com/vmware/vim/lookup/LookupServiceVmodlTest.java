/*
 * Tests LookupServiceImpl, the VMODL-facing service over an InMemoryLookupService, together with
 * the security layer that parses tokens and checks access through SSO. Sso is a scripted
 * SsoServerAdapter whose STS certificates change on successive calls. call runs one server
 * invocation: it wraps method, privilege and token in an Activation, passes the ServerFuture to
 * the operation, and returns the result, so faults surface as exceptions from call. Further tests
 * cover token retry after STS certificates change, conversion of a Service to VMODL and back, and
 * SsoServerAdapterImpl reading from a running server.
 */
package com.vmware.vim.lookup;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vim.binding.lookup.fault.UnsupportedSiteFault;
import com.vmware.vim.binding.vmodl.fault.SecurityError;
import com.vmware.vim.lookup.exception.LsSecurityException;
import com.vmware.vim.lookup.exception.ServiceException;
import com.vmware.vim.lookup.impl.InMemoryLookupService;
import com.vmware.vim.lookup.impl.SecurityCheckerImpl;
import com.vmware.vim.lookup.impl.SsoServerAdapterImpl;
import com.vmware.vim.lookup.vlsi.LookupServiceImpl;
import com.vmware.vim.lookup.vlsi.VlsiAuthorizationDataParser;
import com.vmware.vim.lookup.vlsi.VlsiSecurityChecker;
import com.vmware.vim.lookup.vlsi.util.VmodlUtil;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.ServerFuture;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import standin.VCenterStandIn;

class LookupServiceVmodlTest {
   /**
    * Privilege names carried in each Activation; an unlisted one, such as LookupService.Unknown,
    * is denied even to the administrator.
    */
   private static final String OWNER = "LookupService.Owner";
   private static final String ANONYMOUS = "System.Anonymous";

   static X509Certificate cert(String name) throws Exception {
      try (FileInputStream in = new FileInputStream(new File("src/test/resources", name))) {
         return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      }
   }

   /** SSO as the test sets it: the STS certificates it answers, in turn. */
   static final class Sso implements SsoServerAdapter {
      /**
       * Answers are given in order and stsCalls counts requests.
       */
      final List<Set<X509Certificate>> stsAnswers = new ArrayList<>();
      int stsCalls;

      @Override
      public Set<X509Certificate> getStsTrustedCertificates() {
         // Past the end the last answer repeats: with two answers, the third call gets index
         // min(2, 1) = 1. At least one answer must be added, or get(-1) throws.
         return stsAnswers.get(Math.min(stsCalls++, stsAnswers.size() - 1));
      }

      @Override
      public String getSystemDomainName() {
         return "vsphere.local";
      }

      @Override
      public String lookupUser(PrincipalId userId) {
         return userId.getName() + "@" + userId.getDomain();
      }
   }

   static <T> T call(String method, String privilege, SamlToken token, Consumer<ServerFuture<T>> invocation) {
      ServerFuture<T> future = new ServerFuture<>(new Activation(method, privilege, token));
      invocation.accept(future);
      return future.get();
   }

   static com.vmware.vim.binding.lookup.ServiceRegistrationForm form(String type, String owner) {
      com.vmware.vim.binding.lookup.ServiceRegistrationForm form = new com.vmware.vim.binding.lookup.ServiceRegistrationForm();
      form.type = URI.create(type);
      form.version = "1.0";
      form.ownerId = owner;
      // A single vmomi endpoint with no trust anchor.
      form.endpoints = new com.vmware.vim.binding.lookup.ServiceEndpoint[] {
            new com.vmware.vim.binding.lookup.ServiceEndpoint(null, URI.create("https://h:443/sdk"), "vmomi") };
      return form;
   }

   @Test
   void registersFindsUpdatesAndUnregistersWithItsAuthorizationAndFaults() throws Exception {
      X509Certificate sts = cert("a.pem");
      Sso sso = new Sso();
      // A single answer, so every token signed by sts validates.
      sso.stsAnswers.add(Set.of(sts));
      LookupServiceImpl ls = new LookupServiceImpl("LookupService", null, new InMemoryLookupService("site1"),
            new VlsiSecurityChecker(new SecurityCheckerImpl(sso), new VlsiAuthorizationDataParser(sso)));
      SamlToken admin = new SamlToken(new PrincipalId("admin", "vsphere.local"), sts);
      SamlToken owner = new SamlToken(new PrincipalId("owner", "vsphere.local"), sts);
      SamlToken stranger = new SamlToken(new PrincipalId("joe", "vsphere.local"), sts);
      com.vmware.vim.binding.lookup.ServiceRegistrationForm form = form("urn:x", "owner@vsphere.local");

      // The admin registers; the returned service gets its id and site1 from the core.
      com.vmware.vim.binding.lookup.Service s = call("registerService", OWNER, admin,
            (ServerFuture<com.vmware.vim.binding.lookup.Service> f) -> ls.registerService(form, f));
      assertEquals("site1", s.getViSite());
      String id = s.getServiceId();
      // Type, site and protocol together match the one service, and another type matches none.
      assertEquals(1, ((com.vmware.vim.binding.lookup.Service[]) call("find", ANONYMOUS, null,
            (ServerFuture<com.vmware.vim.binding.lookup.Service[]> f) -> ls.find(
                  new com.vmware.vim.binding.lookup.SearchCriteria(form.type, "site1", "vmomi"), f))).length);
      assertEquals(0, ((com.vmware.vim.binding.lookup.Service[]) call("find", ANONYMOUS, null,
            (ServerFuture<com.vmware.vim.binding.lookup.Service[]> f) -> ls.find(
                  new com.vmware.vim.binding.lookup.SearchCriteria(URI.create("urn:y"), null, null), f))).length);

      // Mutates the returned copy; the owner may update it because the token's user equals its
      // owner id.
      s.endpoints[0].url = URI.create("https://moved:8443/sdk");
      call("updateService", OWNER, owner, (ServerFuture<Void> f) -> ls.updateService(s, f));
      assertEquals("moved", ((com.vmware.vim.binding.lookup.Service) call("findService", ANONYMOUS, null,
            (ServerFuture<com.vmware.vim.binding.lookup.Service> f) -> ls.findService(id, f))).getEndpoints()[0].getUrl().getHost());

      // denials
      assertThrows(SecurityError.class, () -> call("registerService", OWNER, null,
            (ServerFuture<com.vmware.vim.binding.lookup.Service> f) -> ls.registerService(form, f)));
      // A user who is neither owner nor administrator is refused with SecurityError, not a fault.
      assertThrows(SecurityError.class, () -> call("updateService", OWNER, stranger, (ServerFuture<Void> f) -> ls.updateService(s, f)));
      assertThrows(SecurityError.class, () -> call("unregisterService", "LookupService.Unknown", admin,
            (ServerFuture<Void> f) -> ls.unregisterService(id, f)));
      // With the type changed, even the admin's update is refused.
      s.type = URI.create("urn:other");
      assertThrows(SecurityError.class, () -> call("updateService", OWNER, admin, (ServerFuture<Void> f) -> ls.updateService(s, f)));

      // faults
      assertEquals("serviceId: nope", assertThrows(EntryNotFoundFault.class, () -> call("unregisterService", OWNER, admin,
            (ServerFuture<Void> f) -> ls.unregisterService("nope", f))).getName());
      // Asking for site2 on a site1 service faults, and the fault names both sites.
      UnsupportedSiteFault site = assertThrows(UnsupportedSiteFault.class, () -> call("find", ANONYMOUS, null,
            (ServerFuture<com.vmware.vim.binding.lookup.Service[]> f) -> ls.find(
                  new com.vmware.vim.binding.lookup.SearchCriteria(null, "site2", null), f)));
      assertEquals("site1", site.getOperatingSite());
      assertEquals("site2", site.getRequestedSite());

      call("unregisterService", OWNER, admin, (ServerFuture<Void> f) -> ls.unregisterService(id, f));
      // Once the service is unregistered, findService returns null rather than faulting.
      assertNull(call("findService", ANONYMOUS, null, (ServerFuture<com.vmware.vim.binding.lookup.Service> f) -> ls.findService(id, f)));
   }

   @Test
   void retriesTheTokenWithRefreshedStsCertificates() throws Exception {
      X509Certificate oldSts = cert("a.pem"), newSts = cert("b.pem");
      Sso sso = new Sso();
      sso.stsAnswers.add(Set.of(oldSts));
      sso.stsAnswers.add(Set.of(newSts));
      // The token is signed by newSts while the first answer holds only oldSts, so validation must
      // ask again; two calls show exactly one retry.
      SamlToken token = new SamlToken(new PrincipalId("owner", "vsphere.local"), newSts);
      VlsiAuthorizationDataParser parser = new VlsiAuthorizationDataParser(sso);
      assertSame(token, parser.parseAuthData(new Activation("updateService", OWNER, token)).getToken());
      assertEquals(2, sso.stsCalls);
      // The answers now stay at newSts because the index clamps to the last one, so a token signed
      // by oldSts is rejected.
      SamlToken forged = new SamlToken(new PrincipalId("owner", "vsphere.local"), oldSts);
      assertThrows(LsSecurityException.class, () -> parser.parseAuthData(new Activation("updateService", OWNER, forged)));
   }

   @Test
   void convertsAServiceWithItsCertificateBothWays() throws Exception {
      X509Certificate anchor = cert("a.pem");
      // The id is parsed from "site1:42"; the round trip must keep the endpoint's anchor and its
      // wsTrust protocol.
      Service service = new Service.Builder(ServiceId.parseServiceId("site1:42"), "2.0", URI.create("urn:x"), "site1",
            Arrays.asList(new ServiceEndpoint(URI.create("https://h/sdk"), anchor, EndpointProtocol.wsTrust))).create();
      Service back = VmodlUtil.fromVmodl(VmodlUtil.toVmodl(service));
      assertEquals(anchor, back.getEndpoints().get(0).getSslTrustAnchor());
      assertEquals(EndpointProtocol.wsTrust, back.getEndpoints().get(0).getProtocol());
   }

   @Test
   void readsStsCertificatesAndTheSystemDomainFromSso() throws Exception {
      // The server reports b.pem as the STS certificate and corp.local as the system domain.
      VCenterStandIn vc = VCenterStandIn.start("--port", "0", "--sts-certs", new File("src/test/resources/b.pem").getPath(),
            "--domain", "corp.local");
      InMemoryLookupService core = new InMemoryLookupService("site1");
      // Registers the urn:sso:admin record at the server's port; the adapter is built on this
      // core.
      core.register(new ServiceRegistrationForm.Builder("1.5", URI.create("urn:sso:admin"), Arrays.asList(new ServiceEndpoint(
            URI.create("https://localhost:" + vc.getPort() + "/sso-adminserver/sdk"), cert("a.pem"), EndpointProtocol.vmomi)))
            .createForm());
      SsoServerAdapterImpl sso = new SsoServerAdapterImpl(core);
      try {
         assertEquals(Set.of(cert("b.pem")), sso.getStsTrustedCertificates());
         assertEquals("corp.local", sso.getSystemDomainName());
      } finally {
         // Stopped in finally, so the server ends even if an assertion fails.
         vc.stop();
      }
      // With the server stopped, the domain lookup fails with this ServiceException message.
      assertEquals("The SSO Admin Server is unreachable",
            assertThrows(ServiceException.class, sso::getSystemDomainName).getMessage());
   }
}
