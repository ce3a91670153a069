/*
 * Tests the certificate tools against a JKS store written to a temporary directory that is new for
 * each test. setUp registers the BouncyCastle provider and makes one shared RSA pair with a
 * self-signed certificate for CN=vco.test. Each test builds a fresh store with keyStore(), writes
 * PEM or DER input files, calls the helper under test and reopens the store with load() to check
 * what was written. The tests cover truststore import with alias numbering, replacement of the SSL
 * key pair, backup and restore of the store, and finding installation roots in a registry
 * document.
 */
package com.vmware.o11n.tools.certs;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VCOCertificateUpdateTest {
    /**
     * Used as the store password, as the password of the "dunes" key entry, and again when
     * reloading the store to read the key back.
     */
    private static final char[] PASS = VCO51TruststoreConstants.KEYSTORE_PASSPHRASE.toCharArray();
    private static KeyPair pair;
    private static X509Certificate cert;

    /**
     * JUnit injects a new empty directory for each test, so the stores and PEM files of one test
     * never meet another's.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void setUp() throws Exception {
        // The provider must be registered before selfSigned runs, since generate asks for it by
        // the name "BC".
        Security.addProvider(new BouncyCastleProvider());
        pair = newPair();
        cert = selfSigned("CN=vco.test", pair);
    }

    static KeyPair newPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps generation fast; key strength plays no part in these checks.
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    @SuppressWarnings("deprecation")
    static X509Certificate selfSigned(String dn, KeyPair kp) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        gen.setSubjectDN(new X500Principal(dn));
        gen.setIssuerDN(new X500Principal(dn));
        // Valid from one minute ago (60000 ms) to one day ahead (86400000 ms), so a small clock
        // difference does not make the certificate not yet valid.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(kp.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        // Subject and issuer are the same DN and the signature uses the pair's own private key,
        // which makes the certificate self-signed.
        return gen.generate(kp.getPrivate(), "BC");
    }

    /**
     * Writes each object as its own PEM block, in the given order, to dir/name. A KeyPair becomes
     * a key block, which lets a test hand a key where a certificate is expected. Reusing a name
     * overwrites the file.
     */
    File pem(String name, Object... objects) throws Exception {
        File f = dir.resolve(name).toFile();
        try (PEMWriter w = new PEMWriter(new FileWriter(f))) {
            for (Object o : objects) {
                w.writeObject(o);
            }
        }
        return f;
    }

    /**
     * Builds a fresh store at dir/jssecacerts with a single key entry "dunes". Its key and its
     * CN=old certificate are unrelated to the shared pair, so a replaced key or certificate can be
     * told apart. Each call overwrites the same file.
     */
    File keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("jks");
        // load(null, null) initialises an empty store; KeyStore rejects setKeyEntry on a store
        // that was never loaded.
        ks.load(null, null);
        KeyPair old = newPair();
        ks.setKeyEntry("dunes", old.getPrivate(), PASS, new X509Certificate[] { selfSigned("CN=old", old) });
        File f = dir.resolve("jssecacerts").toFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, PASS);
        }
        return f;
    }

    /**
     * Reads the file back from disk, so the assertions see what the helper stored.
     */
    static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("jks");
        ks.load(Files.newInputStream(f.toPath()), PASS);
        return ks;
    }

    @Test
    void importsIntoTheTrustStoreOnceUnderTheNextFreeAlias() throws Exception {
        File ks = keyStore();
        VCOTrustStoreImportHelper helper = new VCOTrustStoreImportHelper();
        // Expected results: TRUE when a certificate is added, null when the same certificate is
        // already in the store (the repeated a.pem), and FALSE for content that is not a
        // certificate.
        assertEquals(Boolean.TRUE, helper.importCertificates(pem("a.pem", cert), ks));
        assertNull(helper.importCertificates(pem("a.pem", cert), ks), "already present");
        X509Certificate other = selfSigned("CN=other", newPair());
        assertEquals(Boolean.TRUE, helper.importCertificates(pem("b.pem", other), ks));
        KeyStore store = load(ks);
        // The first import takes ssl:_imported_ and the next one takes the suffix _1. The repeated
        // import used up no alias.
        assertEquals(cert, store.getCertificate("ssl:_imported_"));
        assertEquals(other, store.getCertificate("ssl:_imported__1"));
    }

    @Test
    void refusesPemContentThatIsNotACertificate() throws Exception {
        File ks = keyStore();
        assertEquals(Boolean.FALSE, new VCOTrustStoreImportHelper().importCertificates(pem("key.pem", pair), ks));
        // A size of 1 means only the original "dunes" entry is left, so the refused import changed
        // nothing.
        assertEquals(1, load(ks).size());
    }

    @Test
    void replacesTheSslKeyPairFromPemOrDerKey() throws Exception {
        File ks = keyStore();
        File chain = pem("chain.pem", cert);
        VCOSSLKeysChangeHelper helper = new VCOSSLKeysChangeHelper();
        assertTrue(helper.changeSSLKeyPair(chain, pem("key.pem", pair), ks));
        // The key and the certificate under "dunes" must both now come from the shared pair, in
        // place of the CN=old entry.
        Key key = load(ks).getKey("dunes", PASS);
        assertArrayEquals(pair.getPrivate().getEncoded(), key.getEncoded());
        assertEquals(cert, load(ks).getCertificate("dunes"));

        File der = dir.resolve("key.der").toFile();
        // getEncoded on an RSA private key gives PKCS#8 DER, so this file holds the same key in
        // binary form instead of PEM.
        Files.write(der.toPath(), pair.getPrivate().getEncoded());
        assertTrue(helper.changeSSLKeyPair(chain, der, ks));
        // Passing the certificate chain as the key file must return false rather than throw.
        assertFalse(helper.changeSSLKeyPair(chain, chain, ks), "a certificate is no key");
    }

    @Test
    void rollsBackFromTheBackup() throws Exception {
        File ks = keyStore();
        byte[] before = Files.readAllBytes(ks.toPath());
        File backupDir = dir.resolve("backup").toFile();
        VCOServerFileSystemHelper fs = new VCOServerFileSystemHelper();
        // backupDir does not exist beforehand, so backup must create it before writing
        // vCO.jssecacerts.backup into it.
        assertTrue(fs.backup(ks, backupDir));
        assertTrue(new File(backupDir, "vCO.jssecacerts.backup").isFile());
        assertTrue(new VCOSSLKeysChangeHelper().changeSSLKeyPair(pem("c.pem", cert), pem("k.pem", pair), ks));
        assertTrue(fs.restore(ks, backupDir));
        // Byte-for-byte equality shows that restore put back the original file after the key pair
        // was changed.
        assertArrayEquals(before, Files.readAllBytes(ks.toPath()));
    }

    @Test
    void findsOnlyVco5ComponentsInTheInstallAnywhereRegistry() {
        // Three components: the matching key at version 4.2.0, another key at 5.1.0, and the
        // matching key at 5.1.0. Only the last one is expected back, so both the key and a version
        // 5 are required.
        String registry = "<registry><components>"
                + "<component ref_id='" + VCO51TruststoreConstants.VERSION_TXT_REGISTRY_KEY + "' version='4.2.0' location='/old/version.txt'/>"
                + "<component ref_id='other' version='5.1.0' location='/other/version.txt'/>"
                + "<component ref_id='" + VCO51TruststoreConstants.VERSION_TXT_REGISTRY_KEY + "' version='5.1.0' location='/vco/version.txt'/>"
                + "</components></registry>";
        // The result is copied into an ArrayList because List.equals only matches another List;
        // with one element, order cannot affect the comparison.
        assertEquals(java.util.List.of("/vco/version.txt"), new java.util.ArrayList<>(new VCOServerFileSystemHelper()
                .getVCORoots(new StringReader(registry), VCO51TruststoreConstants.VERSION_TXT_REGISTRY_KEY)));
    }
}
