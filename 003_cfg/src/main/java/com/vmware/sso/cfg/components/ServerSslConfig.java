package com.vmware.sso.cfg.components;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The SSL identity of a server: its private key and its certificate chain.
 */
public interface ServerSslConfig {

    /**
     * @return the chain, leaf first, self-signed root last
     */
    List<X509Certificate> getChain();

    PrivateKey getKey();
}
