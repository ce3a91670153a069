/*
 * Replaces the SSL certificate of the Single Sign-On server on Windows. execute finds the install
 * directory from the registry, checks the master password, takes a supplied or newly generated key
 * and chain, and prepares a backup. It then stops the service, writes new identity and trust JKS
 * stores, runs rsautil configure-ssl, fixes up server.xml and rewrites the Lookup Service endpoint
 * records. Any failure in those steps goes through undo, which restores the backed-up files and
 * Lookup Service records and maps the exception to an exit code. The service is restarted in a
 * finally block only if this class stopped it. rollback runs the same undo from an earlier backup.
 */
package com.vmware.sso.cfg;

import com.vmware.sso.cfg.components.AbortExecution;
import com.vmware.sso.cfg.components.LookupServiceTools;
import com.vmware.sso.cfg.components.RollbackSupport;
import com.vmware.sso.cfg.components.ServerSslConfig;
import com.vmware.sso.cfg.components.ServerSslConfigFactory;
import com.vmware.sso.cfg.components.ServerTools;
import com.vmware.sso.cfg.components.ServiceControl;
import com.vmware.sso.cfg.components.ServiceControlException;
import com.vmware.sso.cfg.logging.LogConst;
import com.vmware.sso.cfg.runkit.CommandFailedException;
import com.vmware.sso.cfg.runkit.RunKit;
import com.vmware.sso.cfg.store.WinRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Windows-specific implementation of installer command to replace SSL
 * certificate.</p> 
 */
public final class ConfigureWindowsSslCommand {
  /** Host-local name of SSO tomcat service. */
  private static final String SSO_SERVICE = "ssotomcat";

  /** Name of configuration key of SSO in the registry. */
  private static final String SSO_CONFIGURATION_KEY =
    "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Infrastructure\\SSOServer";

  /** Error message for failure to create in-memory key store. */
  private static final String ERROR_CREATE_KEYSTORE =
    "Internal error creating in-memory keystore: %s (incompatible JRE?)";

  
  
  /* ------------------------------------------------------------------------
   * Instance state.
   */
  /** This class' logger. */
  private final Logger log = LoggerFactory.getLogger(getClass());
  
  /**
   * Runs external commands, either from an argument list that throws on failure or from a spec map
   * that returns the status; passwords go through kit.secret before they are placed on a command
   * line.
   */
  private final RunKit kit;
  private final ServerSslConfigFactory sslConfigFactory;
  private final ServiceControl serviceCtl;
  private final WinRegistry registry;
  private final ServerTools serverTools;
  private final RollbackSupport rollback;
  
  

  /* ------------------------------------------------------------------------
   * Interface
   */
  @Inject
  public ConfigureWindowsSslCommand(
      final RunKit kit, final ServerSslConfigFactory sslConfigFactory, final ServiceControl serviceCtl,
      final WinRegistry registry, final ServerTools serverTools, final RollbackSupport rollback) {
    this.kit = kit;
    this.sslConfigFactory = sslConfigFactory;
    this.serviceCtl = serviceCtl;
    this.registry = registry;
    this.serverTools = serverTools;
    this.rollback = rollback;
  }

  
  /**
   * Returns 0 on success or when there is nothing to change, and undo's exit code when an update
   * step fails. Errors raised before the try block, such as a missing installation, a wrong
   * password or a failed generation, propagate as AbortExecution without any backup or service
   * stop.
   */
  public int execute(final Parameters params) {
    final File homeDir = findInstallDir();
    
    if (!haveWorkToDo(params)) {
      // nothing to change is not an error
      log.info("No parameters provided that require configuration changes. End.");
      return 0;
    }
    
    // Runs before any backup or service stop, so a wrong password aborts with status 3 and nothing
    // on disk has been touched.
    validateMasterPassword(params.getMasterPassword(), homeDir);
    
    log.info("Beginning certificate replacement procedure for Single Sign-On.");
    // Generation takes precedence, so a supplied SSL config is ignored when shouldGenerate is
    // true.
    final ServerSslConfig sslConfig = params.shouldGenerate() 
        ? sslConfigFactory.generate("vCenter Single Sign-on", params.getHostname()) 
        : params.getSslConfig();
    
    // Must run before updateContainerConfiguration calls moveToBackup and copyToBackup, which
    // store files into this backup.
    rollback.prepareRollback(homeDir, RollbackSupport.RollbackDirection.Backup);
    final boolean ssoWasRunning = stopSsoIfNecessary();

    try {
      updateContainerConfiguration(homeDir, sslConfig, params.getMasterPassword());
      updateLsConfiguration(homeDir, sslConfig, params);
      rollback.rollbackComplete();
      return 0;
    }
    catch (final RuntimeException e) {
      // AbortExecution and any other exception from the update steps all end up here; undo
      // restores state and returns the exit code, then finally restarts the service with the
      // restored configuration.
      return undo(e, homeDir);
    }
    catch (final Exception e) {
      return undo(e, homeDir);
    }
    finally {
      restartSsoIfNecessary(ssoWasRunning);
    }
  }


