/*
 * Checks how OpenVpnConfig reads an OpenVPN server config: which lines count as directives, how
 * the file paths in them resolve, and how client config files are created and removed.
 */
package ovwm.ServerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class OpenVpnConfigTest {

    @Test
    public void directivesCountOnlyAtLineStartOutsideComments() throws Exception {
        Path dir = Files.createTempDirectory("ovpn");
        Files.write(dir.resolve("server.key"), "the key".getBytes());
        Path config = dir.resolve("server.conf");
        // The lines starting with # and ; mention management and key but must be skipped. The
        // indented management line is the one used, giving port 17505.
        Files.write(config, ("# management 127.0.0.1 9999\n; key key management\ntls-auth ta.key 0\n"
                + "  management 127.0.0.1 17505\nkey server.key\n").getBytes());

        OpenVpnConfig openVpnConfig = new OpenVpnConfig(config.toString());
        assertEquals(17505, openVpnConfig.getPort());
        // The relative key path resolves against the config's folder, not the working directory.
        try (InputStream key = openVpnConfig.getKey()) {
            assertEquals("the key", new String(key.readAllBytes()));
        }
    }

    @Test
    public void absolutePathsAreKeptAsWritten() throws Exception {
        Path elsewhere = Files.createTempDirectory("keys");
        Files.write(elsewhere.resolve("ca.crt"), "the ca".getBytes());
        Files.write(elsewhere.resolve("server.key"), "the key".getBytes());
        Files.createDirectory(elsewhere.resolve("ccd"));
        Path config = Files.createTempDirectory("ovpn").resolve("server.conf");
        // Every path here is absolute and outside the config's folder, so each must be used
        // exactly as written.
        Files.write(config, ("management 127.0.0.1 17505\nca " + elsewhere.resolve("ca.crt") + "\nkey " + elsewhere.resolve("server.key")
                + "\nclient-config-dir " + elsewhere.resolve("ccd") + "\n").getBytes());

        OpenVpnConfig openVpnConfig = new OpenVpnConfig(config.toString());
        try (InputStream ca = openVpnConfig.getCA(); InputStream key = openVpnConfig.getKey()) {
            assertEquals("the ca", new String(ca.readAllBytes()));
            assertEquals("the key", new String(key.readAllBytes()));
        }
        // addCCD creates a regular file named after the client in client-config-dir, and delCCD
        // removes it.
        openVpnConfig.addCCD("carol");
        assertTrue(Files.isRegularFile(elsewhere.resolve("ccd").resolve("carol")));
        openVpnConfig.delCCD("carol");
        assertFalse(Files.exists(elsewhere.resolve("ccd").resolve("carol")));
    }
}
