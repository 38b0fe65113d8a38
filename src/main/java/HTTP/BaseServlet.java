/*
 * Renders a full HTML page for each GET request. setVars first turns the query parameters into the
 * shared fields mode, user, start and end. The subclass's process() then builds the page body from
 * those fields, and doGet wraps it in the layout template with the menu, title and icons. The
 * fields are instance state reused across requests, and doGet is synchronized, so one request at a
 * time sets them and reads them back through process().
 */
package HTTP;

import db.DbHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;

import ovwm.OVWM;
import ovwm.ServerManager.Server;

import resources.Resources;
import resources.Template;

import web.JSON;

/**
 * WebInterface for OVWM.
 *
 */
abstract class BaseServlet extends DefaultServlet {

    /**
     * Set by subclass constructors and null for the index page, where getTitle drops the server
     * name and no menu option is marked selected.
     */
    protected Server serverConfig;
    protected String mode = DbHelper.DOWNLOAD;
    /**
     * Both bounds are Unix time in whole seconds, held as decimal strings.
     */
    protected String end;
    protected String start;
    /**
     * Defaults to "0" when the request has no user parameter.
     */
    protected String user;

    @Override
    protected synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Must run before process(), which reads mode, user, start and end.
        setVars(request);
        Template tpl = new Template(Resources.getAsString("ovwm/templates/layout.html"));
        tpl.append("CONTENT", process());
        tpl.append("MENU", getMenu(request));
        tpl.append("TITLE", getTitle());
        tpl.append("ICONS", OVWM.ICONS);
        response.getWriter().append(tpl.getContent());
    }

    abstract String process();

    protected String getTitle() {
        if (serverConfig != null) {
            return "OVWM "+serverConfig.getName();
        } else {
            return "OVWM";
        }
    }

    /**
     * Picks the time range in priority order: explicit numeric start and end, then week, then
     * month, then the last day. All presets end at the current UTC time. With week at
     * now=1700000000, start becomes 1699395200, which is 604800 seconds earlier. UTC has no DST
     * shifts, so a week is always exactly 604800 seconds.
     */
    protected void setVars(HttpServletRequest request) {
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Only the parameter's presence matters, so "?upload" or "?upload=" also selects upload.
        if (request.getParameter("upload") != null) {
            mode = DbHelper.UPLOAD;
        } else {
            mode = DbHelper.DOWNLOAD;
        }
        if (request.getParameter("user") != null) {
            user = request.getParameter("user");
        } else {
            user = "0";
        }
        // Both bounds must parse; if only one is valid, both are ignored and a preset range is
        // used.
        if (isTimestamp(request.getParameter("start")) && isTimestamp(request.getParameter("end"))) {
            start = request.getParameter("start");
            end = request.getParameter("end");
        } else if (request.getParameter("week") != null) {
            end = formatTime(today);
            Calendar endCal = (Calendar) today.clone();
            endCal.add(Calendar.DAY_OF_MONTH, -7);
            start = formatTime(endCal);
        } else if (request.getParameter("month") != null) {
            end = formatTime(today);
            Calendar endCal = (Calendar) today.clone();
            // Calendar clamps to the last valid day, so March 31 minus a month gives the end of
            // February.
            endCal.add(Calendar.MONTH, -1);
            start = formatTime(endCal);
        } else {
            end = formatTime(today);
            Calendar endCal = (Calendar) today.clone();
            endCal.add(Calendar.DAY_OF_MONTH, -1);
            start = formatTime(endCal);
        }
    }

    private String formatTime(Calendar cal) {
        // Integer division truncates the milliseconds, leaving whole seconds.
        return (cal.getTimeInMillis() / 1000) + "";
    }

    private boolean isTimestamp(String value) {
        if (value == null) {
            return false;
        }
        try {
            // Accepts anything Long.parseLong does, including negative values; the number is only
            // checked and then discarded.
            Long.parseLong(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String getMenu(HttpServletRequest request) {
        Template tpl = new Template(Resources.getAsString("ovwm/templates/menu.tpl"));

        // One option per known server, with the servlet's own server preselected.
        for (Server sc : OVWM.servers.values()) {
            tpl.append("SERVER_OPTIONS", "<option value=\"")
                .append("SERVER_OPTIONS", sc.getName())
                .append("SERVER_OPTIONS", "\"");
            if (serverConfig != null && serverConfig.equals(sc)) {
                tpl.append("SERVER_OPTIONS", " selected");
            }
            tpl.append("SERVER_OPTIONS", ">")
               .append("SERVER_OPTIONS", sc.getName())
               .append("SERVER_OPTIONS", "</option>");
        }
        // A TreeMap keeps the server names sorted, so the encoded USER_LIST has a stable key
        // order.
        Map<String, List> userList = new TreeMap<String, List>();
        for (Server sc : OVWM.servers.values()) {
            userList.put(sc.getName(), sc.getDB().getUserList());
        }
        tpl.append("USER_LIST", JSON.encode(userList));

        return tpl.getContent();

    }
}
