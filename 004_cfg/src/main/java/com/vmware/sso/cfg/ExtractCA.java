package com.vmware.sso.cfg;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.openssl.PEMWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** <p>Given a X.509 certificate chain stored in PEM format, this utility 
 * extracts the last certificate in the chain and stores that on the specified
 * destination.</p>
 * <p>Utility interface:</p><tt>java com.vmware.sso.cfg.ExtractCA &lt;chain-file&gt; &lt;dest-file&gt;</tt> 
 * <ul>
 * <li><tt>chain-file</tt> is path to file containing a sequence of certificates
 * stored in PEM format. The sequence must be non-empty and the last certificate
 * must be self-signed.</li>
 * <li><tt>dest-file</tt> is path to the file to which the certificate extracted
 * from the chain is to be written.</li>
 * </ul>
 * <p>(This utility reuses the major functionality of class
 * {@link LoadCertificateChain}).</p>
 */
public final class ExtractCA {
  private static final Logger executionLog = LoggerFactory.getLogger("execution");
  private static final Logger log = LoggerFactory.getLogger(ExtractCA.class);
  
  public static void main(String[] args) {
    executionLog.info("BEGIN Extract CA");
    int statusCode = 1;
    try {
      if (args.length != 2) {
        log.error(
            "Exactly two parameters are required (certificate chain and destination) but {} are provided", 
            args.length);
        statusCode = 3;
      }
      else {
        final File fChain = new File(args[0]);
        final File fDest = new File(args[1]);
        statusCode = extractCaCert(fChain, fDest);
      }
    }
    catch (Exception e) {
      // internal error or bug, not specific command failure 
      log.error(e.getMessage());
      log.debug("", e);
      statusCode = 1;
    }
    finally {
      executionLog.info("END Extract CA");
      System.exit(statusCode);
    }
  }
  
  
  private static int extractCaCert(final File fChain, final File fDest) {
    final List<X509Certificate> chain = LoadCertificateChain.extractCertificates(fChain);
    if (chain.isEmpty()) {
      // the reason has already been logged
      return 3;
    }
    final X509Certificate root = chain.get(chain.size() - 1);
    return persistToFile(root, fDest);
  }
  
  
  private static int persistToFile(final X509Certificate cert, final File fDest) {
    PEMWriter dest = null;
    try {
      dest = new PEMWriter(new FileWriter(fDest));
      dest.writeObject(cert);
      dest.flush();
      return 0;
    }
    catch (IOException e) {
      log.error("I/O error writing to destination file {}: {}", fDest.getAbsolutePath(), e.getMessage());
      log.debug("", e);
      return 1;
    }
    finally {
      IOUtils.closeQuietly(dest);
    }
  }
}
