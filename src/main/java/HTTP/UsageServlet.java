/*
 * Renders the usage chart for one server, for either download or upload traffic as chosen by
 * setVars. The mode selects both the database query and the word shown in the title. Results are
 * formatted into a JavaScript series literal and placed between the XMIN and XMAX bounds.
 */
package HTTP;

import db.DbHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import ovwm.ServerManager.Server;

import resources.Resources;
import resources.Template;

/**
 * WebInterface for OVWM.
 *
 */
public class UsageServlet extends BaseServlet {

    public UsageServlet(Server sc) {
        serverConfig = sc;
    }

    @Override
    String process() {
        // A display label only; the database query receives the DbHelper mode constant itself.
        String m = "download";
        if (mode.equals(DbHelper.UPLOAD)) {
            m = "upload";
        }
        Template tpl = new Template(Resources.getAsString("ovwm/templates/usage.tpl"));
        tpl.append("DATA", processUsage(serverConfig.getDB().getUsage(mode, start, end)));
        // Appending "000" converts the second-based bounds to milliseconds.
        tpl.append("XMIN", start+"000");
        tpl.append("XMAX", end+"000");
        tpl.append("TITLE", serverConfig.getName()+" : "+m);
        return tpl.getContent();
    }

    /**
     * Emits "{name: 'key', data: [[x,y],],}," style entries, with a trailing comma after each
     * point and series, and returns "" for an empty map. Values are copied in unquoted, in the
     * TreeMap's string key order.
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
