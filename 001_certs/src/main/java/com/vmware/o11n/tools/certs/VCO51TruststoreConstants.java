/*
 * Shared names, prefixes and passphrases that the key-change and import helpers use to find and
 * open the server's key store and truststore through installer registry entries.
 */
package com.vmware.o11n.tools.certs;

public class VCO51TruststoreConstants {
    //vCO 5.1 keystore
    public static final String INSTALL_ANYWHERE_COMPONENT_VERSION = "5.";
    public static final String KEYSTORE_REGISTRY_KEY = "9f0b620c-1ee4-11b2-9710-b2a4ea0a4eb7";
    public static final String VERSION_TXT_REGISTRY_KEY = "cc7a3bbd-1ee4-11b2-a417-fc7fd2c3b996";
    public static final String KEYSTORE_PASSPHRASE = "dunesdunes";
    public static final String KEYSTORE_SSL_KEYPAIR = "dunes";
    
    public static final String TRUSTSTORE_REGISTRY_KEY = "9f0b620c-1ee4-11b2-9710-b2a4ea0a4eb7";
    public static final String TRUSTSTORE_PASSPHRASE = "dunesdunes";
    public static final String TRUSTSTORE_ENUMERATION_PREFIX = "ssl:_imported_";
    public static final String ROLLBACK_PARAMETER = "-rollback";
    public static final String BACKUP_FOLDER = "ROLLBACK_BACKUP_FOLDER";
}
