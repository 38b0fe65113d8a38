/*
 * Registers a new OpenVPN server from the admin page. The "name" and "config" parameters are
 * validated first, and the config path must name an existing file that OpenVpnConfig can parse.
 * Only then is the result of Server.create handed to OVWM.addServer. A validation failure stops
 * the request before anything is created. Errors during creation are logged and returned with
 * their message.
 */
package HTTP.admin;

import HTTP.JSONException;
import HTTP.JSONServlet;

import Log.Log;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ovwm.OVWM;
import ovwm.ServerManager.OpenVpnConfig;
import ovwm.ServerManager.Server;

@MultipartConfig
@WebServlet(urlPatterns = "/addServer")
public class AddServerServlet extends JSONServlet {

	/**
	 * The name must consist entirely of these characters, since it is reused in the "#name"
	 * redirect fragment.
	 */
	private static final Pattern URL_CHARS = Pattern.compile("^[0-9a-zA-Z-_]+$");

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		String name = request.getParameter("name");
		String config = request.getParameter("config");
		
		checkName(name);
		checkConfig(config);

		try {
			OVWM.addServer(Server.create(name, config));
		} catch (Exception ex) {
			Log.e("Error adding server", ex);
			throw new JSONException("Error adding the server : " + ex.getMessage());
		}
		
		res.put("redirect", "#"+name);
		setSucces("Server added");
	}

	private void checkName(String name) throws JSONException {
		if (name == null) throw new JSONException("Error reading name");
		if (name.trim().isEmpty()) throw new JSONException("Name cannot be empty");
		// The comparison ignores case, so "Admin" and "ADMIN" are refused as well.
		if (name.toLowerCase().equals("admin")) throw new JSONException("Name cannot be \"admin\"");
		if (!URL_CHARS.matcher(name).matches()) throw new JSONException("Name contain at least one invalid character");
	}
	
	private void checkConfig(String configPath) throws JSONException {
		if (configPath == null) throw new JSONException("Error reading request");
		if (configPath.trim().isEmpty()) throw new JSONException("Config path cannot be empty");
		
		File config = new File(configPath);
		
		if (!config.isFile()) throw new JSONException("Config file does't exist");
		
		try {
			// The parsed config is discarded. Building it only proves that the file can be read
			// and holds the directives OpenVpnConfig requires.
			new OpenVpnConfig(configPath);
		} catch (IOException ex) {
			throw new JSONException("Error reading config file");
		} catch (OpenVpnConfig.DirectiveNotFoundException ex) {
			throw new JSONException("Error reading directive "+ex.getDirective());
		}
	}

}