  /** Verifies that the user-provided master password is correct by
   * listing the secrets with it before any change is made.
   */
  private void validateMasterPassword(String masterPassword, File homeDir) {
    log.info("Verifying master password.");
    final Map<String, Object> spec = new HashMap<>();
    // With check set to false, run returns the exit status instead of throwing, so a failed
    // listing becomes status 3 here; the listing output is discarded.
    spec.put("cmd", Arrays.asList(
        new File(homeDir, "utils/rsautil.cmd"),
        "-S",
        "manage-secrets", "-m", kit.secret(masterPassword), "-a", "list"));
    spec.put("stdout", new NullOutputStream());
    spec.put("check", false);
    spec.put("quiet", true);
    int status = kit.run(spec);
    if (status != 0) {
      throw new AbortExecution("The provided master password is incorrect.", 3);
    }
  }
  
  
  /**
   * Load-balancer parameters count only for HA node types. For example, a Single node given only
   * an LB hostname yields false, and execute returns 0 without changing anything.
   */
  public boolean haveWorkToDo(Parameters params) {
    final boolean haveLbWork = params.getNodeType() != SsoNodeType.Single
        && (params.getLbHostname() != null || params.getLbCertificate() != null);
    final boolean haveNodeWork = 
        params.getSslConfig() != null
        || params.shouldGenerate()
        || params.getHostname() != null;
    return haveLbWork || haveNodeWork;
  }


  /** Restores the SSO configuration from the backup made by a previous
   * modification attempt.
   * 
   * @return Always 0.
   */
  public int rollback(final Parameters params) {
    // Fails the same way as execute if the installation cannot be found; the service is stopped
    // around the restore and restarted afterwards.
    final File homeDir = findInstallDir();
    
    rollback.prepareRollback(homeDir, RollbackSupport.RollbackDirection.Restore);
    final boolean ssoWasRunning = stopSsoIfNecessary();
    
    try {
      // With a null cause, undo returns 0 and also calls rollbackComplete; it is not wrapped in a
      // catch, so restore failures propagate after the service restart.
      undo(null, homeDir);
    }
    finally {
      restartSsoIfNecessary(ssoWasRunning);
    }
    
    return 0;
  }

  
  
  /* ------------------------------------------------------------------------
   * Implementation
   */
  /** <p>Discover SSO home directory and validates that it is an existing directory.</p>
   * <p>If the directory cannot be discovered or does not exist, that is an
   * error that aborts operation.</p> 
   *  
   * @return vCenter SSO home directory under which subdirectories
   *   like <tt>conf</tt> can be found.
   *   Always non-null.
   */
  private File findInstallDir() {
    log.info(LogConst.MARK_VERBOSE, 
      "Reading vCenter Single Sign-On Server installation directory from {}.",
      SSO_CONFIGURATION_KEY);

    final String homeDirName =
      registry.queryStringValue(SSO_CONFIGURATION_KEY, "InstallPath");
    // A blank or missing registry value aborts with status 2, as does a path that is not an
    // existing directory.
    if (StringUtils.isBlank(homeDirName)) {
      throw new AbortExecution(
        "Cannot find Single Sign-On Server installation on this machine.", 
        2);
    }

    final File homeDir = new File(homeDirName);
    if (!homeDir.exists() || !homeDir.isDirectory()) {
      throw new AbortExecution(String.format(
        "Single Sign-On installation recorded as %s but the "
        + "path does not exist or is not a directory. The installation is "
        + "either corrupt or not present at this machine. Qutting.",
        homeDirName),
        2);
    }

    log.info("Found vCenter Single Sign-On Server installation in: {}", homeDirName);
    return homeDir;
  } // findInstallDir
  

