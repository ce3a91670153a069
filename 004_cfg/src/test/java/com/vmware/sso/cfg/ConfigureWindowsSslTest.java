/*
 * Runs ConfigureWindowsSsl end to end against a copy of the stub SSO install, the Windows registry
 * reached through WinRegistryImpl, and a lookup service server started by VCenterStandIn. Before
 * each test, install starts the server on a free port, copies the install tree into a temporary
 * directory, sets server.xml's port to the server's port, points the registry's InstallPath at the
 * copy, and marks the ssotomcat service file RUNNING. The tests replace the certificate, inspect
 * the keystores, config files and lookup records, and then run --rollback to check that each of
 * them returns to its starting state. Separate tests check secret masking in RunKitImpl and the
 * error codes ServerSslConfigFactoryImpl.load gives for bad key and chain files.
 */
package com.vmware.sso.cfg;

import static org.junit.jupiter.api.Assertions.*;

import com.vmware.sso.cfg.components.AbortExecution;
import com.vmware.sso.cfg.components.IllegalSslConfigException;
import com.vmware.sso.cfg.components.ServerSslConfigCodes;
import com.vmware.sso.cfg.components.impl.ServerSslConfigFactoryImpl;
import com.vmware.sso.cfg.runkit.CommandFailedException;
import com.vmware.sso.cfg.runkit.RunKitImpl;
import com.vmware.sso.cfg.store.WinRegistryImpl;
import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.SearchCriteria;
import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.openssl.PEMWriter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.VCenterStandIn;

/** The SSL certificate replacement and its rollback from the start, with the vCenter, SSO install and Windows stand-ins. */
class ConfigureWindowsSslTest {
  /**
   * install writes InstallPath under this key, and the tool locates the install through it; one
   * test blanks it to simulate a missing installation.
   */
  private static final String SSO_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Infrastructure\\SSOServer";
  /**
   * The tests expect this master password to be accepted and another value, such as "wrong", to
   * make the run abort.
   */
  private static final String MASTER = "Sso-Master1";
  /**
   * If the environment variable is unset, getenv returns null and the File resolves
   * services/ssotomcat against the working directory; the file holds a single state word that
   * tests require to read RUNNING after every run, failed ones included.
   */
  private static final File SERVICE = new File(System.getenv("WINDOWS_STANDIN_DIR"), "services/ssotomcat");

  @TempDir
  Path tmp;
  private VCenterStandIn vc;
  private File home;
  private final WinRegistryImpl registry = new WinRegistryImpl(new RunKitImpl());

  static File resource(String name) {
    return new File("src/test/resources", name);
  }

