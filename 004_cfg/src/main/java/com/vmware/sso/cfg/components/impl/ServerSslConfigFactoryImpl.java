/*
 * Builds the server's SSL identity, a private key plus an unmodifiable certificate chain, in one
 * of three ways: from files, from a new RSA key pair, or from an existing RSA key. It can also
 * write that identity back as PEM. load reads the key, trying DER PKCS#8 first and then PEM, and
 * reads the chain from PEM certificates only. It then requires the chain to run leaf first, with
 * each certificate issued and signed by the next, to end in a self-signed root and to match the
 * key. Each failure raises IllegalSslConfigException with its own ServerSslConfigCodes value.
 * Generated certificates are self-signed, so a generated chain of one is its own root.
 */
package com.vmware.sso.cfg.components.impl;

import com.vmware.sso.cfg.components.IllegalSslConfigException;
import com.vmware.sso.cfg.components.ServerSslConfig;
import com.vmware.sso.cfg.components.ServerSslConfigCodes;
import com.vmware.sso.cfg.components.ServerSslConfigFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** <p>Loads, generates and persists the SSL identity of the SSO server:
 * RSA keys and X.509 chains in PEM (keys also as DER PKCS#8), with
 * BouncyCastle.</p>
 */
public final class ServerSslConfigFactoryImpl implements ServerSslConfigFactory {
  /**
   * Ten years of 365 days: 10 × 365 × 86,400,000 = 315,360,000,000 ms. This is computed in long
   * because it exceeds the int range.
   */
  private static final long VALIDITY_MS = 10L * 365 * 24 * 3600 * 1000;

  static {
    // Registers BouncyCastle once per class load; selfSigned asks for the provider by its name BC.
    Security.addProvider(new BouncyCastleProvider());
  }

  @Override
  public ServerSslConfig load(final File keyFile, final File chainFile) {
    final PrivateKey key = loadKey(keyFile);
    final List<X509Certificate> chain = loadChain(chainFile);
    // Neighbours are compared leaf first: for [leaf, intermediate, root] the loop checks leaf
    // against intermediate, then intermediate against root. The message counts certificates from
    // 1, so a break between the first two reports certificate 1.
    for (int i = 0; i + 1 < chain.size(); i++) {
      if (!chain.get(i).getIssuerX500Principal().equals(chain.get(i + 1).getSubjectX500Principal())
          || !signedBy(chain.get(i), chain.get(i + 1).getPublicKey())) {
        throw new IllegalSslConfigException(String.format(
            "Certificate %d of the chain is not issued by the next one: %s", i + 1,
            chain.get(i).getSubjectX500Principal()), ServerSslConfigCodes.ChainNotAChain);
      }
    }
    // In a chain of one, the leaf itself must be self-signed.
    final X509Certificate root = chain.get(chain.size() - 1);
    if (!root.getIssuerX500Principal().equals(root.getSubjectX500Principal()) || !signedBy(root, root.getPublicKey())) {
      throw new IllegalSslConfigException(String.format(
          "The last certificate of the chain is not a self-signed root: %s", root.getSubjectX500Principal()),
          ServerSslConfigCodes.ChainNotTrusted);
    }
    // This check comes last, so a broken or untrusted chain is reported before a key mismatch.
    if (!matches(key, chain.get(0).getPublicKey())) {
      throw new IllegalSslConfigException("The private key does not belong to the first certificate of the chain.",
          ServerSslConfigCodes.KeyLeafMismatch);
    }
    return config(key, chain);
  }

  @Override
  public void persist(final ServerSslConfig sslConfig, final File keyFile, final File chainFile) {
    try {
      // The key is written as a single PEM block, and the chain keeps its order, leaf first.
      write(keyFile, Collections.singletonList(sslConfig.getKey()));
      write(chainFile, sslConfig.getChain());
    }
    catch (final IOException e) {
      throw new IllegalStateException("Cannot write the SSL configuration: " + e.getMessage(), e);
    }
  }

  @Override
  public ServerSslConfig generate(final String organization, final String commonName) {
    try {
      final KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
      // Uses a 2048-bit modulus. The subject carries both common name and organization, for
      // example CN=host, O=org.
      gen.initialize(2048, new SecureRandom());
      final KeyPair pair = gen.generateKeyPair();
      return config(pair.getPrivate(), selfSigned(pair, "CN=" + commonName + ", O=" + organization));
    }
    catch (final GeneralSecurityException e) {
      throw new IllegalStateException("Cannot generate an SSL key pair: " + e.getMessage(), e);
    }
  }

  @Override
  public ServerSslConfig generate(final PrivateKey key, final String commonName) {
    try {
      // The key must carry its CRT parameters, because the public key for the certificate is
      // rebuilt from its modulus and public exponent.
      final RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
      final PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
          new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
      // This subject has only a common name, with no organization part.
      return config(key, selfSigned(new KeyPair(pub, key), "CN=" + commonName));
    }
    catch (final GeneralSecurityException e) {
      throw new IllegalStateException("Cannot generate a certificate: " + e.getMessage(), e);
    }
  }

  /* ------------------------------------------------------------------------
   * Implementation
   */
  private static PrivateKey loadKey(final File keyFile) {
    final byte[] bytes = read(keyFile, ServerSslConfigCodes.LoadKeyFileError, ServerSslConfigCodes.EmptyKeyFile);
    try {
      // Binary PKCS#8 is tried first; any failure to parse it falls through to reading PEM.
      return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }
    catch (final GeneralSecurityException e) {
      // not DER PKCS#8: PEM
    }
    // A PEM object may be a whole KeyPair or a bare PrivateKey. The first of either is returned,
    // and other objects before it are skipped.
    for (final Object o : readPem(bytes, keyFile, ServerSslConfigCodes.KeyFileContainsNonKey)) {
      if (o instanceof KeyPair) {
        return ((KeyPair) o).getPrivate();
      }
      if (o instanceof PrivateKey) {
        return (PrivateKey) o;
      }
    }
    throw new IllegalSslConfigException("The key file holds no private key: " + keyFile,
        ServerSslConfigCodes.KeyFileContainsNonKey);
  }

  private static List<X509Certificate> loadChain(final File chainFile) {
    final byte[] bytes = read(chainFile, ServerSslConfigCodes.LoadChainFileError, ServerSslConfigCodes.EmptyChain);
    final List<X509Certificate> chain = new ArrayList<>();
    for (final Object o : readPem(bytes, chainFile, ServerSslConfigCodes.ChainContainsNonCert)) {
      // Any object that is not a certificate, even a key, rejects the whole file rather than being
      // skipped.
      if (!(o instanceof X509Certificate)) {
        throw new IllegalSslConfigException("The chain file holds something other than certificates: " + chainFile,
            ServerSslConfigCodes.ChainContainsNonCert);
      }
      chain.add((X509Certificate) o);
    }
    // Reached when parsing yields no object at all, even though the file is not blank.
    if (chain.isEmpty()) {
      throw new IllegalSslConfigException("The chain file holds no certificate: " + chainFile,
          ServerSslConfigCodes.EmptyChain);
    }
    return chain;
  }

  private static byte[] read(final File file, final ServerSslConfigCodes loadError, final ServerSslConfigCodes empty) {
    final byte[] bytes;
    try {
      bytes = Files.readAllBytes(file.toPath());
    }
    catch (final IOException e) {
      throw new IllegalSslConfigException("Cannot read " + file + ": " + e.getMessage(), loadError, e);
    }
    // ISO-8859-1 maps every byte to one character, so the check sees the whole file. A file
    // holding only whitespace counts as empty.
    if (new String(bytes, StandardCharsets.ISO_8859_1).trim().isEmpty()) {
      throw new IllegalSslConfigException("The file is empty: " + file, empty);
    }
    return bytes;
  }

  private static List<Object> readPem(final byte[] bytes, final File file, final ServerSslConfigCodes unreadable) {
    final List<Object> objects = new ArrayList<>();
    try (PEMReader reader = new PEMReader(new StringReader(new String(bytes, StandardCharsets.ISO_8859_1)))) {
      for (Object o = reader.readObject(); o != null; o = reader.readObject()) {
        objects.add(o);
      }
    }
    catch (final IOException | RuntimeException e) {
      throw new IllegalSslConfigException("Cannot parse " + file + ": " + e.getMessage(), unreadable, e);
    }
    return objects;
  }

  private static boolean signedBy(final X509Certificate cert, final PublicKey issuerKey) {
    try {
      // Any verification failure, whether from a wrong key or an unsupported algorithm, counts as
      // not signed.
      cert.verify(issuerKey);
      return true;
    }
    catch (final GeneralSecurityException e) {
      return false;
    }
  }

  private static boolean matches(final PrivateKey key, final PublicKey pub) {
    try {
      // Compares key and certificate by a round trip: a signature made with the private key
      // verifies only under the matching public key.
      final byte[] probe = "key-leaf-match".getBytes(StandardCharsets.US_ASCII);
      final Signature sign = Signature.getInstance("SHA256withRSA");
      sign.initSign(key);
      sign.update(probe);
      final byte[] signature = sign.sign();
      final Signature verify = Signature.getInstance("SHA256withRSA");
      verify.initVerify(pub);
      verify.update(probe);
      return verify.verify(signature);
    }
    catch (final GeneralSecurityException e) {
      return false;
    }
  }

  @SuppressWarnings("deprecation")
  private static List<X509Certificate> selfSigned(final KeyPair pair, final String dn) throws GeneralSecurityException {
    final X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    final long now = System.currentTimeMillis();
    // The serial is the current time in milliseconds, so two certificates made in the same
    // millisecond share it.
    gen.setSerialNumber(BigInteger.valueOf(now));
    gen.setSubjectDN(new X500Principal(dn));
    // Issuer equals subject, which is what load checks for in a self-signed root.
    gen.setIssuerDN(new X500Principal(dn));
    // Valid from one day before now; 24 × 3600 × 1000 = 86,400,000 stays within the int range.
    gen.setNotBefore(new Date(now - 24 * 3600 * 1000));
    gen.setNotAfter(new Date(now + VALIDITY_MS));
    gen.setPublicKey(pair.getPublic());
    gen.setSignatureAlgorithm("SHA256withRSA");
    return Collections.singletonList(gen.generate(pair.getPrivate(), "BC"));
  }

  private static void write(final File file, final List<?> objects) throws IOException {
    // FileWriter uses the platform charset; PEM output is ASCII text.
    try (PEMWriter writer = new PEMWriter(new FileWriter(file))) {
      for (final Object o : objects) {
        writer.writeObject(o);
      }
    }
  }

  private static ServerSslConfig config(final PrivateKey key, final List<X509Certificate> chain) {
    // The chain is copied into an unmodifiable list, so later changes to the caller's list do not
    // reach the config. The key is shared as given.
    final List<X509Certificate> fixed = Collections.unmodifiableList(new ArrayList<>(chain));
    return new ServerSslConfig() {
      @Override
      public List<X509Certificate> getChain() {
        return fixed;
      }

      @Override
      public PrivateKey getKey() {
        return key;
      }
    };
  }
}