  private boolean stopSsoIfNecessary() {
    boolean ssoWasRunning = false;
    log.debug("Checking if vCenter Single Sign-On service is running.");
    if (serviceCtl.isRunning(SSO_SERVICE)) {
      ssoWasRunning = true;
      log.info(
          "The vCenter Single Sign-On service is currently running but it must be"
          + " stopped in order to perform the SSL certificate update operation.");
      log.info(LogConst.MARK_VERBOSE,
          "Stopping the vCenter Single Sign-On service.");
      serviceCtl.stop(SSO_SERVICE);
    }
    return ssoWasRunning;
  } // stopSsoIfNecessary
  
  
  /**
   * A failed start is only logged as a warning, so it cannot replace the exit code that execute or
   * rollback is already returning.
   */
  private void restartSsoIfNecessary(final boolean ssoWasRunning) {
    if (ssoWasRunning) {
      // SSO was running and this tool stopped it. 
      log.info("Starting vCenter Single Sign-On service.");
      try {
        serviceCtl.start(SSO_SERVICE);
      }
      catch (final ServiceControlException e) {
        log.warn(
          "Service {} cannot be started automatically: {} Try starting it manually.", 
          SSO_SERVICE,
          e.getMessage());
        log.debug("", e);
      }
    }
  } // restartSsoIfNecessary
  