  static X509Certificate cert(String name) throws Exception {
    try (FileInputStream in = new FileInputStream(resource(name))) {
      return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }

  @BeforeEach
  void install() throws Exception {
    // Port 0 lets the server choose a free port, read back through getPort; root.pem becomes the
    // server's SSL certificate.
    vc = VCenterStandIn.start("--port", "0", "--ssl-cert", resource("root.pem").getPath());
    home = tmp.resolve("sso").toFile();
    // Copying gives each test a private tree it may change; the executable bit is set again
    // because the copy is not guaranteed to keep it.
    FileUtils.copyDirectory(new File("../stubs/sso-install"), home);
    new File(home, "utils/rsautil.cmd").setExecutable(true);
    File serverXml = new File(home, "conf/server.xml");
    // Replaces every port="7444" in server.xml with the server's actual port.
    Files.writeString(serverXml.toPath(), Files.readString(serverXml.toPath()).replace("port=\"7444\"", "port=\"" + vc.getPort() + "\""));
    assertTrue(registry.updateStringValue(SSO_KEY, "InstallPath", home.getPath()));
    SERVICE.getParentFile().mkdirs();
    // The file sits outside the temporary directory and persists between tests, so each test
    // rewrites it.
    Files.writeString(SERVICE.toPath(), "RUNNING\n");
  }

  @AfterEach
  void stop() {
    vc.stop();
  }

  private Map<String, Service> records() {
    // Queries the lookup SDK over plain http, resolves the LookupService reference through
    // ServiceInstance, and runs a find with empty criteria; records are keyed by type string, so a
    // duplicate type keeps the last one returned.
    Client client = Client.Factory.createClient(java.net.URI.create("http://localhost:" + vc.getPort() + "/lookupservice/sdk"), null, null, null);
    ManagedObjectReference ls = client.createStub(ServiceInstance.class, new ManagedObjectReference("ServiceInstance", "ServiceInstance"))
        .retrieveServiceContent().getLookupService();
    Map<String, Service> byType = new HashMap<>();
    for (Service s : client.createStub(LookupService.class, ls).find(new SearchCriteria())) {
      byType.put(s.type.toString(), s);
    }
    return byType;
  }

  private static void assertRecord(Service s, String host, X509Certificate anchor) throws Exception {
    // Checks only the first endpoint, comparing the trust anchor as Base64 of the DER encoding;
    // the service type is the failure message.
    assertEquals(host, s.endpoints[0].url.getHost(), s.type.toString());
    assertEquals(Base64.getEncoder().encodeToString(anchor.getEncoded()), s.endpoints[0].sslTrustAnchor, s.type.toString());
  }

  private String serverXml() throws Exception {
    return Files.readString(home.toPath().resolve("conf/server.xml"));
  }

  private String systemFields() throws Exception {
    return Files.readString(home.toPath().resolve("webapps/ims/WEB-INF/classes/systemfields.properties"));
  }

  private int replace(String... extra) {
    String[] args = { "--ssl-key", resource("leaf.key").getPath(), "--ssl-chain", resource("chain.pem").getPath(),
        "--master-password", MASTER };
    // Appends the extra arguments after the fixed key, chain and master-password ones; for
    // example, replace("--hostname", "newhost") passes 8 arguments, and the tool's exit status is
    // returned.
    String[] all = Arrays.copyOf(args, args.length + extra.length);
    System.arraycopy(extra, 0, all, args.length, extra.length);
    return ConfigureWindowsSsl.run(all);
  }

  @Test
  void replacesTheSsoCertificateAndRollsItBack() throws Exception {
    // Both files are snapshotted so the rollback can be checked byte for byte.
    String xml = serverXml();
    String fields = systemFields();
    assertEquals(0, replace("--hostname", "newhost"));

    // The keystore password is generated during the run, so it is read back from server.xml; \w+
    // stops at the closing quote.
    Matcher pass = Pattern.compile("keystorePass=\"(\\w+)\"").matcher(serverXml());
    assertTrue(pass.find());
    KeyStore id = KeyStore.getInstance("JKS");
    id.load(new FileInputStream(new File(home, "security/server-identity.jks")), pass.group(1).toCharArray());
    // The identity keystore must hold, under alias server, the chain leaf first and root second.
    assertArrayEquals(new X509Certificate[] { cert("leaf.pem"), cert("root.pem") }, id.getCertificateChain("server"));
    KeyStore trust = KeyStore.getInstance("JKS");
    trust.load(new FileInputStream(new File(home, "security/root-trust.jks")), "changeit".toCharArray());
    assertEquals(cert("root.pem"), trust.getCertificate("root-ca"));
    assertTrue(serverXml().contains("keyAlias=\"server\""));
    // systemfields.properties must carry the same generated password that server.xml uses.
    assertTrue(systemFields().contains("ims.ssl.keystore.password=" + pass.group(1)), "rsautil configure-ssl was run");
    // After replacement, every record points at newhost with the root as its trust anchor.
    for (Service s : records().values()) {
      assertRecord(s, "newhost", cert("root.pem"));
    }
    assertEquals("RUNNING", Files.readString(SERVICE.toPath()).trim());

    // Rollback deletes both keystores, restores both files exactly, returns the records to
    // localhost, and leaves the service RUNNING.
    assertEquals(0, ConfigureWindowsSsl.run(new String[] { "--rollback" }));
    assertFalse(new File(home, "security/server-identity.jks").exists());
    assertFalse(new File(home, "security/root-trust.jks").exists());
    assertEquals(xml, serverXml());
    assertEquals(fields, systemFields());
    for (Service s : records().values()) {
      assertRecord(s, "localhost", cert("root.pem"));
    }
    assertEquals("RUNNING", Files.readString(SERVICE.toPath()).trim());
  }

  @Test
  void loadBalancedRecordsFollowTheNodeType() throws Exception {
    X509Certificate lb = cert("leaf.pem");
    // As HA_Primary, the sts and groupcheck records move to the load-balancer host with the
    // --lb-cert as anchor, while admin uses the node's own host and the root.
    assertEquals(0, replace("--node-type", "HA_Primary", "--hostname", "node1", "--lb-hostname", "lb", "--lb-cert", resource("leaf.pem").getPath()));
    Map<String, Service> r = records();
    assertRecord(r.get("urn:sso:sts"), "lb", lb);
    assertRecord(r.get("urn:sso:groupcheck"), "lb", lb);
    assertRecord(r.get("urn:sso:admin"), "node1", cert("root.pem"));

    // The rollback returns to the original state, so the failover run starts clean.
    assertEquals(0, ConfigureWindowsSsl.run(new String[] { "--rollback" }));
    // As HA_Failover with no --lb-cert, sts and groupcheck move to lb2 while admin keeps its
    // original localhost.
    assertEquals(0, replace("--node-type", "HA_Failover", "--hostname", "node2", "--lb-hostname", "lb2"));
    r = records();
    assertEquals("lb2", r.get("urn:sso:sts").endpoints[0].url.getHost());
    assertEquals("lb2", r.get("urn:sso:groupcheck").endpoints[0].url.getHost());
    assertEquals("localhost", r.get("urn:sso:admin").endpoints[0].url.getHost());
  }

  @Test
  void undoesTheFilesWhenTheLookupServiceIsUnreachable() throws Exception {
    String xml = serverXml();
    // With the lookup server stopped, the run returns 2, and the files and service state must end
    // as they started.
    vc.stop();
    assertEquals(2, replace("--hostname", "newhost"));
    assertEquals(xml, serverXml());
    assertFalse(new File(home, "security/server-identity.jks").exists());
    assertEquals("RUNNING", Files.readString(SERVICE.toPath()).trim());
  }

  @Test
  void refusesAWrongOrMissingMasterPasswordOrAMissingInstallation() throws Exception {
    String xml = serverXml();
    // A wrong or absent master password throws AbortExecution with status 3 instead of returning,
    // and leaves server.xml unchanged.
    assertEquals(3, assertThrows(AbortExecution.class,
        () -> ConfigureWindowsSsl.run(new String[] { "--generate", "--hostname", "h", "--master-password", "wrong" })).getStatusCode());
    assertEquals(xml, serverXml());
    assertEquals("RUNNING", Files.readString(SERVICE.toPath()).trim());
    assertEquals(3, assertThrows(AbortExecution.class,
        () -> ConfigureWindowsSsl.run(new String[] { "--generate", "--hostname", "h" })).getStatusCode());

    // With InstallPath blank, even a rollback aborts, with status 2.
    assertTrue(registry.updateStringValue(SSO_KEY, "InstallPath", ""));
    assertEquals(2, assertThrows(AbortExecution.class,
        () -> ConfigureWindowsSsl.run(new String[] { "--rollback" })).getStatusCode());
  }

  @Test
  void runKitMasksSecretsAndReturnsTheStatusUnlessChecked() {
    // This test relies on install having copied rsautil.cmd into home.
    RunKitImpl kit = new RunKitImpl();
    ListAppender<ILoggingEvent> logged = new ListAppender<>();
    logged.start();
    ((Logger) LoggerFactory.getLogger(RunKitImpl.class)).addAppender(logged);
    Map<String, Object> spec = new HashMap<>();
    // The spec form takes the command as a list, and check=false makes run return the exit status,
    // here 1, instead of throwing.
    spec.put("cmd", Arrays.<Object>asList(new File(home, "utils/rsautil.cmd"), "-S", "manage-secrets", "-m", kit.secret("wrong"), "-a", "list"));
    spec.put("check", false);
    assertEquals(1, kit.run(spec));
    // The varargs form checks the status and throws CommandFailedException carrying that status.
    assertEquals(1, assertThrows(CommandFailedException.class,
        () -> kit.run(new File(home, "utils/rsautil.cmd"), "-S", "manage-secrets", "-m", kit.secret("wrong"), "-a", "list")).getStatusCode());
    // The value wrapped by secret is logged as ******** and never in the clear.
    assertTrue(logged.list.stream().anyMatch(e -> e.getFormattedMessage().contains("-m ********")));
    assertTrue(logged.list.stream().noneMatch(e -> e.getFormattedMessage().contains("wrong")));
  }

  @Test
  void loadRefusesBadKeysAndChains() throws Exception {
    ServerSslConfigFactoryImpl factory = new ServerSslConfigFactoryImpl();
    File key = resource("leaf.key"), chain = resource("chain.pem"), empty = tmp.resolve("empty").toFile(), missing = tmp.resolve("none").toFile();
    empty.createNewFile();
    File der = tmp.resolve("key.der").toFile();
    // The loaded key's DER encoding is written out, so the next load shows DER key files are
    // accepted as well as PEM.
    Files.write(der.toPath(), factory.load(key, chain).getKey().getEncoded());
    assertEquals(cert("leaf.pem"), factory.load(der, chain).getChain().get(0));
    File otherKey = tmp.resolve("other.key").toFile();
    try (PEMWriter w = new PEMWriter(new FileWriter(otherKey))) {
      // A fresh RSA pair that does not match the leaf certificate.
      w.writeObject(KeyPairGenerator.getInstance("RSA").generateKeyPair());
    }
    File reversed = tmp.resolve("reversed.pem").toFile();
    // Root followed by leaf is the reverse of chain order.
    Files.writeString(reversed.toPath(), Files.readString(resource("root.pem").toPath()) + Files.readString(resource("leaf.pem").toPath()));

    // Each row is key file, chain file and expected code; for example, the chain file as key gives
    // KeyFileContainsNonKey, and a lone leaf gives ChainNotTrusted.
    Object[][] cases = {
        { missing, chain, ServerSslConfigCodes.LoadKeyFileError },
        { key, missing, ServerSslConfigCodes.LoadChainFileError },
        { empty, chain, ServerSslConfigCodes.EmptyKeyFile },
        { key, empty, ServerSslConfigCodes.EmptyChain },
        { chain, chain, ServerSslConfigCodes.KeyFileContainsNonKey },
        { key, key, ServerSslConfigCodes.ChainContainsNonCert },
        { key, reversed, ServerSslConfigCodes.ChainNotAChain },
        { otherKey, chain, ServerSslConfigCodes.KeyLeafMismatch },
        { key, resource("leaf.pem"), ServerSslConfigCodes.ChainNotTrusted } };
    for (Object[] c : cases) {
      // The failure message names both files of the row.
      assertEquals(c[2], assertThrows(IllegalSslConfigException.class, () -> factory.load((File) c[0], (File) c[1]))
          .getConfigCode(), c[0] + " " + c[1]);
    }
  }
}
