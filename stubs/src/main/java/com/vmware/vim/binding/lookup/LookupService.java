/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup;

import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.server.ServerFuture;

/**
 * The Lookup Service API. A server implements the asynchronous forms; a client calls the
 * synchronous ones, which a stub sends to the server and which a local object runs over the
 * asynchronous forms.
 */
public interface LookupService {
   void registerService(ServiceRegistrationForm registrationForm, Future<Service> future);

   void unregisterService(String id, Future<Void> future);

   void updateService(Service service, Future<Void> future);

   void find(SearchCriteria searchCriteria, Future<Service[]> future);

   void findService(String serviceId, Future<Service> future);

   void getViSite(Future<String> future);

   default Service[] find(SearchCriteria searchCriteria) {
      ServerFuture<Service[]> future = new ServerFuture<>(null);
      find(searchCriteria, future);
      return future.get();
   }

   default Service findService(String serviceId) {
      ServerFuture<Service> future = new ServerFuture<>(null);
      findService(serviceId, future);
      return future.get();
   }

   default void updateService(Service service) {
      ServerFuture<Void> future = new ServerFuture<>(null);
      updateService(service, future);
      future.get();
   }

   default String getViSite() {
      ServerFuture<String> future = new ServerFuture<>(null);
      getViSite(future);
      return future.get();
   }
}
