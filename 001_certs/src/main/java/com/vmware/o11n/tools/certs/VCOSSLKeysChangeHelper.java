/*
 * Replaces the server's SSL key pair entry in the JKS key store with a new private key and a
 * certificate chain read from files. The truststore import helper parses the public chain. The
 * private key is tried first as raw PKCS#8 DER and then as PEM. The changed store is saved through
 * the import helper's temp-file-and-move routine. The two-argument overload finds the key store
 * through the file-system helper, then delegates.
 */
package com.vmware.o11n.tools.certs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.openssl.PEMReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCOSSLKeysChangeHelper {
    private static final Logger log = LoggerFactory.getLogger(VCOSSLKeysChangeHelper.class);

    /**
     * Logs and returns false on any failure. The key store file is written only after the chain
     * and key have both parsed and the store has loaded, so an earlier failure leaves the file as
     * it was.
     */
    public boolean changeSSLKeyPair(File publicDer, File privateDer, File keyStoreFileName) {
        try {
            // read the public certificate chain
            VCOTrustStoreImportHelper importHelper = new VCOTrustStoreImportHelper();
            Certificate[] certificates = importHelper.getCertificates(publicDer);
            
            // load private key
            byte[] keyAsBytes = new byte[(int)privateDer.length()];
            try (FileInputStream keyInputStream = new FileInputStream(privateDer)) {
                keyInputStream.read(keyAsBytes);
            }
            KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
            PrivateKey privateKey = null;
            try {
                // PEM text fails this DER parse and drops to the fallback below. The caught
                // exception is kept so it can be logged if the fallback also finds no key.
                privateKey = rsaKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyAsBytes));
            } catch (Exception e) {
                // check if it is a pem format
                try (FileReader pkr = new FileReader(privateDer); PEMReader reader = new PEMReader(pkr)) {
                    Object object = null;
                    // Takes the private half of each key pair in the file, so with several pairs
                    // the last one wins. Other PEM objects are skipped.
                    while ((object = reader.readObject()) != null) {
                        if (object instanceof KeyPair) {
                            KeyPair keyPair = (KeyPair)object;
                            privateKey = keyPair.getPrivate();
                        } 
                    }
                }
                if (privateKey == null) {
                    log.error("Invalid format ", e);
                    return false;
                }
            }
            
            
            // change the private key and public cert
            KeyStore keyStore = KeyStore.getInstance("jks");
            try (FileInputStream jssecacertsInputStream = new FileInputStream(keyStoreFileName)) {
                keyStore.load(jssecacertsInputStream, VCO51TruststoreConstants.KEYSTORE_PASSPHRASE.toCharArray());
            }
            // delete the key entry
            keyStore.deleteEntry(VCO51TruststoreConstants.KEYSTORE_SSL_KEYPAIR);
            // add the key entry with same name
            keyStore.setKeyEntry(VCO51TruststoreConstants.KEYSTORE_SSL_KEYPAIR, privateKey, VCO51TruststoreConstants.KEYSTORE_PASSPHRASE.toCharArray(), certificates);
            // store to keystore
            importHelper.storeKeyStore(keyStore, keyStoreFileName, VCO51TruststoreConstants.KEYSTORE_PASSPHRASE);
            return true;
        } catch (Exception e) {
            log.error("Cannot change SSL key pair. ", e);
            return false;
        }
       
    }
    
    /**
     * Returns true only when every certificate in the file is already in the truststore. If some
     * are missing, the call adds them and returns false. A read or lookup failure also gives
     * false.
     */
    public boolean checkSSLKeyPairExists(File publicDer) {
        VCOTrustStoreImportHelper importHelper = new VCOTrustStoreImportHelper();
        return importHelper.importCertificates(publicDer) == null;
    }
    
    /**
     * Returns false, and touches nothing, when the installer registry does not lead to an existing
     * key store.
     */
    public boolean changeSSLKeyPair(File publicDer, File privateDer) {
        VCOServerFileSystemHelper helper = new VCOServerFileSystemHelper();
        File keyStoreFileName = helper.getJSSECacertsFile();
        
        if (keyStoreFileName == null) {
            log.error("Cannot find the certificate file.");
            return false;
        }
        return changeSSLKeyPair(publicDer, privateDer, keyStoreFileName);
    }
}
