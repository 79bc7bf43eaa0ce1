/*
 * Runs the cert store command-line programs against one store built in a temporary folder. The
 * setup imports two test CAs into the CNIPA folder with AggiornaCertStore.main. The tests then
 * read the files it wrote, list the store and check its integrity. The folder, settings and CAs
 * are static and shared by every test, so the integrity test puts back the original bytes in
 * finally blocks, and the failing-index test deletes its own folder.
 */
package batch;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import certstore.CertsStore;
import certstore.listCertStore;
import evvalio.CertificateUtils;
import evvalio.parameters;
import testutil.TestPki;
import testutil.TestStore;

/** The cert store programs as run from the command line: build a store, list it, check it. */
public class CertStoreProgramsTest {

	@TempDir
	static Path dir;
	static String settings, policy;
	static X509Certificate ca1, ca2;

	@BeforeAll
	static void aggiorna() throws Exception {
		// settings holds the path that TestStore.env returns and is passed to each program as its
		// settings argument; the policy file sits in the same folder.
		settings = TestStore.env(dir);
		policy = dir + "/Policy.properties";
		ca1 = TestPki.ca("C=IT,O=Test,CN=Test CA", TestPki.keyPair());
		ca2 = TestPki.ca("C=IT,O=Altra,CN=Altra CA", TestPki.keyPair());
		// The arguments are the folder name, the CA source that TestStore.cas builds, the
		// password, the settings and the policy; every test relies on this single run.
		AggiornaCertStore.main(new String[] { "CNIPA", TestStore.cas(dir.resolve("cas"), ca1, ca2), "1234", settings, policy });
	}

	/**
	 * The path of a CA's file in the store: its subject key id followed by ".cer".
	 */
	static Path file(X509Certificate ca) throws Exception {
		// ids are made from the DN as Bouncy Castle renders it
		X509Certificate bc = CertificateUtils.makeX509Cert(ca.getEncoded());
		return dir.resolve("CertStore/CA/CNIPA/" + CertificateUtils.getCertificateId(bc, parameters.TIPO_SUBJECT_KEYID) + ".cer");
	}

	@Test
	void aggiornaCertStoreImportsTheCAsAndSignsTheIndex() throws Exception {
		// Each stored file must hold the CA's encoding byte for byte.
		assertArrayEquals(ca1.getEncoded(), Files.readAllBytes(file(ca1)));
		assertArrayEquals(ca2.getEncoded(), Files.readAllBytes(file(ca2)));
		CertsStore cs = new CertsStore("CNIPA");
		// loadCA returns 0 when the index loads with the password, and the index has one entry for
		// each imported CA.
		assertEquals(0, cs.loadCA("1234"));
		assertEquals(2, cs.getIndex().getSize());
	}

	@Test
	void listCertStoreListsTheCAs() throws Exception {
		String out = TestStore.printed(() -> listCertStore.main(new String[] { "CNIPA", "1234", settings, policy }));
		// out is also the failure message, so a failing run shows the whole listing.
		assertTrue(out.contains("C=IT,O=Test,CN=Test CA") && out.contains("C=IT,O=Altra,CN=Altra CA"), out);
	}

	@Test
	void checkIntegrityCertStoreFindsASwappedCertificate() throws Exception {
		String[] args = { dir + "/CertStore", settings, policy, "1234" };
		// On the untouched store, the printed output ends in OK.
		assertTrue(TestStore.printed(() -> CheckIntegrityCertStore.main(args)).trim().endsWith("OK"));
		byte[] orig = Files.readAllBytes(file(ca1));
		// ca2's bytes are a valid certificate, but under ca1's id the check must print KO.
		Files.write(file(ca1), ca2.getEncoded());
		try {
			assertTrue(TestStore.printed(() -> CheckIntegrityCertStore.main(args)).trim().endsWith("KO"));
		} finally {
			Files.write(file(ca1), orig);
		}
		// one byte more in the signed index
		Path index = dir.resolve("CertStore/CA/CNIPA/index");
		orig = Files.readAllBytes(index);
		// A single zero byte appended is enough for the check to print KO.
		Files.write(index, new byte[1], java.nio.file.StandardOpenOption.APPEND);
		try {
			assertTrue(TestStore.printed(() -> CheckIntegrityCertStore.main(args)).trim().endsWith("KO"));
		} finally {
			Files.write(index, orig);
		}
	}

	@Test
	void aggiornaCertStoreFailsWhenItCannotWriteTheIndex() throws Exception {
		Path rotto = dir.resolve("CertStore/CA/ROTTO");
		Files.createDirectories(rotto.resolve("index")); // a folder where the index goes
		try {
			// Because a directory already stands at the index path, the file cannot be opened for
			// writing, so aggiorna must throw instead of returning normally.
			assertThrows(Exception.class, () -> AggiornaCertStore.aggiorna("ROTTO", TestStore.cas(dir.resolve("cas"), ca1), "1234"));
		} finally {
			// Deleting ROTTO keeps the broken store out of the folder the other tests share.
			evvalio.util.deleteDirectory(rotto.toFile());
		}
	}
}
