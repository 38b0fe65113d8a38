/*
 * Serves the admin page shell for every GET that no more specific mapping claims. It loads the
 * index.html template, fills its ICONS slot with OVWM.ICONS_ADMIN, and writes the result.
 */
package HTTP.admin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.DefaultServlet;

import ovwm.OVWM;

import resources.Resources;
import resources.Template;

@WebServlet(urlPatterns = "/")
public class AdminServlet extends DefaultServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Template template = Template.build(Resources.getAsString("admin/templates/index.html"));
		template.append("ICONS", OVWM.ICONS_ADMIN);
		response.getWriter().write(template.getContent());
	}

}
