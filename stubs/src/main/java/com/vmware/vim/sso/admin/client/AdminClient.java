/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.IdentitySourceManagement;
import com.vmware.vim.sso.admin.ServerConfigurator;

public interface AdminClient {
   ServerConfigurator getServerConfigurator();

   IdentitySourceManagement getIdentitySourceManagement();

   void dispose();
}
