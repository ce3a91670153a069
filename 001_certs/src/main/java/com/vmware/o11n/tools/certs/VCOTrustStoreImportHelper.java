/*
 * Reads certificate chains from files in binary or PEM form and adds the ones not already present
 * to the JKS truststore under generated aliases. getCertificates also serves the key-change
 * helper, and storeKeyStore is how both classes write a changed store back. The one-argument
 * import locates the store through the file-system helper. The import reports three outcomes
 * through a nullable Boolean.
 */
package com.vmware.o11n.tools.certs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

import org.bouncycastle.openssl.PEMReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCOTrustStoreImportHelper {
    private Logger log = LoggerFactory.getLogger(VCOTrustStoreImportHelper.class);

    /**
     * First tries X.509 factory parsing of the whole file, which accepts DER or PKCS#7. On any
     * exception it rereads the file as PEM and accepts only certificate objects, throwing
     * IOException on a key or any other object. An empty PEM file yields an empty array, and the
     * finally block closes whichever readers were opened.
     */
    Certificate[] getCertificates(File input) throws IOException {
        FileInputStream certificateStream = null;
        FileReader certificateReader = null;
        try {
            // first try just DER or PKCS7
            certificateStream = new FileInputStream(input);
            CertificateFactory fac = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> res = fac.generateCertificates(certificateStream);
            return res.toArray(new Certificate[res.size()]);
        } catch (Exception e) {
            // try the PEM format
            ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
            certificateReader = new FileReader(input);
            PEMReader pemReader = new PEMReader(certificateReader);
            try {
                Object object = null;
                while ((object = pemReader.readObject()) != null) {
                    if (object instanceof X509Certificate) {
                        certs.add((X509Certificate)object);
                    } else {
                        throw new IOException("Read " + object.getClass().getName() + " instead of X509Certificate");
                    }
                }
            } finally {
                pemReader.close();
            }

            return certs.toArray(new Certificate[certs.size()]);
        } finally {
            if (certificateStream != null) {
                certificateStream.close();
            }
            if (certificateReader != null) {
                certificateReader.close();
            }
        }
    } 

    /**
     * Return values: null - no certificates imported, because they already exist
     * @param publicChainDer
     * @param keyStoreFile
     * @return true if something was imported, null if everything already existed, false on error
     */
    public Boolean importCertificates(File publicChainDer, File keyStoreFile) {
        try {
            Certificate[] certificates = getCertificates(publicChainDer);

            KeyStore keyStore = KeyStore.getInstance("jks");
            try (FileInputStream jssecacertsInputStream = new FileInputStream(keyStoreFile)) {
                keyStore.load(jssecacertsInputStream, VCO51TruststoreConstants.TRUSTSTORE_PASSPHRASE.toCharArray());
            }

            boolean atLeastSomethingImported = false;
            String rootAlias = VCO51TruststoreConstants.TRUSTSTORE_ENUMERATION_PREFIX;
            String currentAlias = rootAlias;
            int dunesIndex = 1;
            for (Certificate certificate: certificates) {
                // Skips aliases already taken. Example: with the bare prefix and prefix_1 in use,
                // the first new certificate goes to prefix_2. currentAlias is not advanced after
                // an import, but the next pass of this loop sees the new entry and moves on.
                while (keyStore.getCertificate(currentAlias) != null) {
                    currentAlias = rootAlias + "_" + dunesIndex;
                    dunesIndex++;
                }
                // A certificate already stored under any alias is skipped. This also stops a
                // duplicate within the same file from being added twice.
                String existingAlias = keyStore.getCertificateAlias(certificate);
                if (existingAlias == null) {
                    keyStore.setCertificateEntry(currentAlias, certificate);
                    atLeastSomethingImported = true;
                }
            }
            // The store is written only when something was added, so a run with nothing new leaves
            // the file untouched.
            if (atLeastSomethingImported) {
                storeKeyStore(keyStore, keyStoreFile, VCO51TruststoreConstants.TRUSTSTORE_PASSPHRASE);
                return true;
            } else {
                log.warn("The certificates to import already exist.");
                return null;
            }
        } catch (Exception e) {
            log.error("Cannot import certificate. ", e);
            return false;
        }
    }
    
    /**
     * Writes the key store beside the old file and moves it over that file.
     */
    void storeKeyStore(KeyStore keyStore, File keyStoreFile, String passphrase) throws GeneralSecurityException, IOException {
        File tmpFile = new File(keyStoreFile.getAbsolutePath() + ".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
            keyStore.store(fos, passphrase.toCharArray());
        }
        // Reached only after the temp file is fully written and closed, so a failed write leaves
        // the original store in place.
        Files.move(tmpFile.toPath(), keyStoreFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Returns FALSE when the store cannot be located, the same result the two-argument form gives
     * on error.
     */
    public Boolean importCertificates(File publicChainDer) {
        VCOServerFileSystemHelper helper = new VCOServerFileSystemHelper();
        File keyStoreFileName = helper.getJSSECacertsFile();
        
        if (keyStoreFileName == null) {
            log.error("Cannot find the certificate file. ");
            return Boolean.FALSE;
        }
        
        return importCertificates(publicChainDer, keyStoreFileName);
    }

}
