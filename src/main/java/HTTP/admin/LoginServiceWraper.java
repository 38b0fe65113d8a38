/*
 * A Jetty login service that keeps users in memory, seeded at start with one "admin" entry built
 * from the credential in OVWM.config. putUser wraps the principal and credential in a read-only
 * Subject and stores the resulting identity, replacing any entry with the same name.
 * ChangeCredentials calls putUser to swap the password while the server runs. login hashes the
 * supplied password with the configured salt and checks it against the stored credential.
 */
package HTTP.admin;

import java.security.Principal;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.security.Credential;

import ovwm.OVWM;

public class LoginServiceWraper extends AbstractLifeCycle implements LoginService {

	private IdentityService identityService = new DefaultIdentityService();
	/**
	 * The map is keyed by user name. It is concurrent because putUser can run on a request thread
	 * while logins read it.
	 */
	protected final ConcurrentMap<String, UserIdentity> users = new ConcurrentHashMap<>();

	@Override
	protected void doStart() throws Exception {
		super.doStart();
		putUser("admin", Credential.getCredential(OVWM.config.get("credential")));
	}

	public void putUser(String name, Credential credential) {
		Principal principal = new UserPrincipal(name, credential);
		Subject subject = new Subject();
		subject.getPrincipals().add(principal);
		subject.getPrivateCredentials().add(credential);
		subject.setReadOnly();
		UserIdentity ui = identityService.newUserIdentity(subject, principal, null);
		users.put(name, ui);
	}

	@Override
	public String getName() {
		return "Portal administration login";
	}

	public UserIdentity login(String user, Object credentials) {
		return login(user, credentials, null);
	}

	@Override
	public UserIdentity login(String user, Object credentials, ServletRequest sr) {
		// A missing name, an unknown user, or credentials that are not a String all return null,
		// which Jetty treats as a failed login.
		if (user == null) {
			return null;
		}
		UserIdentity ui = this.users.get(user);
		if (ui == null) {
			return null;
		}
		if (!(credentials instanceof String)) {
			return null;
		}
		UserPrincipal up = (UserPrincipal) ui.getUserPrincipal();
		if (up.authentificate(Credential.MD5.getCredential(credentials+OVWM.config.get("salt")))) {
			return ui;
		}
		return null;
	}

	@Override
	public boolean validate(UserIdentity ui) {
		// This checks only that the name is still registered, so an existing session stays valid
		// across a password change.
		return users.containsKey(ui.getUserPrincipal().getName());
	}

	@Override
	public IdentityService getIdentityService() {
		return identityService;
	}

	@Override
	public void setIdentityService(IdentityService is) {
		if (isRunning()) {
			throw new IllegalStateException("Running");
		}
		this.identityService = is;
	}

	@Override
	public void logout(UserIdentity ui) {}

	public class UserPrincipal implements Principal {

		private final String name;
		private final Credential credential;

		public UserPrincipal(String name, Credential credential) {
			this.name = name;
			this.credential = credential;
		}

		public boolean authentificate(Credential credential) {
			return this.credential != null && this.credential.check(credential);
		}

		@Override
		public String getName() {
			return this.name;
		}
	}

}
