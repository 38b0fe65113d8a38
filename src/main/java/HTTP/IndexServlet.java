/*
 * Builds the index page body by rendering index.server.tpl once per known server and appending
 * each result to the SERVERS slot. A server's status colour is green when it is connected and red
 * otherwise. The server name fills both the visible name and the id slot.
 */
package HTTP;

import ovwm.OVWM;
import ovwm.ServerManager.Server;

import resources.Resources;
import resources.Template;

/**
 * WebInterface for OVWM.
 *
 */
public class IndexServlet extends BaseServlet {

    @Override
    String process() {
        Template indexTemplate = Template.build(Resources.getAsString("ovwm/templates/index.tpl"));
        indexTemplate.append("SERVERS", "");
        for (Server sc : OVWM.servers.values()) {
            String serverColor = "#FF0000";
            if (sc.isConnected()) {
                serverColor = "#008000";
            }
            indexTemplate.append("SERVERS",
                    Template.build(Resources.getAsString("ovwm/templates/index.server.tpl"))
                        .append("SERVER_STATUS_COLOR", serverColor)
                        .append("SERVER_NAME", sc.getName())
                        .append("SERVER_ID", sc.getName())
                        .getContent()
            );
        }
        return indexTemplate.getContent();
    }

}
