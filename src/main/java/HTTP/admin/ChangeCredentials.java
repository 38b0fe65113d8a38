/*
 * Changes the admin password. The new password must be typed twice identically and must not be
 * blank, and the old password must match the stored credential. The new credential is then written
 * through OVWM.config and pushed into the running LoginServiceWraper, so later logins use it.
 */
package HTTP.admin;

import HTTP.JSONException;
import HTTP.JSONServlet;

import java.io.IOException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.util.security.Credential;

import ovwm.OVWM;

@MultipartConfig
@WebServlet(urlPatterns = "/changeCredentials")
public class ChangeCredentials extends JSONServlet {

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		if (!request.getParameter("newPassword").equals(request.getParameter("newPassword2"))) {
			throw new JSONException("You must confirme the new password");
		}
		if (!checkPasswordFormat(request.getParameter("newPassword"))) {
			throw new JSONException("Invalid password format");
		}
		if (!checkActualPassword(request.getParameter("oldPassword"))) {
			throw new JSONException("Incorrect password");
		}
		try {
			OVWM.config.changeAdminCredential(request.getParameter("newPassword"));
			((LoginServiceWraper) SecurityHandler.getCurrentSecurityHandler().getLoginService()).putUser("admin", Credential.getCredential(OVWM.config.get("credential")));
		} catch (IOException ex) {
			throw new JSONException("Error while changing password");
		}
		setSucces("Password changed");
	}

	private boolean checkActualPassword(String password) {
		if (password == null) return false;
		Credential credential = Credential.getCredential(OVWM.config.get("credential"));
		// The stored value is compared with the MD5 of the password followed by the configured
		// salt, the same scheme LoginServiceWraper uses at login.
		return credential.check(Credential.MD5.getCredential(password+OVWM.config.get("salt")));
	}

	private boolean checkPasswordFormat(String password) {
		if (password == null) return false;
		if (password.trim().isEmpty()) return false;
		return true;
	}

}
