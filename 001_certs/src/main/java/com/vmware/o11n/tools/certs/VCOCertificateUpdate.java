/*
 * Command-line tool that changes the server truststore found by VCOServerFileSystemHelper. With
 * one argument it either restores the store from a backup folder, when the argument equals the
 * rollback parameter, or imports that certificate file. With two arguments it backs up the store,
 * then replaces the SSL key pair using the certificate and private key files. The backup folder
 * comes from an environment variable and falls back to the store's own directory. Backup and
 * restore use this same folder. Each path ends the JVM with an exit code: 0 on success, and 1, 2,
 * 3, 200 or 201 on the different failures.
 */
package com.vmware.o11n.tools.certs;

import java.io.File;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VCOCertificateUpdate {
    private static final Logger log = LoggerFactory.getLogger(VCOCertificateUpdate.class);

    public static void main(String... args) {
        // The provider is registered before any helper is created, so it is in place for all later
        // work.
        Security.addProvider(new BouncyCastleProvider());

        // Only one or two arguments are accepted, and exit code 3 is shared with the missing-file
        // checks below.
        if (args.length == 0 || args.length > 2) {
            log.error("Wrong number of command line parameters");
            System.exit(3);
        }

        VCOServerFileSystemHelper fshelper = new VCOServerFileSystemHelper();
        File keyStoreFileName = fshelper.getJSSECacertsFile();
        if (keyStoreFileName == null || !keyStoreFileName.exists()) {
            log.error("Unable to find vCO installation");
            System.exit(2);
        }

        // Process the Backup/Restore parameters
        String backupFolder = System.getenv(VCO51TruststoreConstants.BACKUP_FOLDER);
        if (backupFolder == null || backupFolder.length() == 0) {
            log.warn("The following environment variable is not set: " + VCO51TruststoreConstants.BACKUP_FOLDER);
            // With no variable set, backups are written next to the keystore file itself.
            backupFolder = keyStoreFileName.getParent();
        }
        // The rollback check comes before args[0] is used as a path, so the rollback keyword is
        // never looked up as a file, and any second argument is ignored.
        if (VCO51TruststoreConstants.ROLLBACK_PARAMETER.equals(args[0])) {
            boolean rollback = fshelper.restore(keyStoreFileName, new File(backupFolder));
            if (rollback) {
                log.info("Rolling back previous changes");
                System.exit(0); // ok
                log.info("Done.");
            } else {
                log.error("Cannot restore the certificate from folder: " + backupFolder);
                System.exit(201);
            }
        }

        // Process the Import certificate request
        File certificate = new File(args[0]);
        if (!certificate.exists()) {
            log.error("Public certificate file does not exist");
            System.exit(3);
        }
        VCOTrustStoreImportHelper helper = new VCOTrustStoreImportHelper();
        if (args.length == 1) {
            log.info("Importing the certificate");
            Boolean ok = helper.importCertificates(certificate, keyStoreFileName);
            // A null result counts as success here, and only an explicit false exits with 1.
            if (Boolean.FALSE.equals(ok)) {
                log.error("Unable to import the certificate");
                System.exit(1);
            }
            System.exit(0); // ok
            log.info("Done.");
        }

        // Process the Change SSL keypair request
        VCOSSLKeysChangeHelper sslhelper = new VCOSSLKeysChangeHelper();
        // first attempt to import the dunes certificate (problems are ignored)
        sslhelper.checkSSLKeyPairExists(certificate);
        // do the backup
        boolean back = fshelper.backup(keyStoreFileName, new File(backupFolder));
        // The backup is taken before the key pair changes, so a later run with the rollback
        // parameter can restore this copy.
        if (!back) {
            log.error("Cannot backup the certificate to folder: " + backupFolder);
            System.exit(200);
        }
        // do the change of the certificate
        File privateKey = new File(args[1]);
        if (!privateKey.exists()) {
            log.error("Private key file does not exist");
            System.exit(3);
        }
        log.info("Changing SSL certificate");
        boolean ok = sslhelper.changeSSLKeyPair(certificate, privateKey, keyStoreFileName);
        if (!ok) {
            log.error("Unable to change the SSL keys");
            System.exit(1);
        }
        System.exit(0); // ok
        log.info("Done.");
    }

}
