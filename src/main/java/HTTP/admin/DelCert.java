/*
 * Deletes the certificate named by "cert" from the CA named by "ca". It then replies with a
 * success message and a redirect to that CA's "#ca_" section.
 */
package HTTP.admin;

import HTTP.JSONException;
import HTTP.JSONServlet;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ovwm.ca.CA;

@MultipartConfig
@WebServlet(urlPatterns = "/delCert")
public class DelCert extends JSONServlet {

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		CA ca = CA.getCa(request.getParameter("ca"));
		ca.delCert(request.getParameter("cert"));
		res.put("redirect", "#ca_"+request.getParameter("ca"));
		setSucces("Certificate deleted");
	}

}
