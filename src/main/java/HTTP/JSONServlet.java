/*
 * Answers GET requests with a JSON object built in a result map. The map is reset, filled by the
 * subclass's process(), and then encoded. A JSONException thrown from process() replaces the
 * result with a type "error" and its message. doGet is synchronized because the map is a shared
 * instance field.
 */
package HTTP;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;

import web.JSON;

/**
 * Json servlet
 *
 */
public abstract class JSONServlet extends DefaultServlet {

    /**
     * Rebuilt at the start of every doGet, so entries never carry over between requests.
     */
    public Map<String, Object> res;

    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        res = new HashMap<String, Object>();
        try {
            process(request, response);
        } catch (JSONException ex) {
            // A fresh map drops any entries process() had already written before it failed.
            res = new HashMap<String, Object>();
            res.put("type", "error");
            res.put("message", ex.getMessage());
        }
        response.getWriter().write(JSON.encode(res));
    }

    /**
     * Both setters write the same two keys, so the last call wins.
     */
    public void setSucces(String message) {
        res.put("type", "succes");
        res.put("message", message);
    }

    public void setInfo(String message) {
        res.put("type", "info");
        res.put("message", message);
    }

    public abstract void process(HttpServletRequest request, HttpServletResponse response) throws JSONException;
}
