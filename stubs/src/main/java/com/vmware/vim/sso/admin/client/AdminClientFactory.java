/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.sso.admin.client;

public interface AdminClientFactory {
   AdminClient createAdminClient();
}
