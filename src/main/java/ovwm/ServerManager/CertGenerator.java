/*
 * Issues CA-signed client certificates and writes the certificate and its key as PEM text.
 * createClient reads the CA certificate and key through load, loadAs and getPrivate, generates a
 * fresh RSA key pair, builds the subject via getName, signs the certificate, and emits both parts
 * through write. check tests whether a private key matches a certificate by a sign-and-verify
 * round trip. The only shared state is the Bouncy Castle provider used for key generation and CA
 * signing.
 */
package ovwm.ServerManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public class CertGenerator {

    /**
     * Passed explicitly to the key generator and the signer, so neither needs this provider
     * registered in Security.
     */
    private static final Provider PROVIDER = new BouncyCastleProvider();

    /**
     * Both inputs must be PEM, and only the first object of each is read. The CA key may be in
     * traditional or PKCS#8 form. Both outputs end up closed, and the new private key is written
     * as unencrypted PKCS#8.
     */
    public static void createClient(String name, InputStream caPrivateKeyStream, InputStream caCertStream, OutputStream crt, OutputStream key) throws IOException, OperatorCreationException, NoSuchAlgorithmException {
        // Load CA
        X509CertificateHolder ca = loadAs(caCertStream, X509CertificateHolder.class);

        // Generate client keys
        KeyPair keyPair = genKeyPair();

        // Sign with the CA private key
        PrivateKey caPK = getPrivate(load(caPrivateKeyStream));
        // SHA256withRSA needs an RSA CA key for this signer to build.
        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider(PROVIDER).build(caPK);

        SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded());

        Calendar cal = Calendar.getInstance();
        // Validity runs from now to the same instant ten years on.
        cal.add(Calendar.YEAR, 10);
        // The issuer is the CA subject, and the serial is a random non-negative 64-bit value. The
        // extensions mark the certificate as an end entity, add subject and authority key
        // identifiers, and restrict use to digital signatures for TLS client authentication. None
        // of them is critical.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
                ca.getSubject(),
                new BigInteger(64, new SecureRandom()),
                new Date(),
                cal.getTime(),
                getName(name, ca.getSubject()),
                publicKeyInfo
        )
                .addExtension(Extension.basicConstraints, false, new BasicConstraints(false))
                .addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keyPair.getPublic()))
                .addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca.getSubjectPublicKeyInfo()))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))
                .addExtension(Extension.keyUsage, false, new KeyUsage(KeyUsage.digitalSignature));
        X509CertificateHolder certificateHolder = builder.build(contentSigner);

        // write closes crt itself through its writers, so the certificate is complete before the
        // key is written.
        write(crt, new PemObject("CERTIFICATE", certificateHolder.getEncoded()));
        crt.close();
        write(key, new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
        key.close();
    }

    /**
     * Signs 20 random bytes with the key and verifies them with the certificate's public key, so
     * true means the two form a pair. The algorithm name comes from the key; for example, an RSA
     * key gives SHA1withRSA. Each checked failure is logged at SEVERE and yields false instead of
     * an exception.
     */
    public static boolean check(PrivateKey key, X509CertificateHolder certificateHolder) {
        byte[] data = new byte[20];
        new Random().nextBytes(data);
        try {
            // Signature.initVerify takes a JCA Certificate, so the holder has to be converted
            // first.
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(certificateHolder);
            Signature signer = Signature.getInstance("SHA1with" + key.getAlgorithm());
            signer.initSign(key);
            signer.update(data);
            byte[] signed = signer.sign();

            Signature checker = Signature.getInstance("SHA1with" + key.getAlgorithm());
            checker.initVerify(certificate);
            checker.update(data);
            return checker.verify(signed);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CertGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException ex) {
            Logger.getLogger(CertGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SignatureException ex) {
            Logger.getLogger(CertGenerator.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(CertGenerator.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    /**
     * Loads a cert or priv key stream from PEM file
     *
     * @param input input stream
     * @return Object (X509CertificateHolder, PEMKeyPair or PrivateKeyInfo)
     * @throws IOException
     */
    public static Object load(InputStream input) throws IOException {
        // The caller keeps ownership of input, which is not closed here. readObject returns null
        // when no PEM object is found.
        Reader reader = new InputStreamReader(input);
        PEMParser parser = new PEMParser(reader);
        return parser.readObject();
    }

    /**
     * Loads a cert or priv key stream from PEM file, cast to the expected type
     *
     * @param <T>
     * @param input input stream
     * @param type expected type
     * @return the loaded object
     * @throws IOException
     */
    public static <T> T loadAs(InputStream input, Class type) throws IOException {
        // The type argument is not consulted and the cast is unchecked, so a mismatch surfaces as
        // ClassCastException only where the caller assigns the result.
        return (T) load(input);
    }

    /**
     * Extracts the PrivateKey from PEMKeyPair or PrivateKeyInfo
     *
     * @param keyInfo Can be PEMKeyPair or PrivateKeyInfo
     * @return the private key, or null for any other type
     * @throws PEMException
     */
    public static PrivateKey getPrivate(Object keyInfo) throws PEMException {
        // Traditional blocks such as BEGIN RSA PRIVATE KEY parse to a key pair, and only its
        // private half is converted.
        if (keyInfo instanceof PEMKeyPair) {
            PEMKeyPair kp = (PEMKeyPair) keyInfo;
            return new JcaPEMKeyConverter().getPrivateKey(kp.getPrivateKeyInfo());
        }
        // Unencrypted PKCS#8 BEGIN PRIVATE KEY blocks, the form this class writes, parse to
        // PrivateKeyInfo.
        if (keyInfo instanceof PrivateKeyInfo) {
            PrivateKeyInfo ki = (PrivateKeyInfo) keyInfo;
            return new JcaPEMKeyConverter().getPrivateKey(ki);
        }
        return null;
    }

    /**
     * Keeps each CA RDN whose first attribute is not CN, in order, and then appends CN=id. For
     * example, a CA named C=FR, O=Example, CN=Root with id alice gives C=FR, O=Example, CN=alice.
     */
    private static X500Name getName(String id, X500Name ca) {
        Collection<RDN> rdns = new LinkedList<>();
        for (RDN rdn : ca.getRDNs()) {
            if (!rdn.getFirst().getType().equals(BCStyle.CN)) {
                rdns.add(rdn);
            }
        }
        rdns.add(new RDN(BCStyle.CN, new DERUTF8String(id)));
        return new X500Name(rdns.toArray(new RDN[rdns.size()]));
    }

    public static void writeCertificate(OutputStream os, X509CertificateHolder certificateHolder) throws IOException {
        write(os, new PemObject("CERTIFICATE", certificateHolder.getEncoded()));
    }

    public static void writePrivateKey(OutputStream os, PrivateKey pk) throws IOException {
        write(os, new PemObject("PRIVATE KEY", pk.getEncoded()));
    }

    /**
     * Closing the writers also closes os, so each call consumes its stream and two objects cannot
     * be written to one stream this way.
     */
    private static void write(OutputStream os, PemObject pemObject) throws IOException {
        try (OutputStreamWriter osw = new OutputStreamWriter(os);
                PemWriter pemWriter = new PemWriter(osw);) {
            pemWriter.writeObject(pemObject);
            pemWriter.flush();
        }
    }

    /**
     * Generates 2048-bit RSA keys from the Bouncy Castle provider.
     */
    private static KeyPair genKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
        generator.initialize(2048, new SecureRandom());
        return generator.generateKeyPair();
    }
}
