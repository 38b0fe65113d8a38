/*
 * Returns the admin dashboard data as JSON under "data". It holds one map per registered server,
 * with its name and config path, plus the list returned by CA.getCas().
 */
package HTTP.admin;

import HTTP.JSONException;
import HTTP.JSONServlet;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ovwm.OVWM;
import ovwm.ServerManager.Server;
import ovwm.ca.CA;

@MultipartConfig
@WebServlet(urlPatterns = "/getAll")
public class GetAll extends JSONServlet {

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		Collection<Map<String, Object>> servers = new LinkedList<>();
		
		for (Server server : OVWM.servers.values()) {
			Map<String, Object> s = new HashMap<>();
			s.put("name", server.getName());
			s.put("config", server.getConfigPath());
			servers.add(s);
		}
		
		// The keys "servers" and "cas" are what the client reads. The raw Collection value type
		// lets both lists share one map.
		Map<String, Collection> data = new HashMap<>();
		data.put("servers", servers);
		data.put("cas", CA.getCas());
		
		res.put("data", data);
	}

}
