/*
 * Reads a whole file, resolved against the working directory, as UTF-8 text, and turns any read
 * failure, such as a missing file, into an unchecked UncheckedIOException.
 */
package resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Files read from the working directory.
 */
public class Resources {

    public static String getAsString(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
