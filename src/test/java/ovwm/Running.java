/*
 * Starts the program once in this JVM, on a free port with a temporary data folder, and gives
 * tests helpers to create servers and to send GET and multipart POST requests. One HttpClient
 * serves every test, so the session cookie from an admin login stays in effect for later calls.
 */
package ovwm;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import ovwm.ServerManager.Server;

/**
 * The program started once for all tests, the way OVWM.main starts it, and an HTTP client that
 * keeps its session cookie.
 */
public class Running {

    public static Path data;
    public static int port;
    /**
     * The cookie manager keeps the login session, and following redirects lets a form login land
     * on its target page.
     */
    public static final HttpClient client = HttpClient.newBuilder()
            .cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();

    public static synchronized void start() throws Exception {
        // The method is synchronized and checks data for null, so test classes calling start in
        // any order share a single program.
        if (data == null) {
            data = Files.createTempDirectory("ovwm");
            port = freePort();
            // Passes the same options OVWM.main reads from a command line: the port, the config
            // file and the data folder.
            OVWM.main(new String[]{"-p", "" + port, "-c", data.resolve("config").toString(), "-data", data.toString()});
        }
    }

    public static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket closes on return so the program or a
        // test peer can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A server whose OpenVPN config has its management line pointing at the port. */
    public static Server createServer(String name, int managementPort) throws Exception {
        Path config = data.resolve(name + ".ovpn.conf");
        // The config has only a port line and a management line, and the management port is where
        // the Server connects.
        Files.write(config, ("port 1194\nmanagement 127.0.0.1 " + managementPort + "\n").getBytes());
        return Server.create(name, config.toString());
    }

    public static Server addServer(String name, int managementPort) throws Exception {
        Server server = createServer(name, managementPort);
        // Unlike createServer, which ServerTest uses for a server it drives directly, this also
        // registers the server with the running program.
        OVWM.addServer(server);
        return server;
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return getAsync(path).get();
    }

    public static CompletableFuture<HttpResponse<String>> getAsync(String path) {
        return client.sendAsync(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** A multipart POST, as the admin page sends it: each value is a String field or a byte[] file. */
    public static String post(String path, Map<String, Object> fields) throws Exception {
        // The boundary is fixed, so no field value may contain it, or the body would be split at
        // the wrong place.
        String boundary = "----ovwmtest";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            // byte[] values become file parts with a filename and an octet-stream type, as a
            // browser sends uploaded files.
            boolean file = field.getValue() instanceof byte[];
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\""
                    + (file ? "; filename=\"" + field.getKey() + "\"\r\nContent-Type: application/octet-stream" : "")
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file ? (byte[]) field.getValue() : field.getValue().toString().getBytes(StandardCharsets.UTF_8));
            body.write("\r\n".getBytes());
        }
        // The closing boundary ends with "--", which ends the multipart body.
        body.write(("--" + boundary + "--\r\n").getBytes());
        return client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }
}
