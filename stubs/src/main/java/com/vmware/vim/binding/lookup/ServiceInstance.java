/* Stand-in for VMware's type of this name, written from this project's callers only. */
package com.vmware.vim.binding.lookup;

public interface ServiceInstance {
   ServiceContent retrieveServiceContent();
}
