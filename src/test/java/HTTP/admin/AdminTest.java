/*
 * Exercises the admin servlets end to end: form login, adding servers and CAs, issuing,
 * downloading and deleting certificates, deleting CAs, and changing the password. All tests share
 * one running program and its data folder, so each test uses its own CA and server names. The
 * session cookie from the login before each test carries into the multipart posts sent through
 * Running. Replies are JSON text, checked for messages and redirect values.
 */
package HTTP.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.cert.X509CertificateHolder;
import org.junit.Before;
import org.junit.Test;

import ovwm.OVWM;
import ovwm.Running;
import ovwm.ServerManager.CertGenerator;

public class AdminTest {

    /**
     * Holds ca.crt with its matching ca.key, plus other.key, which does not match that
     * certificate.
     */
    private static final Path DATA = Paths.get("src/test/resources");

    /**
     * Runs before every test, and its assertion requires the password to still be "admin".
     */
    @Before
    public void logIn() throws Exception {
        Running.start();
        assertTrue(login("admin").body().contains("data-call=\"addServer\""));
    }

    static HttpResponse<String> login(String password) throws Exception {
        // Posts the form-login fields. Because the client follows redirects, a success ends on the
        // admin page and a refusal ends on /admin/login.
        return Running.client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + Running.port + "/admin/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("j_username=admin&j_password=" + password)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    static String addCa(String name, String key) throws Exception {
        // The key and certificate are byte arrays, so Running.post sends them as file parts.
        return Running.post("/admin/addCA", Map.of("name", name,
                "key", Files.readAllBytes(DATA.resolve(key)), "certificate", Files.readAllBytes(DATA.resolve("ca.crt"))));
    }

    @Test
    public void loginRefusesWrongPasswordThenOpensAdminPage() throws Exception {
        HttpResponse<String> refused = login("wrong");
        // The refusal is detected from the final URI after redirects, not from a status code.
        assertEquals("/admin/login", refused.uri().getPath());
        assertTrue(refused.body().contains("name=\"j_password\""));

        assertTrue(login("admin").body().contains(OVWM.ICONS_ADMIN));
    }

    @Test
    public void addServerChecksNameAndConfigThenServesIt() throws Exception {
        Path config = Running.data.resolve("added.conf");
        // This config has the management directive that addServer requires. The noManagement
        // config below lacks it and must be refused.
        Files.write(config, "dev tun\nmanagement 127.0.0.1 1\n".getBytes());
        Path noManagement = Running.data.resolve("nomanagement.conf");
        Files.write(noManagement, "dev tun\n".getBytes());

        assertTrue(Running.post("/admin/addServer", Map.of("name", " ", "config", config.toString())).contains("Name cannot be empty"));
        // "Admin" is refused by a message naming "admin", so the check ignores case. The reply is
        // JSON, so the quotes in it arrive escaped.
        assertTrue(Running.post("/admin/addServer", Map.of("name", "Admin", "config", config.toString())).contains("Name cannot be \\\"admin\\\""));
        assertTrue(Running.post("/admin/addServer", Map.of("name", "a/b", "config", config.toString())).contains("invalid character"));
        assertTrue(Running.post("/admin/addServer", Map.of("name", "added", "config", config + ".missing")).contains("Config file does't exist"));
        assertTrue(Running.post("/admin/addServer", Map.of("name", "added", "config", noManagement.toString())).contains("Error reading directive management"));

        String reply = Running.post("/admin/addServer", Map.of("name", "added", "config", config.toString()));
        assertTrue(reply.contains("\"redirect\":\"#added\""));
        assertTrue(reply.contains("Server added"));
        assertTrue(Running.get("/admin/getAll").body().contains("{\"name\":\"added\",\"config\":\"" + config + "\"}"));
        // A server added this way answers under /<name>/usage straight away.
        assertEquals(200, Running.get("/added/usage").statusCode());
    }

