/*
 * Exposes a wrapped lookup service as a vmomi managed object. Each remote method builds a
 * VmodlEnhancer.VmodlMethod whose call() does the work, then hands it and the caller's future to
 * invokeVmodlMethod. Inside call(), VmodlUtil converts between VMODL and inner types around a
 * delegate call to the wrapped service. Register, unregister and update consult the security
 * checker with the request future before changing anything, while find, findService and getViSite
 * make no permission check here.
 */
package com.vmware.vim.lookup.vlsi;

import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceRegistrationForm;
import com.vmware.vim.lookup.ServiceId;
import com.vmware.vim.lookup.exception.EntryNotFoundException;
import com.vmware.vim.lookup.exception.LsSecurityException;
import com.vmware.vim.lookup.vlsi.util.VmodlEnhancer;
import com.vmware.vim.lookup.vlsi.util.VmodlUtil;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.AdapterServer;
import com.vmware.vim.vmomi.server.ManagedObjectBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VMODL LookupService implementation. Should be used as an interface to Lookup Service over vmomi.
 */
public class LookupServiceImpl extends ManagedObjectBase implements LookupService {

   /**
    * Every rejection, whether for missing permissions or a type change, uses this same message, so
    * the caller cannot tell the two causes apart.
    */
   private static final String ACCESS_DENIED_MSG = "Access denied.";

   /**
    * Log templates: the first %s is the principal taken from the request future, and the rest are
    * the service ID or the old and new types.
    */
   private static final String UPDATE_NOT_EXISTING_SERVICE_MSG = "User: %s attempted to update not existing service with ID: %s";

   private static final String DELETE_NOT_EXISTING_SERVICE_MSG = "User: %s attempted to delete not existing service with ID: %s";

   private static final String UPDATE_CHANGE_SERVICE_TYPE_MSG = "User: %s attempted to change service type from: %s to: %s";

   private final static Logger log = LoggerFactory.getLogger(LookupServiceImpl.class);

   /**
    * All lookup operations delegate to this service; this class only converts types and enforces
    * access rules.
    */
   private final com.vmware.vim.lookup.LookupService _service;

   private final VlsiSecurityChecker _vlsiSecurityChecker;

   /**
    * Constructor.
    *
    * @param moId       MoRef for related MO.
    * @param adapterServer   Adapter server which this object was create for.
    * @param lookupService Lookup service.
    * @param vlsiSecurityChecker VLSI security checker.
    */
   public LookupServiceImpl(String moId, AdapterServer adapterServer,
         com.vmware.vim.lookup.LookupService lookupService, VlsiSecurityChecker vlsiSecurityChecker) {
      super(moId, adapterServer);
      // These asserts run only when JVM assertions are enabled; otherwise a null is stored and
      // fails at first use.
      assert(lookupService != null);
      assert(vlsiSecurityChecker != null);

      _service = lookupService;
      _vlsiSecurityChecker = vlsiSecurityChecker;

      log.info("LookupServiceImpl initialized successfully");
   }

   @Override
   public void registerService(final ServiceRegistrationForm registrationForm, final Future<Service> future) {
      VmodlEnhancer.invokeVmodlMethod(new VmodlEnhancer.VmodlMethod<Service>() {
         @Override
         public Service call() throws Exception {
            // No stored entry exists yet, so permission is judged from the request alone.
            if (!_vlsiSecurityChecker.checkPermissions(future)) {
               throw new LsSecurityException(ACCESS_DENIED_MSG);
            }

            return VmodlUtil.toVmodl(_service.register(VmodlUtil.fromVmodl(registrationForm)));
         }
      }, future);
   }

