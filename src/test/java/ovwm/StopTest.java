/*
 * Runs the program as a separate JVM with two preconfigured servers and sends it a termination
 * request once both are loaded. It then checks from the captured log that the web server stopped
 * before the program's final stop message.
 */
package ovwm;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StopTest {

    @Test
    public void sigtermStopsTheWebServerThenFinishesEveryServer() throws Exception {
        Path data = Files.createTempDirectory("ovwm-stop");
        for (String name : new String[]{"one", "two"}) {
            // Each server is a servers/<name>/server.conf file with name and config lines, the
            // config pointing at an OpenVPN config that has a management directive.
            Path dir = Files.createDirectories(data.resolve("servers").resolve(name));
            Path config = Files.write(data.resolve(name + ".conf"), "management 127.0.0.1 1\n".getBytes());
            Files.write(dir.resolve("server.conf"),
                    ("name=" + name + "\nconfig=" + config + "\n").getBytes());
        }
        int port = Running.freePort();
        Path log = data.resolve("log");
        // Error output goes into the same log file, and the child runs in the test's working
        // directory, so files the program reads from there are found.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "ovwm.OVWM",
                "-p", "" + port, "-c", data.resolve("config").toString(), "-data", data.toString())
                .redirectErrorStream(true).redirectOutput(log.toFile()).directory(new File(".")).start();
        try {
            // The port answers before the servers are loaded: wait for the first connect try of both,
            // which the program makes once they are loaded, just before it sets its shutdown hook.
            String text = read(log);
            for (int i = 0; !(text.contains("connect to server one") && text.contains("connect to server two")); i++, text = read(log)) {
                // Gives up after 300 polls of 100 ms, or at once if the process has died.
                assertTrue(text, i < 300 && process.isAlive());
                Thread.sleep(100);
            }
            // On Unix destroy sends SIGTERM, which lets the program's shutdown hooks run. The
            // destroyForcibly in the finally block only ensures no process outlives the test.
            process.destroy();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        } finally {
            process.destroyForcibly();
        }
        String text = read(log);
        int webStopped = text.indexOf("Stopped ServerConnector");
        // "OVWM stopped" must appear after the connector's stop line, proving the web server
        // stopped first.
        assertTrue(text, webStopped >= 0 && text.indexOf("OVWM stopped", webStopped) > webStopped);
    }

    private static String read(Path log) throws Exception {
        return new String(Files.readAllBytes(log));
    }
}
