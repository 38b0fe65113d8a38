/*
 * Renders usage series for the single user named by the request's user parameter, which is "0"
 * when absent. Data for the chosen range comes from the server's database and is formatted as a
 * JavaScript series literal.
 */
package HTTP;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jetty.util.StringUtil;

import ovwm.ServerManager.Server;

import resources.Resources;
import resources.Template;

/**
 * WebInterface for OVWM.
 *
 */
public class UserServlet extends BaseServlet {

    public UserServlet(Server sc) {
        serverConfig = sc;
    }

    @Override
    String process() {
        Template tpl = new Template(Resources.getAsString("ovwm/templates/user.tpl"));
        // The raw user value is passed to the query, while only the title is escaped.
        tpl.append("DATA", processUsage(serverConfig.getDB().getUserUsage(user, start, end)));
        tpl.append("XMIN", start+"000");
        tpl.append("XMAX", end+"000");
        // The user value comes straight from the query string, so XML special characters are
        // replaced with entities before it goes into the page.
        tpl.append("TITLE", StringUtil.sanitizeXmlString(user));
        return tpl.getContent();
    }

    /**
     * Builds the same "{name: '...', data: [[x,y],...]}," literal as the other chart servlets,
     * with trailing commas and "" for no data.
     */
    private String processUsage(HashMap<String, TreeMap<String, String>> usage) {
        StringBuilder data = new StringBuilder("");

        for (Map.Entry<String, TreeMap<String, String>> m : usage.entrySet()) {
            data.append("{name: '").append(m.getKey()).append("', data: [");
            for (Map.Entry<String, String> point : m.getValue().entrySet()) {
                data.append("[")
                        .append(point.getKey())
                        .append(",")
                        .append(point.getValue())
                        .append("],");
            }
            data.append("]},");
        }
        return data.toString();
    }
}
