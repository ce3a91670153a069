/*
 * Finds server files on a Windows host by reading the installer's XML registry under the Program
 * Files folder, and backs up, restores and copies the key store file. A lookup runs a SAX pass
 * over the registry that gathers the location of each matching component, then returns the first
 * location that is an existing regular file. Backup and restore share a fixed file name inside the
 * given folder.
 */
package com.vmware.o11n.tools.certs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VCOServerFileSystemHelper {
    private static final Logger log = LoggerFactory.getLogger(VCOServerFileSystemHelper.class);

    /**
     * Returns null on other operating systems and when the registry folder or file is missing.
     * Lowercasing the OS name makes the check case-insensitive.
     */
    public File getLocalFile(String id) {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("nt") || os.contains("windows")) {
            // support only Windows 
            String programFilesLocation = System.getenv("ProgramFiles");
            File installAnywhereRegistryDir = new File(programFilesLocation, "Zero G Registry");
            if (!installAnywhereRegistryDir.exists() || !installAnywhereRegistryDir.isDirectory()) {
                return null;
            }
            File installAnywhereRegistry = new File(installAnywhereRegistryDir, ".com.zerog.registry.xml");
            if (!installAnywhereRegistry.exists() || !installAnywhereRegistry.isFile()) {
                return null;
            }
            
            return getLocalFile(id, installAnywhereRegistry);
        }
        return null;
    }

    /**
     * Candidates are tried in document order, skipping missing paths and directories. Null means
     * that none fit or that the registry could not be opened.
     */
    File getLocalFile(String id, File installAnywhereRegistry) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(installAnywhereRegistry), "UTF8"));
            Collection<String> candidates = getVCORoots(reader, id);
            for (String path : candidates) {
                File file = new File(path);
                
                if (file.exists()
                        && file.isFile()) {
                    return file;
                }
            }
            return null;
        } catch (IOException e) {
            log.error("Cannot access InstallAnywhere registry", e);
            return null;
        }
    }

    /**
     * Parse errors are logged and swallowed, so a partly read registry yields whatever locations
     * were gathered before the error. The reader is closed here in every case, so callers must not
     * reuse it.
     */
    Collection<String> getVCORoots(Reader reader, final String id) {
        final ArrayList<String> roots = new ArrayList<String>() ;
        
        // collects the location attribute of each matching vCO 5.x component
        DefaultHandler handler = new DefaultHandler() {
            @Override
            public void startElement(String namespaceURI, 
                    String localName, 
                    String qualifiedName,
                    Attributes attrs) throws SAXException {
                if ("component".equals(qualifiedName)) {
                    // Example: a component with the given ref_id and version "5.1.0" is kept,
                    // while one with "4.2" or with no version attribute is ignored.
                    if (id.equals(attrs.getValue("ref_id"))) {
                        String ver = attrs.getValue("version");
                        if (ver != null && ver.startsWith(VCO51TruststoreConstants.INSTALL_ANYWHERE_COMPONENT_VERSION)) {
                            roots.add(attrs.getValue("location"));
                        }
                    }
                }
            }
        };
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setValidating(true);
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.newSAXParser().parse(new InputSource(reader), handler);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        try {
            reader.close();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return roots;
    }

    public boolean backup(File keyStoreFileName, File backupDir) {
        // backup the certificate to vCO.jssecacerts.backup
        File backup = new File(backupDir, "vCO.jssecacerts.backup");
        // create necessary dirs
        backup.getParentFile().mkdirs();
        return copy(keyStoreFileName, backup);
    }

    /**
     * Moves the live file aside to a sibling with a ".changed" suffix, then copies the backup to
     * the original name. If the copy fails, the moved file is renamed back. On success the
     * ".changed" file stays.
     */
    public boolean restore(File jssecacert, File backupDir) {
        // restore the certificate from vCO.jssecacerts.backup
        File backup = new File(backupDir, "vCO.jssecacerts.backup");
        File tempBak = new File(jssecacert.getAbsolutePath() + ".changed");
        jssecacert.renameTo(tempBak);
        boolean copy = copy(backup, jssecacert);
        if (!copy) {
            tempBak.renameTo(jssecacert);
        }
        return copy;
    }

    /**
     * Prefers the version file entry and resolves the store relative to that file's folder. For
     * example, a file at dir/v gives dir/app-server/conf/security/jssecacerts. Otherwise it falls
     * back to the key store entry's own path. Returns null if neither gives an existing file.
     */
    public File getJSSECacertsFile() {
        File result = getLocalFile(VCO51TruststoreConstants.VERSION_TXT_REGISTRY_KEY);
        if (result == null) {
        	result = getLocalFile(VCO51TruststoreConstants.KEYSTORE_REGISTRY_KEY);
        	if (result != null && result.exists()) {
        		return result;
        	}
        	
            return null;
        }
        result = new File(result.getParent(), "app-server/conf/security/jssecacerts");
        return result.exists() ? result : null;
    }

    /**
     * Opening the output stream creates or truncates the target before the single transfer from
     * position 0. IO failures are logged and reported as false.
     */
    public boolean copy(File in, File out) {
        try (FileChannel inChannel = new FileInputStream(in).getChannel();
                FileChannel outChannel = new FileOutputStream(out).getChannel()) {
            inChannel.transferTo(0, inChannel.size(),
                        outChannel);
            return true;
        } catch (IOException e) {
            log.error("Cannot copy the file " + in + " to " + out, e);
            e.printStackTrace();
            return false;
        }
    }

}
