/*
 * Handles an admin upload that adds a certificate authority. The multipart parts "key" and
 * "certificate" build a CA, the "name" parameter is checked, and the CA is saved under that name.
 * The JSON reply carries a redirect to "ca_" plus the name and a success message, and every
 * failure is reported as a JSONException.
 */
package HTTP.admin;

import HTTP.JSONException;
import HTTP.JSONServlet;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ovwm.ca.CA;
import ovwm.ca.CAException;

@MultipartConfig
@WebServlet(urlPatterns = "/addCA")
public class AddCa extends JSONServlet {

	private static final Pattern PATTERN_NAME = Pattern.compile("^[0-9a-zA-Z-_ \\.]+$");

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws JSONException, CAException {
		try {
			// A failure to read the uploaded parts surfaces as a ServletException or an
			// IOException, and the handlers below turn each into a user-facing message.
			CA ca = new CA(request.getPart("key").getInputStream(), request.getPart("certificate").getInputStream());
			// The whole name must match the pattern, so an empty name is rejected here.
			if (!PATTERN_NAME.matcher(request.getParameter("name")).matches()) {
				throw new JSONException("Invalid name");
			}
			ca.save(request.getParameter("name"));
		} catch (ServletException ex) {
			throw new JSONException("Error uploading files");
		} catch (IOException ex) {
			throw new JSONException("Error wrting files");
		}
		res.put("redirect", "ca_"+request.getParameter("name"));
		setSucces("CA successfully added");
	}

}
