/*
 * Checked exception whose message JSONServlet returns as an error response in place of the normal
 * result.
 */
package HTTP;

/**
 * JSON exception
 *
 */
public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
