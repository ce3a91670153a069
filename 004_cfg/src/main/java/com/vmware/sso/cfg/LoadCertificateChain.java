/*
 * Checks a PEM file holding an X.509 certificate chain and reports the result as the process exit
 * status. main checks the argument count, then calls extractCertificates. That method parses the
 * file with a Bouncy Castle CertificateFactory from createCertFactory and checks that the last
 * certificate names itself as issuer. Every rejection is logged there and returned as an empty
 * list, so main only tests for emptiness. Exceptions that escape, such as the
 * IllegalStateException from createCertFactory, are caught in main.
 */
package com.vmware.sso.cfg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Given a X.509 certificate chain stored in PEM format, this utility 
 * verifies that the chain is mostly valid.</p>
 * <ul>
 * <li>Verifies that the file contains a non-empty sequence of certificates.</li>
 * <li>Verifies that the last certificate in the chain is self-signed
 * (a root CA).</li>
 * <li>If a non-zero status code is returned, some log record must have been
 * emitted that describes the reason for failure.</li>
 * </ul>
 * <p>Utility interface:</p><tt>java com.vmware.sso.cfg.LoadCertificateChain &lt;chain-file&gt;</tt>
 */
public final class LoadCertificateChain {
  private static final Logger executionLog = LoggerFactory.getLogger("execution");
  private static final Logger log = LoggerFactory.getLogger(LoadCertificateChain.class);
  
  public static void main(String[] args) {
    executionLog.info("BEGIN Load Certificate Chain");
    // Starts at 1 so a path that never sets a more specific code exits as a failure; 0 means a
    // valid chain, 3 a wrong argument count or rejected chain, and 1 an unexpected exception.
    int statusCode = 1;
    try {
      if (args.length != 1) {
        log.error(
            "Exactly one parameter is required (certificate chain) but {} are provided", 
            args.length);
        statusCode = 3;
      }
      else {
        final File fChain = new File(args[0]);
        // An empty list stands for every rejection reason, each already logged inside
        // extractCertificates, so no message is needed here.
        if (extractCertificates(fChain).isEmpty()) {
          statusCode = 3;
        }
        else {
          statusCode = 0;
        }
      }
    }
    catch (Exception e) {
      // Only the message goes to the error log; the stack trace is kept for debug level.
      log.error(e.getMessage());
      log.debug("", e);
      statusCode = 1;
    }
    finally {
      executionLog.info("END Load Certificate Chain");
      // Exiting inside finally means the END record is always logged before the process
      // terminates.
      System.exit(statusCode);
    }
  } // main


  /* ========================================================================
   * implementation
   */
  
  static List<X509Certificate> extractCertificates(final File fChain) {
    final CertificateFactory factory = createCertFactory();
    InputStream source = null;
    List<X509Certificate> chain = Collections.emptyList();
    try {
      source = new FileInputStream(fChain);
      chain = (List<X509Certificate>) factory.generateCertificates(source);
      
      log.debug("A total of {} certificates loaded from {}", chain.size(), fChain.getAbsolutePath());
      if (chain.isEmpty()) {
        log.error("The certificate chain file is empty or does not contain a sequence of X.509 certificates.");
      }
      else {
        // Only the final certificate is checked; with a single certificate, that one is both leaf
        // and root.
        final X509Certificate root = chain.get(chain.size() - 1);
        // Self-signed is judged only by the subject name equalling the issuer name; no signature
        // is verified.
        if (!root.getSubjectX500Principal().equals(root.getIssuerX500Principal())) {
          log.error(
              "The last certificate in the supplied certificate chain is not a self-signed authority certificate. " +
              "Append the authority certificate to the chain file.");
          chain = Collections.emptyList();
        }
        else {
          log.debug("The last certificate in the chain file is: {}", root.getSubjectX500Principal());
        }
      }
    }
    catch (final FileNotFoundException e) {
      log.error("Certificate chain file was not found: {}",
        fChain.getAbsolutePath());
      log.debug("{} : {}", e.getClass().getName(), e.getMessage());
      chain = Collections.emptyList();
    }
    catch (final CertificateException e) {
      log.error("Certificate chain file cannot be parsed: {}", e.getMessage());
      log.debug("", e);
      chain = Collections.emptyList();
    }
    finally {
      // Also runs when the FileInputStream constructor failed and source is still null.
      IOUtils.closeQuietly(source);
    }
    return chain;
  }
  

  private static CertificateFactory createCertFactory() {
    final BouncyCastleProvider provider = new BouncyCastleProvider(); 
    // addProvider leaves an already registered provider in place, so repeated calls add no
    // duplicate; registration lets getInstance find it by the name BC.
    Security.addProvider(provider);
    try {
      return CertificateFactory.getInstance("X.509", "BC");
    } 
    catch (final GeneralSecurityException e) {
      // the BC provider is not usable in this JRE
      log.debug("GSE during CertificateFactory.getInstance", e);
      throw new IllegalStateException(
          "Internal error: cannot create X.509 CertificateFactory. "
          + "Possibly incompatible JRE or library bug.");
    }
  } // createCertFactory
}
