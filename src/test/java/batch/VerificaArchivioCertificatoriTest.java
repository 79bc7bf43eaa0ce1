/*
 * Signs an archive with a test key and runs VerificaArchivioCertificatori on it in a separate JVM,
 * checking its exit code and its failure message. It then repeats the verification in process with
 * verifier.desecure and reads the results. The signer trust check passes, but certificate error 90
 * is reported, and that error is what the program's failure rests on.
 */
package batch;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.signer;
import evvalio.verifier;
import testutil.TestPki;
import testutil.TestStore;
import utility.Errors;
import utility.VerifyUtils;

/** The certifiers' archive signed by a trusted signer who is not the certifiers' one: the program says so and exits 1. */
public class VerificaArchivioCertificatoriTest {

	@Test
	void archivioFirmatoDaAltriNonSuperaLaVerifica(@TempDir Path dir) throws Exception {
		KeyPair caK = TestPki.keyPair(), k = TestPki.keyPair();
		X509Certificate ca = TestPki.ca("C=IT,O=Prova,CN=Prova Root", caK);
		// The policy text defines the VER_DIGITPA and VER_MARCATEMPORALE entries that the
		// in-process check passes to desecure.
		TestStore.init(dir, "VER_DIGITPA=DIGITPA,cnipa\nVER_MARCATEMPORALE=MARCA,cnipa\n", ca);
		X509Certificate cert = TestPki.user("C=IT,CN=ROSSI MARIO", k.getPublic(), ca, caK.getPrivate(), KeyUsage.nonRepudiation);
		TestPki.p12(dir + "/firma.p12", "1234", "firma", k.getPrivate(), cert, ca);
		// The signing environment has to be loaded from the PKCS12 file before signer.sign can
		// produce the .p7m.
		initEnv.loadSignEnv(dir + "/firma.p12", "1234", "PKCS12", "BC", null);
		Files.writeString(dir.resolve("ca33.zip"), "archivio dei certificatori");
		signer.sign(dir + "/ca33.zip", dir + "/ca33.zip.p7m");

		// A child process makes the program's exit code readable through waitFor; it uses the
		// test's own java and classpath, and stderr is merged so out holds all the output.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"batch.VerificaArchivioCertificatori", dir + "/ca33.zip.p7m", dir + "/Evvalio.properties", dir + "/Policy.properties", "1234")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// The expected exit code is 1, and out is the failure message.
		assertEquals(1, p.waitFor(), out);
		assertTrue(out.contains("VERIFICA DI " + dir + "/ca33.zip.p7m FALLITA"), out);

		// the same verification as the program's: trusted, but the fingerprint is reported not verified
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		verifier.desecure(dir + "/ca33.zip.p7m", dir + "/ca33.zip", pila, "VER_DIGITPA", "VER_MARCATEMPORALE", null, parameters.SYSTEM_DATE, false, true,
				true, false, 0, false, 2, null);
		assertEquals(0, pila.copia().topRisultati()[0].getVerifyChecks().getSignerTrustCodeCheck());
		Vector errori = new Vector();
		VerifyUtils.getVerifyResults(pila, errori);
		// Code 90 must be among the certificate error codes of the first Errors entry that
		// getVerifyResults fills.
		assertTrue(Arrays.asList(((Errors) errori.get(0)).getCodiciErroriCertificato()).contains(90));
	}
}
