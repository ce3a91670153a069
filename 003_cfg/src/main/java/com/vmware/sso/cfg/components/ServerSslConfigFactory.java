/*
 * Contract for obtaining a ServerSslConfig: load it from a key file and a chain file, write it
 * back to such files, or generate one from an organization or an existing private key, plus a
 * common name.
 */
package com.vmware.sso.cfg.components;

import java.io.File;
import java.security.PrivateKey;

public interface ServerSslConfigFactory {

    ServerSslConfig load(File keyFile, File chainFile);

    void persist(ServerSslConfig sslConfig, File keyFile,
            File chainFile);

    ServerSslConfig generate(String organization, String commonName);

    ServerSslConfig generate(PrivateKey key, String commonName);

}
