/*
 * Shows the login page with status 401. It first clears the form URI that Jetty saved in the
 * session, so a later successful login is not sent back to that earlier page.
 */
package HTTP.admin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;

import resources.Resources;
import resources.Template;

@WebServlet(urlPatterns = "/login")
public class LoginServlet extends DefaultServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		request.getSession().removeAttribute("org.eclipse.jetty.security.form_URI");
		Template template = Template.build(Resources.getAsString("admin/templates/login.html"));
		response.getWriter().write(template.getContent());
	}
	
}