    @Test
    public void addCaChecksNameAndKeyPair() throws Exception {
        assertTrue(addCa("bad/name", "ca.key").contains("Invalid name"));
        assertTrue(addCa("mismatch", "other.key").contains("Certificate and private key do not match"));

        // A space in the name is accepted and kept, both in the folder name and in the "ca_"
        // redirect.
        String reply = addCa("added ca", "ca.key");
        assertTrue(reply.contains("CA successfully added"));
        assertTrue(reply.contains("\"redirect\":\"ca_added ca\""));
        assertTrue(Files.isRegularFile(OVWM.PATH_CA.resolve("added ca").resolve("ca.key")));
        assertTrue(Running.get("/admin/getAll").body().contains("\"added ca\""));
    }

    @Test
    public void certificatesAreIssuedListedDownloadedAndDeleted() throws Exception {
        addCa("issuer", "ca.key");
        assertTrue(Running.post("/admin/newCert", Map.of("ca", "issuer", "name", "Carol")).contains("Certificat generated"));
        // The second identical request fails because Carol.crt now exists in the CA folder.
        assertTrue(Running.post("/admin/newCert", Map.of("ca", "issuer", "name", "Carol")).contains("A file with the same name already exist (Carol.crt)"));
        assertTrue(Running.post("/admin/newCert", Map.of("ca", "issuer", "name", "CA")).contains("Reserved name"));
        assertTrue(Running.post("/admin/newCert", Map.of("ca", "issuer", "name", "../x")).contains("invalid character"));
        assertTrue(Running.post("/admin/newCert", Map.of("ca", "nowhere", "name", "dave")).contains("Can't find CA"));
        // The listing drops extensions: Carol.crt and Carol.key appear as the single entry
        // "Carol".
        assertEquals("{\"data\":{\"certs\":[\"Carol\"]}}", Running.get("/admin/getCa?id=issuer").body());
        // An id that climbs out of the CA folder gets the same reply as an unknown CA.
        assertTrue(Running.get("/admin/getCa?id=../..").body().contains("Can't find CA"));

        HttpResponse<String> crt = Running.get("/admin/getCert?ca=issuer&file=Carol.crt");
        X509CertificateHolder cert = CertGenerator.loadAs(new ByteArrayInputStream(crt.body().getBytes()), X509CertificateHolder.class);
        X509CertificateHolder ca = CertGenerator.loadAs(Files.newInputStream(DATA.resolve("ca.crt")), X509CertificateHolder.class);
        // The issued certificate must name the CA's subject as its issuer and carry CN=Carol.
        assertEquals(ca.getSubject(), cert.getIssuer());
        assertTrue(cert.getSubject().toString().contains("CN=Carol"));
        assertNotNull(CertGenerator.getPrivate(CertGenerator.load(new ByteArrayInputStream(
                Running.get("/admin/getCert?ca=issuer&file=Carol.key").body().getBytes()))));
        HttpResponse<String> caKey = Running.get("/admin/getCert?ca=issuer&file=ca.key");
        // Downloading the CA's own key answers 500, and the body holds no PEM private key.
        assertEquals(500, caKey.statusCode());
        assertFalse(caKey.body().contains("PRIVATE KEY"));

        assertTrue(Running.post("/admin/delCert", Map.of("ca", "issuer", "cert", "Carol")).contains("Certificate deleted"));
        // After delCert the listing is an empty array.
        assertEquals("{\"data\":{\"certs\":[]}}", Running.get("/admin/getCa?id=issuer").body());
    }

