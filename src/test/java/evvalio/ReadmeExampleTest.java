/*
 * Runs the README flow end to end: a throwaway PKCS#12 from TestPki, the settings and signing
 * keystore loaded through initEnv, a file signed into an attached .p7m, then unwrapped by verifier
 * into a result stack whose single top result must carry the keystore's certificate.
 */
package evvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.TestPki;
import utility.VerifyUtils;

/** The README example: load the settings and a PKCS#12, sign a file, verify the .p7m, read the results. */
public class ReadmeExampleTest {

	@TempDir
	Path dir;

	@Test
	void signAndVerifyAsTheReadmeDoes() throws Exception {
		String p12 = dir.resolve("firma.p12").toString();
		X509Certificate cert = TestPki.firma(p12)[0];
		Path doc = Files.writeString(dir.resolve("documento.txt"), "contenuto da firmare");

		// The settings file comes first, then the keystore with its password, type and provider;
		// the relative path is resolved against the working directory.
		initEnv.loadEnv(new File("conf/Evvalio.properties").getAbsolutePath());
		initEnv.loadSignEnv(p12, "1234", "PKCS12", "BC", null);
		signer.sign(doc.toString(), doc + ".p7m");

		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		verifier.desecure(doc + ".p7m", dir.resolve("sbustato.txt").toString(), pila);
		Vector errori = new Vector();
		// errori is filled only to make a failure message readable; the assertions read the stack
		// itself.
		VerifyUtils.getVerifyResults(pila.copia(), errori);

		assertEquals("contenuto da firmare", Files.readString(dir.resolve("sbustato.txt")));
		assertEquals(0, pila.firmeInErrore(), "errori: " + errori);
		RisultatiVerifica[] r = pila.topRisultati();
		assertEquals(1, r.length);
		assertEquals(cert, r[0].getSignerCert());
	}
}
