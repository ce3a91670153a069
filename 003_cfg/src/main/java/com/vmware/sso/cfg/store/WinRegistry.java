package com.vmware.sso.cfg.store;

public interface WinRegistry {
   boolean updateStringValue(String keyPath, String valueName, String value);
}
