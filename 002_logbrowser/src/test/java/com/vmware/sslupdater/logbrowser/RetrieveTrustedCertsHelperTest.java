/*
 * Tests RetrieveTrustedCertsHelper end to end by running its main in a separate JVM. run() starts
 * the child with the test classpath, merges its error output into its standard output, and returns
 * the exit status and the output text. One test serves trusted certificates from a local
 * VCenterStandIn server and compares them with the written file. The other test expects status 1
 * and a message both for an unreachable URL and for a bad argument.
 */
package com.vmware.sslupdater.logbrowser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.VCenterStandIn;

/** RetrieveTrustedCertsHelper.main ends with System.exit: it runs in a child JVM. */
class RetrieveTrustedCertsHelperTest {
    @TempDir
    Path dir;

    static String resource(String name) {
        // The path is resolved against the working directory, so the tests must run from the
        // module root.
        return new File("src/test/resources", name).getAbsolutePath();
    }

    static Object[] run(String... args) throws Exception {
        // Uses surefire.test.class.path when the Maven surefire plugin sets it, and
        // java.class.path otherwise.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                RetrieveTrustedCertsHelper.class.getName()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Index 0 is the exit status as an Integer; index 1 is the combined output.
        return new Object[] { p.waitFor(), out };
    }

    @Test
    void writesSsoTrustedCertificatesFoundThroughTheLookupService() throws Exception {
        Path trusted = dir.resolve("trusted.pem");
        // trusted.pem joins a.pem and b.pem, so two certificates are expected back. a.pem also
        // serves as the server's SSL certificate.
        Files.writeString(trusted, Files.readString(Path.of(resource("a.pem"))) + Files.readString(Path.of(resource("b.pem"))));
        // Port 0 lets the server choose a free port, which getPort reads back.
        VCenterStandIn vc = VCenterStandIn.start("--port", "0", "--ssl-cert", resource("a.pem"), "--trusted-certs",
                trusted.toString());
        try {
            File out = dir.resolve("out.pem").toFile();
            Object[] r = run("--ls-url", "https://localhost:" + vc.getPort() + "/lookupservice/sdk",
                    "--output-cert-file", out.getPath());
            // If the exit status is wrong, the child's output becomes the assertion message.
            assertEquals(0, r[0], (String) r[1]);
            assertTrue(((String) r[1]).contains("2 trusted certificate(s) were retrieved"));
            // Comparing as sets ignores the order of the certificates.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // each certificate stands in its own PEM block
            assertEquals(Set.copyOf(cf.generateCertificates(Files.newInputStream(trusted))),
                    Set.copyOf(cf.generateCertificates(Files.newInputStream(out.toPath()))));
        } finally {
            vc.stop();
        }
    }

    @Test
    void failsWhenTheLookupServiceIsUnreachableOrTheArgumentsAreWrong() throws Exception {
        int port;
        // Binding to port 0 and closing the socket right away gives a port that is most likely
        // unused, so the http URL finds no listener.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Object[] r = run("--ls-url", "http://localhost:" + port + "/lookupservice/sdk", "--output-cert-file",
                dir.resolve("x.pem").toString());
        assertEquals(1, r[0]);
        assertTrue(((String) r[1]).contains("Unable to contact Lookup Service"));

        // A lone positional argument is rejected with the usage text and status 1.
        r = run("stray");
        assertEquals(1, r[0]);
        assertTrue(((String) r[1]).contains("Usage: [--ls-url aURL]"));
    }
}
