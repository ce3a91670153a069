package com.vmware.vim.lookup;

import com.vmware.vim.lookup.exception.EntryNotFoundException;
import com.vmware.vim.lookup.exception.StorageException;
import com.vmware.vim.lookup.exception.UnsupportedSiteException;

import java.util.Set;

/**
 * The Lookup Service of one site: the registry of the services of that site.
 */
public interface LookupService {

   /** Registers a service, giving it its id and this site. */
   Service register(ServiceRegistrationForm form) throws StorageException;

   void unregister(ServiceId serviceId) throws EntryNotFoundException, StorageException;

   /** @return the service, or null when none has that id */
   Service find(ServiceId serviceId) throws StorageException;

   /** @return the services matching type, site and endpoint protocol where given */
   Set<Service> find(SearchCriteria criteria) throws UnsupportedSiteException, StorageException;

   /** Replaces the registered service of the same id. */
   void update(Service service) throws EntryNotFoundException, StorageException;

   String getViSite();
}
