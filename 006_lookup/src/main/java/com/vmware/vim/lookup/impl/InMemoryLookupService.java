/*
 * Keeps the services of one site in an insertion-ordered map from id to Service, so searches list
 * services in the order their ids were first registered. Every method that reads or changes the
 * map is synchronized on the instance, so these calls run one at a time. The site is fixed at
 * construction and stamped on each registered service. register derives the id, unregister and
 * update need an existing entry, and the criteria search filters the map's values by type and
 * endpoint protocol.
 */
package com.vmware.vim.lookup.impl;

import com.vmware.vim.lookup.LookupService;
import com.vmware.vim.lookup.SearchCriteria;
import com.vmware.vim.lookup.Service;
import com.vmware.vim.lookup.ServiceEndpoint;
import com.vmware.vim.lookup.ServiceId;
import com.vmware.vim.lookup.ServiceRegistrationForm;
import com.vmware.vim.lookup.exception.EntryNotFoundException;
import com.vmware.vim.lookup.exception.UnsupportedSiteException;
import com.vmware.vim.lookup.util.ValidateUtil;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The Lookup Service of one site, its services kept in memory.
 */
public class InMemoryLookupService implements LookupService {

   private final String _site;
   private final Map<ServiceId, Service> _services = new LinkedHashMap<ServiceId, Service>();

   public InMemoryLookupService(String site) {
      ValidateUtil.validateNotNull(site, "Site");
      _site = site;
   }

   @Override
   public synchronized Service register(ServiceRegistrationForm form) {
      ValidateUtil.validateNotNull(form, "Registration form");
      // A form's legacy id is reused, trimmed; otherwise the id is the site, a colon and a random
      // UUID, e.g. s1:<random UUID> for site s1. A blank legacy id throws
      // IllegalArgumentException.
      ServiceId id = ServiceId.parseServiceId(form.getLegacyId() != null ? form.getLegacyId()
            : _site + ":" + UUID.randomUUID());
      Service service = new Service.Builder(id, form.getVersion(), form.getType(), _site, form.getEndpoints())
            .setOwnerId(form.getOwnerId()).setServiceName(form.getServiceName())
            .setDescription(form.getDescription()).setProductId(form.getProductId()).create();
      // put replaces any service already stored under that id, so registering twice with the same
      // legacy id keeps only the second service and raises no error.
      _services.put(id, service);
      return service;
   }

   @Override
   public synchronized void unregister(ServiceId serviceId) throws EntryNotFoundException {
      if (_services.remove(serviceId) == null) {
         throw new EntryNotFoundException("serviceId: " + serviceId);
      }
   }

   @Override
   public synchronized Service find(ServiceId serviceId) {
      return _services.get(serviceId);
   }

   @Override
   public synchronized Set<Service> find(SearchCriteria criteria) throws UnsupportedSiteException {
      // Null criteria or a null site skip this check. Criteria naming another site throw rather
      // than return an empty set.
      if (criteria != null && criteria.getViSite() != null && !criteria.getViSite().equals(_site)) {
         throw new UnsupportedSiteException(_site, criteria.getViSite());
      }
      Set<Service> found = new LinkedHashSet<Service>();
      for (Service s : _services.values()) {
         if (criteria == null || (matchesType(s, criteria) && matchesProtocol(s, criteria))) {
            found.add(s);
         }
      }
      return found;
   }

   @Override
   public synchronized void update(Service service) throws EntryNotFoundException {
      if (!_services.containsKey(service.getServiceId())) {
         throw new EntryNotFoundException("serviceId: " + service.getServiceId());
      }
      _services.put(service.getServiceId(), service);
   }

   @Override
   public String getViSite() {
      return _site;
   }

   private static boolean matchesType(Service s, SearchCriteria c) {
      return c.getServiceType() == null || c.getServiceType().equals(s.getType());
   }

   private static boolean matchesProtocol(Service s, SearchCriteria c) {
      if (c.getEndpointProtocol() == null) {
         return true;
      }
      // A service with no endpoints never matches a given protocol.
      for (ServiceEndpoint e : s.getEndpoints()) {
         if (e.getProtocol() == c.getEndpointProtocol()) {
            return true;
         }
      }
      return false;
   }
}
