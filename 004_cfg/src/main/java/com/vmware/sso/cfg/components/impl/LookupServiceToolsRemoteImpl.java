package com.vmware.sso.cfg.components.impl;

import com.vmware.sso.cfg.components.AbortExecution;
import com.vmware.sso.cfg.components.LookupServiceTools;
import com.vmware.sso.cfg.components.RollbackSupport;
import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.fault.ServiceFault;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.SecurityError;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see LookupServiceTools
 * Updates or rollbacks SSO records in the Lookup Service using an instance of
 * the {@link LookupService} interface. Assumes that the Lookup Service already
 * has SSO registered and is available.
 */
public final class LookupServiceToolsRemoteImpl implements LookupServiceTools {
   /**
    * The same key links the backup written by the update with the one read and cleared by the
    * rollback.
    */
   private static final String LSRECORDS_BACKUP_KEY = "lsrecords.dat";

   private static final URI SSO_STS_TYPE = URI.create("urn:sso:sts");
   private static final URI SSO_ADMIN_TYPE = URI.create("urn:sso:admin");
   private static final URI SSO_GC_TYPE = URI.create("urn:sso:groupcheck");

   private static final ServiceEndpoint[] EMPTY_ENDPOINTS_ARRAY =
                           new ServiceEndpoint[0];

   private final Logger log = LoggerFactory.getLogger(getClass());
   private final RollbackSupport rollback;
   private final LookupService lookupService;


   public LookupServiceToolsRemoteImpl(
         RollbackSupport rollback, LookupService lookupService) {
      assert rollback != null;
      assert lookupService != null;

      this.rollback = rollback;
      this.lookupService = lookupService;
   }

   /**
    * Updates all relevant SSO records in the Lookup Service.<br>
    * Each Lookup Service record that SSO has is of a different type. This
    * implementation simply finds out which records belong to SSO determines
    * the currently registered endpoint counts (note this implies a single
    * instance deployment at the moment). Each SSO record is Then updated in the
    * following way:<br>
    * If certain record type is not supposed to be updated in this run, it's not
    * touched.<br>
    * Otherwise, if the record type is local to the node on which the
    * configuration is running, not new host name nor certificate is passed, the
    * current endpoint isn't touched. If new host name or certificate is passed,
    * the current endpoint is updated according to the these
    * parameters.<br>
    * If certain record is not local but handled by the load balancer, the
    * current endpoint is updated according to the load balancer
    * parameters.<br>
    * If the deployment doesn't meet expectations - e.g. it runs multi-instance
    * or a Lookup Service lacks certain SSO records - the method doesn't even
    * try to go on as the state is not recognizable.
    * @see
    * {@link LookupServiceTools#updateSsoRecords(String, X509Certificate, String, X509Certificate, EnumSet, EnumSet)}
    */
   @Override
   public void updateSsoRecords(String hostname, X509Certificate trustAnchor,
       String lbHostname, X509Certificate lbTrustAnchor,
       EnumSet<SsoRecordType> localServices, EnumSet<SsoRecordType> loadBalancedServices) {

      // Aborts unless each of the three SSO service types has exactly one service in the current
      // site.
      Map<SsoRecordType, Service> servicesToUpdate = findServicesToUpdate(lookupService);
      // make backup data based on the current state.
      Map<String, List<ServiceEndpoint>> originalEndpoints = new HashMap<>();
      for (Service s: servicesToUpdate.values()) {
         // Keyed by service id, which rollback uses to fetch the current record; the list is a
         // view over the existing endpoints array, which the fixup never changes.
         originalEndpoints.put(s.serviceId, Arrays.asList(s.endpoints));
      }
      // The backup is saved before any record is changed, so a rollback can restore every original
      // endpoint even if a later update aborts partway through.
      rollback.preserveState(LSRECORDS_BACKUP_KEY, originalEndpoints);

      for (SsoRecordType recType : SsoRecordType.values()) {
         log.debug("Updating the Lookup Service record for the {}", recType.getFriendlyName());
         Service service = servicesToUpdate.get(recType);

         String fixedHostname;
         X509Certificate fixedTrustAnchor;
         // If a type is in both sets, the load balancer parameters win over the local ones.
         if (loadBalancedServices.contains(recType)) {
            fixedHostname = lbHostname;
            fixedTrustAnchor = lbTrustAnchor;
         } else if (localServices.contains(recType)) {
            fixedHostname = hostname;
            fixedTrustAnchor = trustAnchor;

         } else {
            fixedHostname = null;
            fixedTrustAnchor = null;
         }

         // With neither a host name nor a certificate, the record is left as it is; this covers
         // types in neither set.
         if (fixedHostname != null || fixedTrustAnchor != null) {
            Service fixedService = fixupService(service, fixedHostname, fixedTrustAnchor);
            updateService(lookupService, fixedService);
         }
      }
   }

   /**
    * Restores the original state of the Lookup Service records from the
    * backup data.
    * @see
    * {@link LookupServiceTools#rollbackSsoRecords()}
    */
   @Override
   public void rollbackSsoRecords() {
      Map<String, List<ServiceEndpoint>> originalEndpoints =
            rollback.restoreState(LSRECORDS_BACKUP_KEY, Map.class, 0);
      // Null means no backup was preserved, or it was already applied and cleared.
      if (originalEndpoints != null) {
         for (Map.Entry<String, List<ServiceEndpoint>> serviceData: originalEndpoints.entrySet()) {
            Service restored = restoreServiceEndpoints(lookupService, serviceData.getKey(), serviceData.getValue());
            updateService(lookupService, restored);
         }
         // remove rollback data as it's already applied
         rollback.preserveState(LSRECORDS_BACKUP_KEY, null);
      } else {
         log.info("No backup data of LS records found.");
      }
   }

