/*
 * Manages one OpenVPN server. Its settings file sits in a per-server directory, names the server,
 * and points at the OpenVPN config, which supplies the management address. connect opens a telnet
 * session whose reader thread hands each line to process, which stores matching status rows in the
 * server's H2 stats database. requestStatus asks for those rows by sending status, and finish
 * closes the session and database and removes the server from OVWM.
 */
package ovwm.ServerManager;

import Log.Log;

import db.DbHelper;
import db.H2Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.TelnetClient;

import ovwm.Config;
import ovwm.OVWM;

public class Server extends Config {

    private static final Pattern STATUT_LINE_PATTERN = Pattern.compile("^(.+),([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}:[0-9]+),([0-9]+),([0-9]+),(.+)$");
    private static final String PATH_DB_STATS = "stats";

    private final DbHelper db;
    private final OpenVpnConfig ovc;
    private String name;
    private final File directory;
    private Connection connection;

    /**
     * Creates PATH_SERVERS/name and a server.conf settings file there before constructing the
     * server.
     */
    public static Server create(String name, String config) throws IOException, Exception {
        Files.createDirectories(Paths.get(OVWM.PATH_SERVERS.toString(), name));
        return new Server(Paths.get(OVWM.PATH_SERVERS.toString(), name, "server.conf").toFile(), name, config);
    }

    public Server(File file) throws Exception {
        this(file, null, null);
    }

    /**
     * Non-null name and config are stored into the settings first, so create seeds a new file
     * while Server(File) relies on values already saved. The stats database lives beside the
     * settings file, and construction fails if the OpenVPN config lacks a management directive.
     */
    public Server(File file, String name, String config) throws IOException, Exception {
        super(file);
        if (name != null) {
            set("name", name);
        }
        if (config != null) {
            set("config", config);
        }

        this.name = get("name");
        if (this.name == null || this.name.isEmpty()) {
            throw new ConfigException("Name not found");
        }
        directory = file.getParentFile();

        db = new H2Helper(new File(directory, PATH_DB_STATS));
        ovc = new OpenVpnConfig(get("config"));
        Log.d(ovc.toString());
    }

    /**
     * If the telnet connect throws IOException, connection keeps its previous value and the
     * failure is only logged.
     */
    public void connect() {
        try {
            connection = new Connection();
            connection.start();
        } catch (IOException ex) {
            Log.i("Can't connect to server " + name);
        }
    }

    public DbHelper getDB() {
        return db;
    }

    public String getDbPath() {
        return get("dbpath");
    }

    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void update(int version) throws IOException {

    }

    /**
     * Sends on its own thread so the caller does not wait on the socket. Nothing is sent when not
     * connected.
     */
    public void requestStatus() {
        if (isConnected()) {
            new Thread() {
                @Override
                public void run() {
                    connection.write("status");
                }
            }.start();
        }
    }

    /**
     * An SQLException from closing is logged, and the server is removed from OVWM either way.
     */
    public void finish() {
        try {
            if (isConnected()) {
                connection.close();
            }
            db.close();
        } catch (SQLException ex) {
            Log.e("Error closing db " + name, ex);
        }
        OVWM.removeServer(this);
    }

    /**
     * Each line is parsed and stored on a new thread, so rows may reach the database out of
     * arrival order. The timestamp is Unix seconds at processing time.
     */
    private void process(final String message) {
        new Thread() {
            @Override
            public void run() {
                Matcher matcher = STATUT_LINE_PATTERN.matcher(message);
                if (matcher.find()) {
                    db.addUsage(matcher.group(1), matcher.group(2), Long.parseLong(matcher.group(3)), Long.parseLong(matcher.group(4)), matcher.group(5), System.currentTimeMillis() / 1000);
                }
            }
        }.start();
    }

    /**
     * The connection itself is the reader thread. It runs until the server closes the stream or a
     * read fails, which is what isConnected observes.
     */
    private class Connection extends Thread {

        private final TelnetClient telnet = new TelnetClient();
        private final BufferedReader in;
        private final OutputStreamWriter out;

        public Connection() throws IOException {
            telnet.connect(ovc.getHost(), ovc.getPort());
            in = new BufferedReader(new InputStreamReader(telnet.getInputStream()));
            out = new OutputStreamWriter(telnet.getOutputStream());
        }

        @Override
        public void run() {
            try {
                String message;
                while ((message = in.readLine()) != null) {
                    process(message);
                }
            } catch (IOException ex) {
                Log.e("Error reading from server " + name);
            }
        }

        /**
         * Synchronized so that status requests from separate threads and the exit command do not
         * interleave their bytes.
         */
        private synchronized void write(String text) {
            try {
                out.write(text + "\n");
                out.flush();
            } catch (IOException ex) {
                Log.e("Error writing to server " + name);
            }
        }

        public void close() {
            Log.d("Closing server " + name);
            try {
                write("exit");
                telnet.disconnect();
            } catch (IOException ex) {
                Log.e("Error while disconecting");
            }
            Log.d("Server " + name + " closed");
        }
    }

    public boolean isConnected() {
        return connection != null && connection.isAlive();
    }

    public String getConfigPath() {
        return ovc.getPath();
    }

    private static class ConfigException extends Exception {

        public ConfigException(String message) {
            super(message);
        }
    }
}
