/*
 * Tests two command-line tools on certificate chain files, both by calling
 * LoadCertificateChain.extractCertificates directly and by running each main in a separate JVM.
 * The separate JVM is needed because those mains end with System.exit, which would otherwise stop
 * the test runner. The child process's exit status is what the tests assert on. Inputs come from
 * src/test/resources, and files the tools write go to a fresh temporary directory for each test.
 */
package com.vmware.sso.cfg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LoadCertificateChain and ExtractCA; their mains end with System.exit. */
class CertificateChainToolsTest {
    /**
     * JUnit injects a new directory for each test and deletes it afterwards, so files written here
     * never carry over between tests.
     */
    @TempDir
    Path dir;

    static File resource(String name) {
        // The path is relative, so it resolves against the working directory, which must be the
        // module root.
        return new File("src/test/resources", name);
    }

    static int run(Class<?> main, String... args) throws Exception {
        // Uses the running JVM's own java binary and the class path that Surefire publishes, so
        // the child sees the same classes; without Surefire the property is null and List.of
        // throws NullPointerException.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading all merged stdout and stderr before waitFor stops a child that prints a lot from
        // blocking on a full pipe.
        p.getInputStream().readAllBytes();
        // The result is the status the child passed to System.exit.
        return p.waitFor();
    }

    @Test
    void acceptsAChainEndingInASelfSignedRoot() throws Exception {
        assertEquals(2, LoadCertificateChain.extractCertificates(resource("chain.pem")).size());
        // A valid chain exits 0; calling the tool with no argument exits 3.
        assertEquals(0, run(LoadCertificateChain.class, resource("chain.pem").getPath()));
        assertEquals(3, run(LoadCertificateChain.class));
    }

    @Test
    void refusesChainsThatAreNotSelfSignedEmptyUnparsableOrMissing() throws Exception {
        Path empty = Files.createFile(dir.resolve("empty.pem"));
        // The PEM armour is well formed but its body is not base64, so parsing fails; none.pem is
        // never created, so that case is a missing file.
        Path garbage = Files.write(dir.resolve("garbage.pem"),
                "-----BEGIN CERTIFICATE-----\nnot base64\n-----END CERTIFICATE-----\n".getBytes(StandardCharsets.US_ASCII));
        for (File f : new File[] { resource("leaf.pem"), empty.toFile(), garbage.toFile(), dir.resolve("none.pem").toFile() }) {
            // Each failure case, including a lone leaf that is not self-signed, gives an empty
            // list rather than an exception; the file name identifies the failing case.
            assertTrue(LoadCertificateChain.extractCertificates(f).isEmpty(), f.getName());
        }
    }

    @Test
    void extractsTheRootOfTheChain() throws Exception {
        File dest = dir.resolve("root.pem").toFile();
        assertEquals(0, run(ExtractCA.class, resource("chain.pem").getPath(), dest.getPath()));
        CertificateFactory x509 = CertificateFactory.getInstance("X.509");
        // Compares parsed certificates, so differences in PEM layout between the two files do not
        // matter.
        assertEquals(x509.generateCertificate(new FileInputStream(resource("root.pem"))),
                x509.generateCertificate(new FileInputStream(dest)));
        // A leaf-only chain exits 3, and the destination file must not be created.
        assertEquals(3, run(ExtractCA.class, resource("leaf.pem").getPath(), dir.resolve("x.pem").toString()));
        assertFalse(dir.resolve("x.pem").toFile().exists());
    }
}
