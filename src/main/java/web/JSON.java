package web;

/**
 * JSON text of maps, collections, strings, numbers, booleans and null.
 */
public class JSON {

    public static String encode(Object object) {
        return org.eclipse.jetty.util.ajax.JSON.toString(object);
    }
}
