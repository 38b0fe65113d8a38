/*
 * Checks what starting the program leaves behind: a config with version 1 and a salted credential
 * for the password "admin", the servers and ca folders, and the icon sprites. It also checks that
 * the index page embeds those sprites.
 */
package ovwm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.eclipse.jetty.util.security.Credential;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Running.start();
    }

    @Test
    public void startCreatesSettingsFoldersIconsAndServesIndex() throws Exception {
        AppConfig config = new AppConfig(Running.data.resolve("config"));
        assertEquals(1, config.getInt("version"));
        // The stored credential must match MD5 of "admin" followed by the stored salt.
        assertTrue(Credential.getCredential(config.get("credential")).check(Credential.MD5.getCredential("admin" + config.get("salt"))));
        assertTrue(Files.isDirectory(Running.data.resolve("servers")));
        assertTrue(Files.isDirectory(Running.data.resolve("ca")));
        assertTrue(OVWM.ICONS.contains("<symbol id=\"server\" viewBox=\"0 0 24 24\""));
        assertTrue(OVWM.ICONS_ADMIN.contains("<symbol id=\"download\""));

        String index = Running.get("/").body();
        assertTrue(index.contains("<title>OVWM</title>"));
        assertTrue(index.contains(OVWM.ICONS));
    }
}
