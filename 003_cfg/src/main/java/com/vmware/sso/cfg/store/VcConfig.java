/*
 * Holds the connection settings for one configuration: the SSL trust locations, the admin, STS and
 * GC endpoint URIs, a service id, a default administrator, and a solution user with its
 * certificate and key files. The outer object changes through setters, while the three nested
 * value types are fixed at construction. clone copies only the outer fields, so copies share the
 * nested objects.
 */
package com.vmware.sso.cfg.store;

import java.io.File;
import java.net.URI;

/**
 * Being final, no subclass can override clone or the accessors.
 */
public final class VcConfig implements Cloneable {

   /**
    * Every field starts null, and each getter returns null until its setter has been called.
    */
   private SslConfig _sslConfig;
   private URI ssoAdminUri;
   private URI stsUri;
   private URI gcUri;

   private String serviceId;
   private DefaultAdmin admin;
   private SolutionUser user;

   public SslConfig getSslConfig()
   {
       return _sslConfig;
   }

   public void setSslConfig(SslConfig sslConfig)
   {
       this._sslConfig = sslConfig;
   }
   
   public URI getSsoAdminUri() {
      return ssoAdminUri;
   }

   public void setSsoAdminUri(URI ssoAdminUri) {
      this.ssoAdminUri = ssoAdminUri;
   }

   public URI getStsUri() {
      return stsUri;
   }

   public void setStsUri(URI stsUri) {
      this.stsUri = stsUri;
   }

   public URI getGcUri() {
      return gcUri;
   }

   public void setGcUri(URI gcUri) {
      this.gcUri = gcUri;
   }

   public String getServiceId() {
      return serviceId;
   }

   public void setServiceId(String serviceId) {
      this.serviceId = serviceId;
   }

   public DefaultAdmin getAdmin() {
      return admin;
   }

   public void setAdmin(DefaultAdmin admin) {
      this.admin = admin;
   }

   public SolutionUser getUser() {
      return user;
   }

   public void setUser(SolutionUser user) {
      this.user = user;
   }

   @Override
   public VcConfig clone() throws CloneNotSupportedException {
      // VcConfig implements Cloneable, so Object.clone succeeds here despite the declared
      // exception, and the cast holds because clone keeps the runtime class.
      return (VcConfig) super.clone();
   }

   /**
    * Package-private, so only code in this package can name or construct it, even though getAdmin
    * on the outer class is public.
    */
   static final class DefaultAdmin implements Cloneable {
      private final String admin;
      private final boolean isGroup;

      public DefaultAdmin(final String admin, final boolean isGroup) {
         this.admin = admin;
         this.isGroup = isGroup;
      }

      public String getAdmin() {
         return admin;
      }

      public boolean isGroup() {
         return isGroup;
      }

      @Override
      public String toString() {
         return "DefaultAdmin [admin=" + admin + ", isGroup=" + isGroup + "]";
      }

   }

   static final class SolutionUser implements Cloneable {
      private final String name;
      private final File certFile;
      private final File keyFile;

      public SolutionUser(final String name, final File certFile, final File keyFile) {
         this.name = name;
         this.certFile = certFile;
         this.keyFile = keyFile;
      }

      public String getName() {
         return name;
      }

      public File getCertFile() {
         return certFile;
      }

      public File getKeyFile() {
         return keyFile;
      }

      @Override
      public String toString() {
         // Shows only the paths of the certificate and key files, not what they hold.
         return "SolutionUser [name=" + name + ", certFile=" + certFile + ", keyFile=" + keyFile + "]";
      }
   }
   
   /**
    * Unlike the other nested types this one is public, so code outside the package can build one
    * for setSslConfig.
    */
   public static class SslConfig implements Cloneable {
       private final File _caFile;
       private final File _caPath;
       
       public SslConfig(final File caFile, final File caPath) {
           this._caFile = caFile;
           this._caPath = caPath;
       }
       
       public File getCaFile() {
           return _caFile;
       }
       
       public File getCaPath() {
           return _caPath;
       }

       @Override
       public String toString() {
           return "SslConfig [caFile=" + _caFile + ", caPath=" + _caPath + "]";
       }
   }
}
