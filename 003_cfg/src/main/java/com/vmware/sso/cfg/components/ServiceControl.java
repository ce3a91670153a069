package com.vmware.sso.cfg.components;

/**
 * Controls the operating system services of the host.
 */
public interface ServiceControl {

    boolean isRunning(String serviceName);

    void stop(String serviceName);

    void start(String serviceName) throws ServiceControlException;
}
