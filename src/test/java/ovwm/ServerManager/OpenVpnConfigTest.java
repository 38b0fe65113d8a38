package ovwm.ServerManager;

import static org.junit.Assert.assertEquals;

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
        Files.write(config, ("# management 127.0.0.1 9999\n; key key management\ntls-auth ta.key 0\n"
                + "  management 127.0.0.1 17505\nkey server.key\n").getBytes());

        OpenVpnConfig openVpnConfig = new OpenVpnConfig(config.toString());
        assertEquals(17505, openVpnConfig.getPort());
        try (InputStream key = openVpnConfig.getKey()) {
            assertEquals("the key", new String(key.readAllBytes()));
        }
    }
}
