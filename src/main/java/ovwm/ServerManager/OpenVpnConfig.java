/*
 * Wraps one OpenVPN server config file. The constructor reads the file whole as UTF-8 and requires
 * a management directive, and later getters search the cached text for the ca, key and
 * client-config-dir directives on demand. Relative paths found there resolve against the config
 * file's own directory. ccdFile adds a containment check before files in the client-config-dir are
 * created or deleted.
 */
package ovwm.ServerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an OpenVPN server config once and pulls directives from it by regex. A directive counts
 * only at the start of a line, after blanks, so comment lines (# or ;) are skipped; the first wins.
 */
public class OpenVpnConfig {

    private static final Pattern PATTERN_MANAGEMENT = Pattern.compile("^[ \\t]*management\\s+([^\\s]+)\\s+([0-9]+)", Pattern.MULTILINE);
    private static final Pattern PATTERN_CA = Pattern.compile("^[ \\t]*ca\\s+([^\\s]+)", Pattern.MULTILINE);
    private static final Pattern PATTERN_KEY = Pattern.compile("^[ \\t]*key\\s+([^\\s]+)", Pattern.MULTILINE);
    private static final Pattern PATTERN_CCD = Pattern.compile("^[ \\t]*client-config-dir\\s+([^\\s]+)", Pattern.MULTILINE);
    private final String path;
    private final String content;
    private final Path parent;
    private final String host;
    private final int port;

    public OpenVpnConfig(String path) throws IOException, DirectiveNotFoundException {
        this.path = path;
        this.parent = Paths.get(path).getParent();
        content = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);

        Matcher matcher = PATTERN_MANAGEMENT.matcher(content);

        if (matcher.find()) {
            host = matcher.group(1);
            // The port allows digits only, so it is never negative, but a number too large for int
            // throws NumberFormatException.
            port = Integer.parseInt(matcher.group(2));
        } else {
            throw new DirectiveNotFoundException("management");
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    /**
     * The path is returned as written in the config and may be relative; ccdFile resolves it. The
     * exception names the directive ccd.
     */
    public Path getCCD() throws DirectiveNotFoundException {
        Matcher matcher = PATTERN_CCD.matcher(content);

        if (matcher.find()) {
            return Paths.get(matcher.group(1));
        } else {
            throw new DirectiveNotFoundException("ccd");
        }
    }

    /**
     * An existing file is left as it is, since the createNewFile result is not checked; delCCD
     * likewise passes over a missing file.
     */
    public void addCCD(String client) throws DirectiveNotFoundException, IOException {
        ccdFile(client).createNewFile();
    }

    public void delCCD(String client) throws DirectiveNotFoundException {
        ccdFile(client).delete();
    }

    /**
     * With /etc/openvpn/server.conf and client-config-dir ccd, alice maps to
     * /etc/openvpn/ccd/alice. A name like ../alice normalizes to /etc/openvpn/alice, and an empty
     * name or . equals the base, so both are rejected with IllegalArgumentException.
     */
    private File ccdFile(String client) throws DirectiveNotFoundException {
        Path base = parent.resolve(getCCD()).toAbsolutePath().normalize();
        Path file = Paths.get(base.toString(), client).toAbsolutePath().normalize();
        if (!file.startsWith(base) || file.equals(base)) {
            throw new IllegalArgumentException("Invalid client name: " + client);
        }
        return file.toFile();
    }

    /**
     * A relative ca path resolves against the config directory. The caller must close the returned
     * stream.
     */
    public InputStream getCA() throws FileNotFoundException, DirectiveNotFoundException {
        Matcher matcher = PATTERN_CA.matcher(content);

        if (matcher.find()) {
            return new FileInputStream(parent.resolve(matcher.group(1)).toFile());
        } else {
            throw new DirectiveNotFoundException("ca");
        }
    }

    public InputStream getKey() throws FileNotFoundException, DirectiveNotFoundException {
        Matcher matcher = PATTERN_KEY.matcher(content);

        if (matcher.find()) {
            return new FileInputStream(parent.resolve(matcher.group(1)).toFile());
        } else {
            throw new DirectiveNotFoundException("key");
        }
    }

    @Override
    public String toString() {
        return path + ":[management:" + host + ":" + port + "]";
    }

    public static class DirectiveNotFoundException extends Exception {

        private final String directive;

        public DirectiveNotFoundException(String directive) {
            this.directive = directive;
        }

        public String getDirective() {
            return directive;
        }
    }
}