  private void updateContainerConfiguration(
      final File homeDir, final ServerSslConfig sslConfig, final String masterPassword) {
    // The identity store gets a fresh six-character password for each run and the trust store the
    // fixed "changeit"; both are then handed to rsautil.
    final String idPasswd = randomPassword();
    final String trustPasswd = "changeit";  // default JKS password
    final KeyStore idStore = createIdStore(sslConfig, idPasswd);
    final KeyStore trustStore = createTrustStore(sslConfig, trustPasswd);
    
    final File idStoreFile = new File(homeDir, "security/server-identity.jks");
    // The old store is moved into the backup before the new one is written, so undo can put it
    // back.
    rollback.moveToBackup(idStoreFile);
    persistKeyStore(idStoreFile, idStore, idPasswd);
    
    final File trustStoreFile = new File(homeDir, "security/root-trust.jks");
    rollback.moveToBackup(trustStoreFile);
    persistKeyStore(trustStoreFile, trustStore, trustPasswd);
    
    // back up the configuration files changed by the SSL reconfiguration
    rollback.copyToBackup(new File(homeDir, "conf/server.xml"));
    rollback.copyToBackup(new File(homeDir, "webapps/ims/WEB-INF/classes/systemfields.properties"));
    
    try {
      // rsautil receives both new stores with their passwords; the alias "server" matches the key
      // entry written by createIdStore. A failed command becomes an AbortExecution carrying the
      // command's message, which undo logs.
      kit.run(
          new File(homeDir, "utils/rsautil.cmd"),
          "-S",
          "configure-riat", 
          "-a", "configure-ssl",
          "--master-password", kit.secret(masterPassword),
          "--private-key-alias", "server",
          "--keystore-file", idStoreFile,
          "--keystore-type", "JKS",
          "--keystore-password", kit.secret(idPasswd),
          "--truststore-file", trustStoreFile,
          "--truststore-type", "JKS",
          "--truststore-password", kit.secret(trustPasswd));
    }
    catch (final CommandFailedException e) {
      throw new AbortExecution(e.getMessage(), e);
    }

    // Runs after rsautil has rewritten server.xml, which is why server.xml was copied to the
    // backup beforehand.
    serverTools.fixupServerConfiguration(new File(homeDir, "conf/server.xml"));
  }
  
  
  private void updateLsConfiguration(
      final File homeDir, final ServerSslConfig sslConfig, final Parameters params) {
    log.info("Updating the SSO endpoints in the Lookup Service.");
    final EnumSet<LookupServiceTools.SsoRecordType> loadBalancedServices, localServices;
    // Splits the SSO record types into locally served and load-balanced ones. Single serves
    // everything locally. HA_Primary puts the token and group-check services behind the LB and
    // keeps the admin service local unless it is also behind the LB. HA_Failover serves nothing
    // locally.
    switch(params.getNodeType()) {
    case Single:
      loadBalancedServices = EnumSet.noneOf(LookupServiceTools.SsoRecordType.class);
      localServices = EnumSet.allOf(LookupServiceTools.SsoRecordType.class);
      log.info("This is Single Sign-On single-node install. All Single Sign-On endpoints are served from this node.");
      break;
    case HA_Primary:
      loadBalancedServices = EnumSet.of(
          LookupServiceTools.SsoRecordType.SecurityTokenService,
          LookupServiceTools.SsoRecordType.GroupCheckService);
      localServices = EnumSet.noneOf(LookupServiceTools.SsoRecordType.class);
      if (params.isAdminIsBehindLb()) {
        loadBalancedServices.add(LookupServiceTools.SsoRecordType.AdminService);
      }
      else {
        localServices.add(LookupServiceTools.SsoRecordType.AdminService);
      }
      log.info(
          "This is Single Sign-On HA primary node. The following endpoints are served from this node: {} . "
          + "The following endpoints are behind load-balancer: {}",
          localServices.isEmpty() ? "none" : StringUtils.join(localServices, ", "),
          StringUtils.join(loadBalancedServices, ", "));
      break;
    case HA_Failover:
      loadBalancedServices = EnumSet.of(
          LookupServiceTools.SsoRecordType.SecurityTokenService,
          LookupServiceTools.SsoRecordType.GroupCheckService);
      if (params.isAdminIsBehindLb()) {
        loadBalancedServices.add(LookupServiceTools.SsoRecordType.AdminService);
      }
      localServices = EnumSet.noneOf(LookupServiceTools.SsoRecordType.class);
      log.info("This is Single Sign-On HA failover node. No endpoints are served directly from here.");
      break;
    default:
      throw new IllegalStateException(String.format(
          "Internal error: unexpected SsoNodeType %s (incomplete implementation?)", 
          params.getNodeType()));
    }
    
    // The last chain element is taken as the trust anchor, the same certificate that
    // createTrustStore stored as root-ca.
    final X509Certificate newTrustAnchor =
        sslConfig.getChain().get(sslConfig.getChain().size() - 1);  // self-signed assumed

    serverTools.createLocalLsTools(homeDir).updateSsoRecords(
        params.getHostname(), newTrustAnchor, 
        params.getLbHostname(), params.getLbCertificate(), 
        localServices, loadBalancedServices);
  }
  
  
  /** Undo all modifications to SSO configuration.
   * 
   * @param cause If non-null, the cause is logged and the execution context 
   *   modified according to the condition (for abort exceptions), 
   *   otherwise the context is returned as success.
   * @return The exit code to return.
   */
  private int undo(final Exception cause, final File homeDir) {
    // The exit code comes from the AbortExecution status if there is one, 2 for any other
    // exception and 0 when cause is null.
    final int exitCode;
    if (cause != null) {
      final String msg;
      if (cause instanceof AbortExecution) {
        exitCode = ((AbortExecution) cause).getStatusCode();
        msg = cause.getMessage();
      }
      else {
        exitCode = 2;
        msg = String.format("An error ocurred during the certificate replacement procedure: %s", cause.getMessage());
      }
      log.error(msg);
      log.debug("", cause);
      log.info("Undoing all changes.");
    }
    else {
      exitCode = 0;
    }
    
    // The Lookup Service records are restored before the files; all four files are restored
    // regardless of how far execute got.
    serverTools.createLocalLsTools(homeDir).rollbackSsoRecords();

    rollback.restoreFile(new File(homeDir, "security/root-trust.jks"), 0);
    rollback.restoreFile(new File(homeDir, "security/server-identity.jks"), 0);
    rollback.restoreFile(new File(homeDir, "conf/server.xml"), 0);
    rollback.restoreFile(new File(homeDir, "webapps/ims/WEB-INF/classes/systemfields.properties"), 0);
    
    // rollbackComplete is called only for an explicit rollback; after a failed execute it is not
    // called.
    if (cause == null) {
      rollback.rollbackComplete();
      log.info("Restore complete.");
    }
    
    return exitCode;
  } // undo

  
  /* ------------------------------------------------------------------------
   * Key stores
   */

