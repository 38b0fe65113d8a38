/*
 * Manages certificate authorities kept as subdirectories of OVWM.PATH_CA, each holding ca.crt and
 * ca.key plus client certificate pairs named <name>.crt and <name>.key. getCa checks a directory
 * name, opens both CA files and hands them to the constructor, which loads them through
 * CertGenerator and refuses a pair that CertGenerator.check rejects. getCa then sets the name.
 * Listing, creating and deleting client certificates build their paths from that name, so it must
 * be set first. Paths built from caller input are checked with isInside before any file is opened
 * or removed.
 */
package ovwm.ca;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.OperatorCreationException;

import ovwm.OVWM;
import ovwm.ServerManager.CertGenerator;

public class CA {

    /**
     * Fixed file names inside every CA directory. Their base name "ca" is why getCerts leaves out
     * "ca".
     */
    public static final String FILE_CA = "ca.crt";
    public static final String FILE_KEY = "ca.key";

    private final X509CertificateHolder certificateHolder;
    private final PrivateKey pk;
    /**
     * Directory under OVWM.PATH_CA. It stays null for a CA built straight from streams until
     * setName is called.
     */
    private String name;

    public static CA getCa(final String name) throws CAException {
        // A name such as "../other" normalizes to a path outside the storage root, so it is
        // rejected before any file is opened.
        if (!isInside(OVWM.PATH_CA, Paths.get(OVWM.PATH_CA.toString(), name))) {
            throw new CAException("Can't find CA");
        }
        try {
            final CA ca = new CA(
                    new FileInputStream(Paths.get(OVWM.PATH_CA.toString(), name, FILE_KEY).toFile()),
                    new FileInputStream(Paths.get(OVWM.PATH_CA.toString(), name, FILE_CA).toFile()));
            // The constructor only sees streams, so the directory name is attached afterwards.
            // Without it, getCerts returns null.
            ca.setName(name);
            return ca;
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CA.class.getName()).log(Level.SEVERE, null, ex);
            throw new CAException("Can't find CA");
        }
    }

    /**
     * The certificate is loaded before the key, and each failure gives its own message. A stream
     * is closed here only after it loads successfully.
     */
    public CA(final InputStream privateKeyInputStream, final InputStream certificatHolderInputStream) throws CAException {

        try {
            certificateHolder = CertGenerator.loadAs(certificatHolderInputStream, X509CertificateHolder.class);
            certificatHolderInputStream.close();
        } catch (IOException ex) {
            Logger.getLogger(CA.class.getName()).log(Level.SEVERE, null, ex);
            throw new CAException("Error loading CA file");
        }
        try {
            pk = CertGenerator.getPrivate(CertGenerator.load(privateKeyInputStream));
            privateKeyInputStream.close();
        } catch (IOException ex) {
            Logger.getLogger(CA.class.getName()).log(Level.SEVERE, null, ex);
            throw new CAException("Error loading key file");
        }

        // Two files that each load correctly are still refused unless CertGenerator.check reports
        // that they belong together.
        if (!CertGenerator.check(pk, certificateHolder)) {
            throw new CAException("Certificate and private key do not match");
        }
    }

    protected void setName(final String name) {
        this.name = name;
    }

    /**
     * The target directory may differ from name. FileOutputStream truncates any ca.crt or ca.key
     * already there.
     */
    public void save(final String dir) throws IOException {
        final Path path = Paths.get(OVWM.PATH_CA.toString(), dir);
        if (!isInside(OVWM.PATH_CA, path)) {
            throw new IOException("Invalid CA directory : " + dir);
        }
        // Creates missing parent directories and does not fail when the directory already exists.
        Files.createDirectories(path);

        // try-with-resources closes each stream even when writing throws. The certificate is
        // written before the key.
        try (final OutputStream caStream = new FileOutputStream(Paths.get(path.toString(), FILE_CA).toFile())) {
            CertGenerator.writeCertificate(caStream, certificateHolder);

        }
        try (final OutputStream pkStream = new FileOutputStream(Paths.get(path.toString(), FILE_KEY).toFile())) {
            CertGenerator.writePrivateKey(pkStream, pk);
        }

    }

    /**
     * Returns null when no name is set. Each name is the one its .key and .crt files carry.
     */
    public Collection<String> getCerts() {
        if (name == null) {
            return null;
        }
        final Collection<String> certNames = new LinkedList<>();

        // The listing also contains subdirectories and other files. Only names ending in ".key" go
        // on to matching.
        final File files[] = Paths.get(OVWM.PATH_CA.toString(), name).toFile().listFiles();
        for (File file : files) {
            String filename = file.getName();
            if (filename.endsWith(".key")) {
                // For example, "client1.key" becomes "client1", which is then paired with
                // "client1.crt".
                filename = filename.substring(0, filename.lastIndexOf(".key"));
                // the CA's own key pair is not a client certificate
                if (certMatchKey(files, filename) && !filename.equals("ca")) {
                    certNames.add(filename);
                }
            }
        }
        return certNames;
    }

    /**
     * Both paths are made absolute and normalized, so ".." segments are resolved before comparing.
     * Path.startsWith compares whole name elements, so "/ca2" is not inside "/ca". A path equal to
     * the root counts as inside.
     */
    private static boolean isInside(final Path base, final Path path) {
        final Path root = base.toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(root);
    }

    /**
     * The name is compared as the .key file carries it.
     */
    private boolean certMatchKey(File files[], final String name) {
        // This is a linear scan over the listing getCerts already holds, so no extra disk access
        // is needed per key.
        for (File file : files) {
            if (file.getName().equals(name + ".crt")) {
                return true;
            }

        }
        return false;
    }

    public void createClientCert(final String certName) throws CAException {

        final File fileCert = Paths.get(OVWM.PATH_CA.toString(), name, certName + ".crt").toFile();
        final File fileKey = Paths.get(OVWM.PATH_CA.toString(), name, certName + ".key").toFile();
        final Path caDir = Paths.get(OVWM.PATH_CA.toString(), name);
        // A name like "../other/x" stays under OVWM.PATH_CA but leaves this CA's directory, so it
        // fails the caDir checks.
        if (!isInside(OVWM.PATH_CA, caDir) || !isInside(caDir, fileCert.toPath()) || !isInside(caDir, fileKey.toPath())) {
            throw new CAException("Invalid certificate name : " + certName);
        }
        // FileOutputStream would truncate an existing certificate or key, so any clash with either
        // file is refused first.
        if (fileCert.exists()) {
            throw new CAException("A file with the same name already exist (" + fileCert.getName() + ")");
        } else if (fileKey.exists()) {
            throw new CAException("A file with the same name already exist (" + fileKey.getName() + ")");
        }
        // The output files are created when these streams open, before CertGenerator.createClient
        // runs. A missing CA file surfaces as FileNotFoundException and is reported through the
        // IOException branch.
        try (final OutputStream OSCert = new FileOutputStream(fileCert);
                final OutputStream OSKey = new FileOutputStream(fileKey);
                final FileInputStream caKeyInputStream = new FileInputStream(Paths.get(OVWM.PATH_CA.toString(), name, CA.FILE_KEY).toFile());
                final FileInputStream caCertInputStream = new FileInputStream(Paths.get(OVWM.PATH_CA.toString(), name, CA.FILE_CA).toFile());) {
            CertGenerator.createClient(certName, caKeyInputStream, caCertInputStream,
                    OSCert, OSKey);

        } catch (IOException | OperatorCreationException ex) {
            Logger.getLogger(CA.class.getName()).log(Level.SEVERE, null, ex);
            throw new CAException("Error creating certificate : " + ex.getMessage());
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CA.class.getName()).log(Level.SEVERE, null, ex);
            throw new CAException("Can't create certificate with this CA");
        }

    }

    public void delCert(final String certName) throws CAException {
        // Uses the same containment checks as createClientCert, so a name cannot point outside
        // this CA's directory.
        final Path caDir = Paths.get(OVWM.PATH_CA.toString(), name);
        if (!isInside(OVWM.PATH_CA, caDir)
                || !isInside(caDir, Paths.get(caDir.toString(), certName + ".crt"))
                || !isInside(caDir, Paths.get(caDir.toString(), certName + ".key"))) {
            throw new CAException("Invalid certificate name : " + certName);
        }
        try {
            // A missing .crt is tolerated. Files.delete on the key throws NoSuchFileException when
            // the key is absent, and that becomes a CAException.
            Files.deleteIfExists(
                    Paths.get(OVWM.PATH_CA.toString(), name, certName + ".crt"));
        } catch (IOException ex) {
            Logger.getLogger(CA.class.getName()).log(Level.SEVERE, null, ex);
            throw new CAException("Error deleting " + certName + ".crt");
        }
        try {
            Files.delete(
                    Paths.get(OVWM.PATH_CA.toString(), name, certName + ".key"));
        } catch (IOException ex) {
            Logger.getLogger(CA.class.getName()).log(Level.SEVERE, null, ex);
            throw new CAException("Error deleting " + certName + ".key");
        }
    }

    /**
     * Every direct subdirectory of OVWM.PATH_CA counts as a CA name, whether or not it holds
     * ca.crt. The TreeSet returns the names sorted.
     */
    public static Collection<String> getCas() {
        final Collection<String> cas = new TreeSet<>();
        for (File file : OVWM.PATH_CA.toFile().listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();

            }
        })) {
            cas.add(file.getName());
        }
        return cas;
    }
}
