/*
 * Makes a signing PKCS#12, writes settings whose SIGNKEY points to it, and runs Pkcs7Utils.main,
 * which writes a detached and an encapsulated .p7m in the working directory. The detached one must
 * carry no content, and the encapsulated one must verify with the document text and the same
 * signer. It then checks that a write failure during DetachedToEncapsulated is thrown. Both output
 * files are deleted in finally.
 */
package utility;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evvalio.PilaRisultatiVerifica;
import evvalio.verifier;
import testutil.TestPki;

/** The program Pkcs7Utils: a detached signature with the SIGNKEY of the settings, and its encapsulated form, that verifies. */
public class Pkcs7UtilsTest {

	@TempDir
	Path dir;

	@Test
	void mainWritesADetachedAndAnEncapsulatedSignature() throws Exception {
		String p12 = dir.resolve("firma.p12").toString();
		X509Certificate cert = TestPki.firma(p12)[0];
		String doc = Files.writeString(dir.resolve("doc.txt"), "dati da firmare").toString();
		Path settings = Files.writeString(dir.resolve("Evvalio.properties"),
				Files.readString(Path.of("conf/Evvalio.properties")).replace("SIGNKEY=conf/firma.p12", "SIGNKEY=" + p12));
		// Relative paths in the working directory, not in dir, so they must be deleted in finally.
		Path det = Path.of("test_detached.txt.p7m"), enc = Path.of("test_encapsulated.txt.p7m");
		try {
			Pkcs7Utils.main(new String[] { settings.toString(), "-", doc, "1234" });
			// A detached signature carries no content, so getSignedContent gives null.
			assertNull(new CMSSignedData(Files.readAllBytes(det)).getSignedContent(), "detached");
			PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
			verifier.desecure(enc.toString(), doc + ".out", pila);
			assertEquals("dati da firmare", Files.readString(Path.of(doc + ".out")));
			assertEquals(0, pila.firmeInErrore());
			assertEquals(cert, pila.topRisultati()[0].getSignerCert());

			// disco pieno quando si scrivono certificati e firmatari, alla chiusura
			OutputStream pieno = new OutputStream() {
				int n;
				// Fails on the 201st byte, so the first 200 bytes are accepted and the failure
				// comes later in the write.
				public void write(int b) throws IOException { if (++n > 200) throw new IOException("disco pieno"); }
			};
			assertThrows(IOException.class, () -> Pkcs7Utils.DetachedToEncapsulated(new ByteArrayInputStream(Files.readAllBytes(Path.of(doc))),
					new ByteArrayInputStream(Files.readAllBytes(det)), pieno));
		} finally {
			Files.deleteIfExists(det);
			Files.deleteIfExists(enc);
		}
	}
}