  private KeyStore createIdStore(final ServerSslConfig config, final String password) {
    try {
      final KeyStore idStore = KeyStore.getInstance("JKS");
      // Loading from null initialises an empty in-memory keystore, which is required before any
      // entry can be set.
      idStore.load(null, null);
      final List<X509Certificate> chainList = config.getChain();
      final java.security.cert.Certificate[] chain = 
          chainList.toArray(new java.security.cert.Certificate[chainList.size()]);
      final java.security.Key key = config.getKey();
      // The key is protected by the same password as the store file; rsautil is given that
      // password as the keystore password.
      idStore.setKeyEntry("server", key, password.toCharArray(), chain);
      return idStore;
    }
    catch (final GeneralSecurityException e) {
      // keystores should always be creatable
      throw new AbortExecution(String.format(ERROR_CREATE_KEYSTORE, e.getMessage()), e);
    }
    catch (final IOException e) {
      // keystores should always be creatable
      throw new AbortExecution(String.format(ERROR_CREATE_KEYSTORE, e.getMessage()), e);
    }
  }


  private KeyStore createTrustStore(final ServerSslConfig config, final String password) {
    try {
      final KeyStore trustStore = KeyStore.getInstance("JKS");
      trustStore.load(null, null);
      final List<X509Certificate> chainList = config.getChain();
      // If the chain is empty, get(-1) throws IndexOutOfBoundsException, which execute turns into
      // exit code 2 through undo.
      trustStore.setCertificateEntry("root-ca", chainList.get(chainList.size() - 1)); // self-signed assumed
      return trustStore;
    }
    catch (final GeneralSecurityException e) {
      // keystores should always be creatable
      throw new AbortExecution(String.format(ERROR_CREATE_KEYSTORE, e.getMessage()), e);
    }
    catch (final IOException e) {
      // in-memory keystores should always be creatable
      throw new AbortExecution(String.format(ERROR_CREATE_KEYSTORE, e.getMessage()), e);
    }
  }


  private void persistKeyStore(final File dest, final KeyStore store, final String password) {
    // Any existing file is removed first so the stream writes a new file; if the file cannot be
    // opened, the RuntimeException leads to exit code 2 through undo.
    dest.delete();
    OutputStream destStr;
    try {
      destStr = new FileOutputStream(dest);
    }
    catch (final FileNotFoundException e) {
      throw new RuntimeException(e);
    }
    try {
      store.store(destStr, password.toCharArray());
    }
    catch (final GeneralSecurityException e) {
      throw new AbortExecution(String.format("Internal error persisting key store: %s", e.getMessage()), e);
    }
    catch (final IOException e) {
      throw new AbortExecution(String.format("I/O error persisting key store to %s : %s", dest.getAbsolutePath(), e.getMessage()), e);
    }
    finally {
      // The stream is closed on every path, including after a store failure.
      IOUtils.closeQuietly(destStr);
    }
  }
  
  
  private static String randomPassword() {
    // With start and end both 0 and letters and digits enabled, the six characters are drawn from
    // ASCII letters and digits using SecureRandom.
    return RandomStringUtils.random(6, 0, 0, true, true, null, new SecureRandom());
  }
} // end of class ConfigureWindowsSslCommand
