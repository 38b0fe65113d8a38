/*
 * Encodes bytes as standard padded Base64 text without line breaks.
 */
package utils;

import java.util.Base64;

public class Utils {

    public static String base64encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
