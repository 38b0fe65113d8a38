/*
 * Fills the {{KEY}} placeholders of a fixed text with values collected per key, and can rebuild
 * the output any number of times.
 */
package resources;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with {{KEY}} placeholders. Values appended to one key join in order; a placeholder with
 * no value shows nothing.
 */
public class Template {

    /**
     * Only uppercase letters and underscores form a key, so {{name}} or {{A1}} is left in the
     * output unchanged.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([A-Z_]+)\\}\\}");

    private final String content;
    private final Map<String, StringBuilder> values = new HashMap<String, StringBuilder>();

    public Template(String content) {
        this.content = content;
    }

    public static Template build(String content) {
        return new Template(content);
    }

    public Template append(String key, String value) {
        // Repeated appends to one key concatenate, so append("X","a").append("X","b") fills {{X}}
        // with "ab".
        values.computeIfAbsent(key, k -> new StringBuilder()).append(value);
        return this;
    }

    public String getContent() {
        Matcher matcher = PLACEHOLDER.matcher(content);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            StringBuilder value = values.get(matcher.group(1));
            // quoteReplacement keeps any $ and \ in a value literal instead of treating them as
            // group references. A key that was never set becomes empty text.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value.toString()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