   private Service fixupService(Service svc, String hostname, X509Certificate trustAnchor) {
      assert svc != null;

      ServiceEndpoint[] fixedEndpoints = fixupServiceEndpoints(svc.serviceId,
                  svc.endpoints, hostname, trustAnchor);

      return shallowCopyService(svc, fixedEndpoints);
   }

   private ServiceEndpoint[] fixupServiceEndpoints(String serviceId, ServiceEndpoint[] endpoints,
            String hostname, X509Certificate trustAnchor) {
      // exactly one endpoint is expected (single instance deployment)
      if (endpoints.length == 0) {
         String msg = String.format(
               "Inconsistent Lookup Service state: service %s has no registered endpoints.", serviceId);
         throw new AbortExecution(msg);
      }
      if (endpoints.length > 1) {
         String msg = String.format(
               "Service %s has multiple endpoints. " +
               "This deployment layout is uknown; skipping update.",
               serviceId);
         throw new AbortExecution(msg);
      }

      ServiceEndpoint oldPt = endpoints[0];
      assert oldPt != null;

      URI fixedUrl;
      try {
         URI oldUrl = oldPt.url;
         // Only the host is replaced; scheme, user info, port, path, query and fragment are kept.
         // For example, host h1 on port 7444 becomes host h2 on port 7444, and a missing port (-1)
         // stays missing.
         fixedUrl = (hostname==null) ? oldUrl : new URI(oldUrl.getScheme(),
               oldUrl.getUserInfo(), hostname, oldUrl.getPort(), oldUrl.getPath(), oldUrl.getQuery(),
               oldUrl.getFragment());
      } catch (URISyntaxException e) {
         throw new AbortExecution("Invalid host name " + hostname, 3, e);
      }

      String newAnchor;
      try {
         // The endpoint stores the certificate as Base64 of its DER encoding; without a new
         // certificate the old anchor string is reused unchanged.
         newAnchor = (trustAnchor == null) ? oldPt.sslTrustAnchor :
            Base64.encodeBase64String(trustAnchor.getEncoded());
      } catch (CertificateEncodingException e) {
         assert trustAnchor != null;
         throw new AbortExecution("Invalid certificate " + trustAnchor.getSubjectX500Principal(), e);
      }

      assert newAnchor != null && fixedUrl != null;
      // The protocol always comes from the old endpoint.
      ServiceEndpoint fixedPt = new ServiceEndpoint(newAnchor, fixedUrl, oldPt.protocol);

      return new ServiceEndpoint[] { fixedPt };
   }

   private Service restoreServiceEndpoints(
         LookupService lookupService, String svcId,
         List<ServiceEndpoint> originalEndpoints) {

      Service present;
      try {
         present = lookupService.findService(svcId);
      } catch (ServiceFault e) {
         throw abortExecution(e);
      }
      // The present record supplies every field except the endpoints, which come from the backup;
      // an empty backup list gives a service with no endpoints.
      return shallowCopyService(present, originalEndpoints.toArray(EMPTY_ENDPOINTS_ARRAY));
   }

   private Map<SsoRecordType, Service> findServicesToUpdate(LookupService lookupService) {
      Map<SsoRecordType, Service> services = new HashMap<>();
      try {
         String site = lookupService.getViSite();
         services.put(SsoRecordType.SecurityTokenService, findServiceByType(lookupService, site, SSO_STS_TYPE));
         services.put(SsoRecordType.AdminService, findServiceByType(lookupService, site, SSO_ADMIN_TYPE));
         services.put(SsoRecordType.GroupCheckService, findServiceByType(lookupService, site, SSO_GC_TYPE));
         return services;
      } catch (ServiceFault e) {
         throw abortExecution(e);
      }
   }

   private Service findServiceByType(LookupService lookupService, String site, URI svcType)
         throws InvalidArgument, SecurityError, ServiceFault {
      // The search is limited to the site the Lookup Service reports.
      Service[] found = lookupService.find(new SearchCriteria(svcType, site, null));
      // TODO: more flexible for a several instances of a certain service type
      if (found.length != 1) {
         String msg = String.format(
               "Expected one service of type %s but %d found. " +
               "The Lookup Service state is corrupt. Aborting the operation.",
               svcType, found.length);
         throw new AbortExecution(msg);
      }
      return found[0];
   }

   private void updateService(LookupService lookupService, Service fixedService) {
      assert lookupService != null;
      assert fixedService != null;

      try {
       lookupService.updateService(fixedService);
      } catch (ServiceFault e) {
         throw abortExecution(e);
      }
   }

   /**
    * Field values are shared with the source, not copied; only the endpoints array is replaced, so
    * the service passed in is never changed.
    */
   private Service shallowCopyService(Service svc, ServiceEndpoint[] newEndpoints) {
      Service copy = new Service();
      copy.serviceId = svc.serviceId;
      copy.version = svc.version;
      copy.type = svc.type;
      copy.ownerId = svc.ownerId;
      copy.viSite = svc.viSite;
      copy.serviceName = svc.serviceName;
      copy.description = svc.description;
      copy.endpoints = newEndpoints;
      copy.productId = svc.productId;

      return copy;
   }


   /**
    * Every Lookup Service fault becomes the same abort message, keeping the fault as its cause.
    */
   private AbortExecution abortExecution(ServiceFault e) {
      return new AbortExecution("A system error occurred communicating to vCenter Single Sign-On service", e);
   }

}