    @Test
    public void certificatesHaveTheirOwnSerialsSha256SignaturesAnd2048BitKeys() throws Exception {
        // Two certificates from one CA must have different serials. The first is also checked for
        // SHA-256 with RSA and a 2048-bit modulus.
        addCa("serials", "ca.key");
        Running.post("/admin/newCert", Map.of("ca", "serials", "name", "one"));
        Running.post("/admin/newCert", Map.of("ca", "serials", "name", "two"));
        X509CertificateHolder one = CertGenerator.loadAs(Files.newInputStream(OVWM.PATH_CA.resolve("serials/one.crt")), X509CertificateHolder.class);
        X509CertificateHolder two = CertGenerator.loadAs(Files.newInputStream(OVWM.PATH_CA.resolve("serials/two.crt")), X509CertificateHolder.class);
        assertNotEquals(one.getSerialNumber(), two.getSerialNumber());
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, one.getSignatureAlgorithm().getAlgorithm());
        assertEquals(2048, RSAPublicKey.getInstance(one.getSubjectPublicKeyInfo().parsePublicKey()).getModulus().bitLength());
    }

    @Test
    public void concurrentCallsEachGetTheirOwnReply() throws Exception {
        addCa("busy", "ca.key");
        Running.post("/admin/newCert", Map.of("ca", "busy", "name", "frank"));
        addCa("idle", "ca.key");
        List<CompletableFuture<HttpResponse<String>>> replies = new ArrayList<>();
        // Even-numbered requests ask for busy, which holds frank, and odd-numbered ones ask for
        // idle, which holds nothing. Each reply must match its own id, so the check fails if
        // replies get mixed between concurrent requests.
        for (int i = 0; i < 200; i++) {
            replies.add(Running.getAsync("/admin/getCa?id=" + (i % 2 == 0 ? "busy" : "idle")));
        }
        for (int i = 0; i < 200; i++) {
            assertEquals(i % 2 == 0 ? "{\"data\":{\"certs\":[\"frank\"]}}" : "{\"data\":{\"certs\":[]}}", replies.get(i).get().body());
        }
    }

    @Test
    public void delCaDeletesTheCaFolder() throws Exception {
        addCa("doomed", "ca.key");
        // A certificate is issued first, so the folder holds more files than the CA's own when it
        // is deleted.
        Running.post("/admin/newCert", Map.of("ca", "doomed", "name", "erin"));

        String reply = Running.post("/admin/delCa", Map.of("ca", "doomed"));
        assertTrue(reply.contains("CA deleted"));
        assertTrue(reply.contains("\"redirect\":\"#\""));
        assertFalse(Files.exists(OVWM.PATH_CA.resolve("doomed")));
        assertFalse(Running.get("/admin/getAll").body().contains("doomed"));
        // A second delete gets the unknown-CA reply because the folder is gone.
        assertTrue(Running.post("/admin/delCa", Map.of("ca", "doomed")).contains("Can't find CA"));
    }

    @Test
    public void changedPasswordLogsInAtOnce() throws Exception {
        // These three calls are refused in turn for an unmatched confirmation, a blank new
        // password and a wrong old password.
        assertTrue(Running.post("/admin/changeCredentials", Map.of("oldPassword", "admin", "newPassword", "a", "newPassword2", "b")).contains("You must confirme the new password"));
        assertTrue(Running.post("/admin/changeCredentials", Map.of("oldPassword", "admin", "newPassword", " ", "newPassword2", " ")).contains("Invalid password format"));
        assertTrue(Running.post("/admin/changeCredentials", Map.of("oldPassword", "wrong", "newPassword", "new", "newPassword2", "new")).contains("Incorrect password"));

        assertTrue(Running.post("/admin/changeCredentials", Map.of("oldPassword", "admin", "newPassword", "new", "newPassword2", "new")).contains("Password changed"));
        // After the change the old password lands back on the login page, while the new one logs
        // in at once.
        assertEquals("/admin/login", login("admin").uri().getPath());
        assertTrue(login("new").body().contains("data-call=\"addServer\""));
        // Restores "admin", which the login before every other test relies on.
        assertTrue(Running.post("/admin/changeCredentials", Map.of("oldPassword", "new", "newPassword", "admin", "newPassword2", "admin")).contains("Password changed"));
    }
}
