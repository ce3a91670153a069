/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.admin.IdentitySourceManagement;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;

import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Admin clients on the vmomi transport: the SSO admin server at the configuration's URI hosts the
 * managed objects "ServerConfigurator" and "IdentitySourceManagement". A failure to reach it is a
 * {@link ServiceException}.
 */
public final class VmomiClientFactory {
   private VmomiClientFactory() {
   }

   public static AdminClientFactory createAdminClientFactory(VmomiClientConfiguration config) {
      return () -> {
         Client client = Client.Factory.createClient(config.getServiceUri(), null, null,
               HttpConfiguration.Factory.newInstance());
         ServerConfigurator configurator = client.createStub(ServerConfigurator.class,
               new ManagedObjectReference("ServerConfigurator", "ServerConfigurator"));
         IdentitySourceManagement identity = client.createStub(IdentitySourceManagement.class,
               new ManagedObjectReference("IdentitySourceManagement", "IdentitySourceManagement"));
         return new AdminClient() {
            @Override
            public ServerConfigurator getServerConfigurator() {
               return new ServerConfigurator() {
                  @Override
                  public Set<X509Certificate> getTrustedCertificates() {
                     return call(configurator::getTrustedCertificates);
                  }

                  @Override
                  public Set<X509Certificate> getIssuersCertificates() {
                     return call(configurator::getIssuersCertificates);
                  }
               };
            }

            @Override
            public IdentitySourceManagement getIdentitySourceManagement() {
               return () -> call(identity::getSystemDomainName);
            }

            // Empty in this stub; the real client releases its connection here.
            @Override
            public void dispose() {
            }
         };
      };
   }

   private static <T> T call(Supplier<T> call) {
      try {
         return call.get();
      } catch (RuntimeException e) {
         throw new ServiceException("SSO admin server call failed: " + e.getMessage(), e);
      }
   }
}
