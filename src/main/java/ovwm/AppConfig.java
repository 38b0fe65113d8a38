/*
 * Application settings at version 1: upgrading from version 0 creates a random salt and an admin
 * credential, and a password change re-derives the credential.
 */
package ovwm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;

import org.eclipse.jetty.util.security.Credential;

import utils.Utils;

public class AppConfig extends Config {

    public AppConfig(String path) throws IOException {
        super(path);
    }
    
    
    public AppConfig(Path path) throws IOException {
        super(path);
    }

    public AppConfig(File file) throws IOException {
        super(file);
    }
    
    
    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public void update(int version) throws IOException {
        if(version == 0)
        {
            // The 32-byte SecureRandom salt is stored in Base64. The credential is Jetty's MD5
            // digest of the password followed by the salt, with admin as the first password.
            SecureRandom random = new SecureRandom();
            byte bytes[] = new byte[32];
            random.nextBytes(bytes);
            String salt = Utils.base64encode(bytes);
            this.set("salt", salt);
            this.set("credential", Credential.MD5.digest("admin"+salt));
        }
    }
    
    public void changeAdminCredential(String newPassword)
            throws IOException
    {
        this.set("credential", Credential.MD5.digest(newPassword+this.get("salt")));
    }
    
}
