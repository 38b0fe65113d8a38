/*
 * Streams a CA's certificate or key file as an attachment, choosing the file from the "ca" and
 * "file" parameters. A rejected request ends with a FileNotFoundException and no body.
 */
package HTTP.admin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ovwm.OVWM;

@WebServlet(urlPatterns = "/getCert")
public class GetCertServlet extends HttpServlet {
	
	/**
	 * The name must end in ".key" or ".crt". The file "ca.key" is refused separately, in any
	 * letter case.
	 */
	private static final Pattern URL_CHARS = Pattern.compile("^[0-9a-zA-Z-_\\. ]+\\.(key|crt)$");

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (URL_CHARS.matcher(req.getParameter("file")).matches() && !req.getParameter("file").equalsIgnoreCase("ca.key")) {
			Path base = Paths.get(OVWM.PATH_CA.toString()).toAbsolutePath().normalize();
			Path target = Paths.get(OVWM.PATH_CA.toString(), req.getParameter("ca"), req.getParameter("file")).toAbsolutePath().normalize();
			// After normalising, the target must stay inside the CA directory and must not be that
			// directory itself. For example, ca ".." with file "x.crt" resolves outside base and
			// is refused.
			if (!target.startsWith(base) || target.getParent() == null || target.getParent().equals(base.getParent())) {
				throw new FileNotFoundException();
			}
			resp.setHeader("content-disposition", "attachment; filename="+req.getParameter("file"));
			Files.copy(target, resp.getOutputStream());
		} else {
			throw new FileNotFoundException();
		}
	}
	
}
