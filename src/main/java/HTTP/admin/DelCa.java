/*
 * Deletes a CA's folder and the files in it when the admin page posts the CA name, then replies
 * with JSON holding a success message and a redirect to "#".
 */
package HTTP.admin;

import HTTP.JSONException;
import HTTP.JSONServlet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ovwm.OVWM;
import ovwm.ca.CA;

@MultipartConfig
@WebServlet(urlPatterns = "/delCa")
public class DelCa extends JSONServlet {

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		// The result is unused. The call makes an unknown name fail before anything is deleted,
		// which the delCa test sees as a "Can't find CA" reply.
		CA.getCa(request.getParameter("ca"));
		Path dir = Paths.get(OVWM.PATH_CA.toString(), request.getParameter("ca"));
		try {
			// Files.delete refuses a directory that still holds entries, so each file inside is
			// removed before the folder itself.
			for (File file : dir.toFile().listFiles()) {
				Files.delete(file.toPath());
			}
			Files.delete(dir);
		} catch (IOException ex) {
			throw new JSONException("Error deleting CA " + request.getParameter("ca"));
		}
		res.put("redirect", "#");
		setSucces("CA deleted");
	}

}
