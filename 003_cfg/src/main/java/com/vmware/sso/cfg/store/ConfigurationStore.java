/*
 * Defines a store of deployment settings as getter and setter pairs, plus wipe to clear them.
 */
package com.vmware.sso.cfg.store;

public interface ConfigurationStore {
   void wipe();

   DeploymentType getDeploymentType();

   void setDeploymentType(DeploymentType deploymentType);

   String getDeploymentId();

   void setDeploymentId(String id);

   boolean isUsingAutoCertificates();

   void setUsingAutoCertificates(boolean useAutoCertificates);

   String getDeploymentHostname();

   void setDeploymentHostname(String hostname);

   int getDeploymentHttpPort();

   void setDeploymentHttpPort(int deploymentHttpPort);

   int getDeploymentHttpsPort();

   void setDeploymentHttpsPort(int deploymentHttpsPort);

   enum DeploymentType {
      /**
       * unconfigured gives a deployment that is neither embedded nor external a value of its own.
       */
      embedded, external, unconfigured;
   }
   
}
