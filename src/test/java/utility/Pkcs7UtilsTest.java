package utility;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.signer;
import evvalio.verifier;
import testutil.TestPki;

/** A detached signature of signer.streamSign, made encapsulated by Pkcs7Utils.DetachedToEncapsulated, verifies. */
public class Pkcs7UtilsTest {

	@TempDir
	Path dir;

	@Test
	void detachedToEncapsulatedVerifies() throws Exception {
		KeyPair caKey = TestPki.keyPair(), key = TestPki.keyPair();
		X509Certificate ca = TestPki.ca("C=IT,O=Test CA,CN=Test CA", caKey);
		X509Certificate cert = TestPki.user("C=IT,CN=ROSSI MARIO", key.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		String p12 = dir.resolve("firma.p12").toString();
		TestPki.p12(p12, "1234", "firma", key.getPrivate(), cert, ca);
		String doc = Files.writeString(dir.resolve("doc.txt"), "dati da firmare").toString();

		initEnv.loadEnv(new File("conf/Evvalio.properties").getAbsolutePath());
		initEnv.loadSignEnv(p12, "1234", "PKCS12", "BC", null);
		signer.streamSign(doc, doc + ".det.p7m", false);
		try (FileInputStream data = new FileInputStream(doc); FileInputStream det = new FileInputStream(doc + ".det.p7m");
				FileOutputStream enc = new FileOutputStream(doc + ".p7m")) {
			Pkcs7Utils.DetachedToEncapsulated(data, det, enc);
		}

		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		verifier.desecure(doc + ".p7m", doc + ".out", pila);
		assertEquals("dati da firmare", Files.readString(Path.of(doc + ".out")));
		assertEquals(0, pila.firmeInErrore());
		assertEquals(cert, pila.topRisultati()[0].getSignerCert());
	}
}
