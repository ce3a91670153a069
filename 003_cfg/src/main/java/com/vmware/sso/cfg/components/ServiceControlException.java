package com.vmware.sso.cfg.components;

/**
 * A service could not be queried, stopped or started.
 */
public class ServiceControlException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServiceControlException(String message) {
        super(message);
    }
}
