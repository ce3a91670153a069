/*
 * Parses the command line of the SSL configuration tool, checks the given key, chain and load
 * balancer certificate, wires the Windows implementations of the command's collaborators and runs
 * either the change or its rollback. main turns each outcome into a process exit status: a usage
 * error or an unreadable load balancer certificate exits with 3, an SSL configuration error with
 * the status of its code, and any other exception with 1. One RollbackSupportImpl instance is
 * handed to both the command and ServerToolsImpl, so both record into the same backup once it has
 * been prepared.
 */
package com.vmware.sso.cfg;

import com.vmware.sso.cfg.components.AbortExecution;
import com.vmware.sso.cfg.components.IllegalSslConfigException;
import com.vmware.sso.cfg.components.RollbackSupport;
import com.vmware.sso.cfg.components.ServerSslConfig;
import com.vmware.sso.cfg.components.ServerSslConfigFactory;
import com.vmware.sso.cfg.components.impl.RollbackSupportImpl;
import com.vmware.sso.cfg.components.impl.ServerSslConfigFactoryImpl;
import com.vmware.sso.cfg.components.impl.ServerToolsImpl;
import com.vmware.sso.cfg.components.impl.WinServiceControl;
import com.vmware.sso.cfg.runkit.RunKit;
import com.vmware.sso.cfg.runkit.RunKitImpl;
import com.vmware.sso.cfg.store.WinRegistryImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Start of {@link ConfigureWindowsSslCommand}: replaces the SSL certificate
 * of the SSO server, or rolls that back.</p>
 * <p>Utility interface:</p><tt>java com.vmware.sso.cfg.ConfigureWindowsSsl
 * [--ssl-key F --ssl-chain F | --generate] --master-password P
 * [--node-type Single|HA_Primary|HA_Failover] [--hostname H] [--lb-hostname H]
 * [--lb-cert F] [--admin-behind-lb] | --rollback</tt>
 */
public final class ConfigureWindowsSsl {
  private static final Logger executionLog = LoggerFactory.getLogger("execution");
  private static final Logger log = LoggerFactory.getLogger(ConfigureWindowsSsl.class);

  public static void main(String[] args) {
    executionLog.info("BEGIN Configure SSL");
    // Stays 1 only if run throws something that none of the catches below handles; otherwise run's
    // result or the exception's status replaces it.
    int statusCode = 1;
    try {
      statusCode = run(args);
    }
    catch (final AbortExecution e) {
      log.error(e.getMessage());
      log.debug("", e);
      statusCode = e.getStatusCode();
    }
    catch (final IllegalSslConfigException e) {
      log.error(e.getMessage());
      log.debug("", e);
      statusCode = e.getConfigCode().getStatus();
    }
    catch (final Exception e) {
      log.error(e.getMessage());
      log.debug("", e);
      statusCode = 1;
    }
    finally {
      executionLog.info("END Configure SSL");
      // Runs in finally, so the END record is written and the JVM exits with the chosen status on
      // success and on failure alike.
      System.exit(statusCode);
    }
  }

  static int run(String[] args) {
    final ServerSslConfigFactory sslConfigFactory = new ServerSslConfigFactoryImpl();
    String key = null, chain = null, masterPassword = null, hostname = null, lbHostname = null, lbCert = null;
    SsoNodeType nodeType = SsoNodeType.Single;
    boolean adminBehindLb = false;
    int flags = 0;
    boolean usage = false;
    int i = 0;
    // Options are read in pairs, except the three flags. Parsing stops at the first argument that
    // does not start with two dashes, which the check below then rejects because i falls short of
    // args.length.
    while (!usage && i < args.length && args[i].startsWith("--")) {
      final String arg = args[i++];
      if (arg.equals("--admin-behind-lb")) {
        adminBehindLb = true;
      }
      else if (arg.equals("--generate")) {
        flags |= Parameters.FLAG_GENERATE;
      }
      else if (arg.equals("--rollback")) {
        flags |= Parameters.FLAG_ROLLBACK;
      }
      else if (i < args.length) {
        final String value = args[i++];
        switch (arg) {
        case "--ssl-key": key = value; break;
        case "--ssl-chain": chain = value; break;
        case "--master-password": masterPassword = value; break;
        case "--node-type":
          try {
            nodeType = SsoNodeType.valueOf(value);
          }
          catch (final IllegalArgumentException e) {
            // Only the exact constant names are accepted, because valueOf is case-sensitive;
            // "single", for example, gives a usage error.
            usage = true;
          }
          break;
        case "--hostname": hostname = value; break;
        case "--lb-hostname": lbHostname = value; break;
        case "--lb-cert": lbCert = value; break;
        default: usage = true; break;
        }
      }
      else {
        usage = true;
      }
    }
    // Key and chain must be given together, and the master password may be left out only with
    // --rollback. For example, --ssl-key k.pem alone fails because key is set and chain is null.
    if (usage || i != args.length || (key == null) != (chain == null)
        || (masterPassword == null && (flags & Parameters.FLAG_ROLLBACK) == 0)) {
      throw new AbortExecution("Usage: [--ssl-key F --ssl-chain F | --generate] --master-password P "
          + "[--node-type Single|HA_Primary|HA_Failover] [--hostname H] [--lb-hostname H] [--lb-cert F] "
          + "[--admin-behind-lb] | --rollback", 3);
    }

    // Loading checks the key and chain before anything is changed, so a bad pair ends the run with
    // its IllegalSslConfigException status. Without --ssl-key, no configuration is passed on.
    final ServerSslConfig sslConfig = key == null ? null : sslConfigFactory.load(new File(key), new File(chain));
    final Parameters params = new Parameters(sslConfig, masterPassword, nodeType, hostname,
        lbCert == null ? null : readCertificate(new File(lbCert)), lbHostname, adminBehindLb, flags);

    final RunKit kit = new RunKitImpl();
    // The same instance goes to ServerToolsImpl below, so the Lookup Service tools back up into
    // the folder that the command prepares.
    final RollbackSupport rollback = new RollbackSupportImpl();
    final ConfigureWindowsSslCommand command = new ConfigureWindowsSslCommand(kit, sslConfigFactory,
        new WinServiceControl(kit), new WinRegistryImpl(kit), new ServerToolsImpl(rollback), rollback);
    return params.shouldRollback() ? command.rollback(params) : command.execute(params);
  }

  private static X509Certificate readCertificate(final File file) {
    try (InputStream in = new FileInputStream(file)) {
      // Only the first certificate in the file is read; any further ones are ignored.
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    catch (final IOException | GeneralSecurityException e) {
      throw new AbortExecution("Cannot read the load balancer certificate " + file + ": " + e.getMessage(), 3, e);
    }
  }
}
