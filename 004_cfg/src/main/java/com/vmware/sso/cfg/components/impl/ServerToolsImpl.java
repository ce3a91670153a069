package com.vmware.sso.cfg.components.impl;

import com.vmware.sso.cfg.components.AbortExecution;
import com.vmware.sso.cfg.components.LookupServiceTools;
import com.vmware.sso.cfg.components.RollbackSupport;
import com.vmware.sso.cfg.components.ServerTools;
import com.vmware.vim.binding.lookup.LookupService;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.version.version1;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** <p>Tools bound to the SSO server installation: its Tomcat
 * <tt>conf/server.xml</tt> and the Lookup Service it serves.</p>
 */
public final class ServerToolsImpl implements ServerTools {
  /** Alias of the key in the identity store that ConfigureWindowsSslCommand writes. */
  private static final String KEY_ALIAS = "server";

  private final RollbackSupport rollback;

  public ServerToolsImpl(final RollbackSupport rollback) {
    this.rollback = rollback;
  }

  /** <p>The Lookup Service at <tt>https://localhost:&lt;port&gt;/lookupservice/sdk</tt>,
   * the port being that of the HTTPS connector in <tt>conf/server.xml</tt>.
   * It is reached (ServiceInstance, ServiceContent, LookupService) on first
   * use, so that tools whose records need no change never contact it.</p>
   */
  @Override
  public LookupServiceTools createLocalLsTools(final File homeDir) {
    final String port = httpsConnector(load(new File(homeDir, "conf/server.xml"))).getAttribute("port");
    final URI uri = URI.create("https://localhost:" + port + "/lookupservice/sdk");
    final HttpConfiguration httpConfig = HttpConfiguration.Factory.newInstance();
    httpConfig.setThumbprintVerifier(ThumbprintVerifier.Factory.createAllowAllThumbprintVerifier());
    final Client client = Client.Factory.createClient(uri, version1.class, null, httpConfig);
    final ServiceInstance instance =
        client.createStub(ServiceInstance.class, new ManagedObjectReference("LookupServiceInstance", "ServiceInstance"));
    final LookupService[] stub = new LookupService[1];
    final LookupService lookupService = (LookupService) Proxy.newProxyInstance(
        LookupService.class.getClassLoader(), new Class<?>[] { LookupService.class }, (proxy, method, args) -> {
          synchronized (stub) {
            if (stub[0] == null) {
              stub[0] = client.createStub(LookupService.class, instance.retrieveServiceContent().getLookupService());
            }
          }
          try {
            return method.invoke(stub[0], args);
          }
          catch (final InvocationTargetException e) {
            throw e.getCause();
          }
        });
    return new LookupServiceToolsRemoteImpl(rollback, lookupService);
  }

  /** <p>Runs right after <tt>rsautil configure-ssl</tt>, which records the new
   * key store, trust store and their passwords in the HTTPS connector but
   * leaves the connector's <tt>keyAlias</tt> as the installer set it. The
   * new identity store holds its key under the alias <tt>server</tt> only,
   * so the connector's <tt>keyAlias</tt> is set to it.</p>
   */
  @Override
  public void fixupServerConfiguration(final File serverXml) {
    final Document doc = load(serverXml);
    httpsConnector(doc).setAttribute("keyAlias", KEY_ALIAS);
    try {
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(serverXml));
    }
    catch (final Exception e) {
      throw new AbortExecution("Cannot write " + serverXml + ": " + e.getMessage(), e);
    }
  }

  private static Document load(final File serverXml) {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml);
    }
    catch (final Exception e) {
      throw new AbortExecution("Cannot read " + serverXml + ": " + e.getMessage(), 2, e);
    }
  }

  private static Element httpsConnector(final Document doc) {
    final NodeList connectors = doc.getElementsByTagName("Connector");
    for (int i = 0; i < connectors.getLength(); i++) {
      final Element c = (Element) connectors.item(i);
      if ("true".equalsIgnoreCase(c.getAttribute("SSLEnabled")) || "https".equals(c.getAttribute("scheme"))) {
        return c;
      }
    }
    throw new AbortExecution("No HTTPS connector in the server configuration.", 2);
  }
}
