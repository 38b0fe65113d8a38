/*
 * Generates a client certificate in the CA named by "ca", using the "name" parameter once it
 * passes checkName. The reply redirects to that CA's section.
 */
package HTTP.admin;

import HTTP.JSONException;
import HTTP.JSONServlet;

import java.util.regex.Pattern;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ovwm.ca.CA;

@MultipartConfig
@WebServlet(urlPatterns = "/newCert")
public class NewCert extends JSONServlet {

	/**
	 * Dots are allowed here but spaces are not, unlike the CA name pattern in AddCa.
	 */
	private static final Pattern URL_CHARS = Pattern.compile("^[0-9a-zA-Z-_\\.]+$");

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		CA ca = CA.getCa(request.getParameter("ca"));
		String name = request.getParameter("name");

		checkName(name);

		ca.createClientCert(name);
		res.put("redirect", "#ca_"+request.getParameter("ca"));
		setSucces("Certificat generated");
	}

	private void checkName(String name) throws JSONException {
		if (name == null) throw new JSONException("Error reading name");
		if (name.trim().isEmpty()) throw new JSONException("Name cannot be empty");
		// The name "ca" is reserved in any letter case, so "CA" and "Ca" are refused too.
		if (name.equalsIgnoreCase("ca")) throw new JSONException("Reserved name");
		if (!URL_CHARS.matcher(name).matches()) throw new JSONException("Name contain at least one invalid character");
	}
}
