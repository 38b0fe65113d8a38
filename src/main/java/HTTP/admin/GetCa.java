/*
 * Looks up the CA given by the "id" parameter and returns its certificates under data.certs.
 * Unlike the form handlers, it sets no success message and no redirect.
 */
package HTTP.admin;

import HTTP.JSONException;
import HTTP.JSONServlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ovwm.ca.CA;
import ovwm.ca.CAException;

@WebServlet(urlPatterns = "/getCa")
public class GetCa extends JSONServlet {

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws JSONException, CAException {
		CA ca = CA.getCa(request.getParameter("id"));
		Map<String, Object> data = new HashMap<>();
		data.put("certs", ca.getCerts());
		res.put("data", data);
	}

}
