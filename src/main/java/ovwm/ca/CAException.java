/*
 * Signals failed CA operations, passing only a message to JSONException.
 */
package ovwm.ca;

import HTTP.JSONException;

public class CAException extends JSONException {

    public CAException(final String message) {
        super(message);
    }

}