   @Override
   public void unregisterService(final String id, final Future<Void> future) {
      VmodlEnhancer.invokeVmodlMethod(new VmodlEnhancer.VmodlMethod<Void>() {
         @Override
         public Void call() throws Exception {
            // A malformed ID fails here, before any lookup or permission check.
            ServiceId serviceId = ServiceId.parseServiceId(id);

            // The lookup precedes the permission check, so an unknown ID yields
            // EntryNotFoundException whatever the caller's rights, and the check can be made
            // against the stored entry.
            com.vmware.vim.lookup.Service service = _service.find(serviceId);
            if (service == null) {
               log.info(String.format(DELETE_NOT_EXISTING_SERVICE_MSG,
                     _vlsiSecurityChecker.getPrincipalFromRequest(future), id));
               throw new EntryNotFoundException("serviceId: " + id);
            }

            if (!_vlsiSecurityChecker.checkPermissions(service, future)) {
               throw new LsSecurityException(ACCESS_DENIED_MSG);
            }
            _service.unregister(serviceId);
            return null;
         }
      }, future);
   }

   @Override
   public void updateService(final Service service, final Future<Void> future) {
      VmodlEnhancer.invokeVmodlMethod(new VmodlEnhancer.VmodlMethod<Void>() {
         @Override
         public Void call() throws Exception {
            // The ID of the incoming service selects which stored entry is being replaced.
            com.vmware.vim.lookup.Service newService = VmodlUtil.fromVmodl(service);
            com.vmware.vim.lookup.Service oldService = _service.find(newService.getServiceId());

            // Validation must finish before update is called, so a rejected request changes
            // nothing.
            checkUpdateConditions(future, newService, oldService);

            _service.update(newService);
            return null;
         }

         private void checkUpdateConditions(final Future<Void> future,
               com.vmware.vim.lookup.Service newService, com.vmware.vim.lookup.Service oldService)
               throws EntryNotFoundException, LsSecurityException {
            if (oldService == null) {
               log.info(String.format(UPDATE_NOT_EXISTING_SERVICE_MSG,
                     _vlsiSecurityChecker.getPrincipalFromRequest(future), newService.getServiceId()));
               throw new EntryNotFoundException("serviceId: " + newService.getServiceId());
            }

            // The type check comes before the permission check, so a type change is refused even
            // for a caller who would pass it. For example, a stored type A updated to type B is
            // logged and then denied.
            if (newService != null && !oldService.getType().equals(newService.getType())) {
               // Changing the type of an existing service is strictly forbidden.
               log.info(String.format(UPDATE_CHANGE_SERVICE_TYPE_MSG,
                     _vlsiSecurityChecker.getPrincipalFromRequest(future), oldService.getType(),
                     newService.getType()));
               throw new LsSecurityException(ACCESS_DENIED_MSG);
            }

            // Permission is judged against the stored service rather than the caller-supplied one,
            // so edited fields cannot affect the outcome.
            if (!_vlsiSecurityChecker.checkPermissions(oldService, future)) {
               throw new LsSecurityException(ACCESS_DENIED_MSG);
            }
         }
      }, future);
   }

   @Override
   public void find(final SearchCriteria searchCriteria, final Future<Service[]> future) {
      VmodlEnhancer.invokeVmodlMethod(new VmodlEnhancer.VmodlMethod<Service[]>() {
         @Override
         public Service[] call() throws Exception {
            // The criteria are converted inward, and the matching inner services are converted
            // back into a VMODL array.
            return VmodlUtil.toVmodlServices(_service.find(VmodlUtil.fromVmodl(searchCriteria)));
         }
      }, future);
   }

   @Override
   public void findService(final String serviceId, final Future<Service> future) {
      VmodlEnhancer.invokeVmodlMethod(new VmodlEnhancer.VmodlMethod<Service>() {
         @Override
         public Service call() throws Exception {
            // Unlike unregister, there is no existence or permission check, and the result of find
            // goes straight to toVmodl.
            return VmodlUtil.toVmodl(_service.find(ServiceId.parseServiceId(serviceId)));
         }
      }, future);
   }

   @Override
   public void getViSite(final Future<String> future) {
      VmodlEnhancer.invokeVmodlMethod(new VmodlEnhancer.VmodlMethod<String>() {
         @Override
         public String call() throws Exception {
            // The site string needs no VMODL conversion, so it is returned as is.
            return _service.getViSite();
         }
      }, future);
   }
}
