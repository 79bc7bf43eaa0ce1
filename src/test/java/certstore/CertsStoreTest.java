/*
 * Builds two stores, CNIPA with one CA and EU with another, and writes a policy whose VER_FIRMA
 * entry names both folders. It then loads them through initEnv.loadVerifyEnv so that CertStorePool
 * serves them. The tests look CAs up by id, check the integrity of single files and of the signed
 * index, zip CAs from both folders, switch a store's folder, reload the pool, and add end-entity
 * certificates. All state is static, so tests that alter files restore them in finally blocks.
 */
package certstore;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipFile;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import batch.AggiornaCertStore;
import evvalio.CertificateUtils;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;
import testutil.TestPki;
import testutil.TestStore;

/** The cert store as verification loads it (initEnv.loadVerifyEnv): CAs by id, their integrity, the policy's archive. */
public class CertsStoreTest {

	@TempDir
	static Path dir;
	static X509Certificate ca, child, ca2;
	static CertsStore cs;
	static String caId;

	@BeforeAll
	static void load() throws Exception {
		TestStore.env(dir);
		KeyPair caKey = TestPki.keyPair();
		ca = CertificateUtils.makeX509Cert(TestPki.ca("C=IT,O=Test,CN=Test CA", caKey).getEncoded());
		child = CertificateUtils.makeX509Cert(TestPki.user("C=IT,CN=ROSSI MARIO", TestPki.keyPair().getPublic(), ca,
				caKey.getPrivate(), KeyUsage.nonRepudiation).getEncoded());
		ca2 = CertificateUtils.makeX509Cert(TestPki.ca("C=IT,O=Altra,CN=Altra CA", TestPki.keyPair()).getEncoded());
		AggiornaCertStore.aggiorna("CNIPA", TestStore.cas(dir.resolve("cnipa"), ca), "1234");
		AggiornaCertStore.aggiorna("EU", TestStore.cas(dir.resolve("eu"), ca2), "1234");
		// One policy line has the key VER_FIRMA followed by name,folder pairs separated by
		// semicolons; getCartelle reads the folders back from it.
		Files.writeString(dir.resolve("Policy.properties"), "VER_FIRMA=FIRMAITALIANA,CNIPA;FIRMAEUROPEA,EU\n");
		initEnv.loadVerifyEnv("1234", dir + "/Policy.properties");
		cs = CertStorePool.getCertStore("CNIPA");
		// caId is the CA's subject key id, which is also the name of its .cer file.
		caId = CertificateUtils.getCertificateId(ca, parameters.TIPO_SUBJECT_KEYID);
	}

	@Test
	void caIsFoundByItsChildsAuthorityKeyId() throws Exception {
		// The child's authority key id equals the CA's subject key id, so looking it up with type
		// "0" returns the CA.
		assertEquals(ca, cs.getCertificate(CertificateUtils.getCertificateId(child, parameters.TIPO_AUTHORITY_KEYID), "0"));
	}

	@Test
	void swappedCertificateIsRefused() throws Exception {
		Path f = dir.resolve("CertStore/CA/CNIPA/" + caId + ".cer");
		byte[] orig = Files.readAllBytes(f);
		assertEquals(0, cs.checkIntegrityOne(caId));
		Files.write(f, child.getEncoded());
		try {
			// Once the file no longer matches its id, checkIntegrityOne gives 1 and the lookup
			// gives null rather than the swapped certificate.
			assertEquals(1, cs.checkIntegrityOne(caId));
			assertNull(cs.getCertificate(CertificateUtils.getCertificateId(child, parameters.TIPO_AUTHORITY_KEYID), "0"));
		} finally {
			Files.write(f, orig);
		}
	}

	@Test
	void tamperedIndexFailsItsSignature() throws Exception {
		Path f = dir.resolve("CertStore/CA/CNIPA/index");
		byte[] orig = Files.readAllBytes(f), b = orig.clone();
		// Flipping the lowest bit of the last byte breaks the index. A fresh CertsStore reads it,
		// so the pooled cs is not reloaded; loadCA reports the failure as 1.
		b[b.length - 1] ^= 1;
		Files.write(f, b);
		try {
			assertEquals(1, new CertsStore("CNIPA").loadCA("1234"));
		} finally {
			Files.write(f, orig);
		}
	}

	@Test
	void creaArchivioZipsThePolicysCAsFromEachFolder() throws Exception {
		String[] cartelle = CertStorePool.getCartelle("VER_FIRMA");
		// The array is sorted so the comparison does not depend on the order getCartelle returns.
		Arrays.sort(cartelle);
		assertArrayEquals(new String[] { "CNIPA", "EU" }, cartelle);
		String zip = dir + "/ca.zip", id2 = CertificateUtils.getCertificateId(ca2, parameters.TIPO_SUBJECT_KEYID);
		// The two ids come from different folders. Each zip entry is named id + ".der" and holds
		// that CA's DER.
		assertTrue(utils.CreaArchivio(zip, new String[] { caId, id2 }, "0"));
		try (ZipFile z = new ZipFile(zip)) {
			assertArrayEquals(ca.getEncoded(), z.getInputStream(z.getEntry(caId + ".der")).readAllBytes());
			assertArrayEquals(ca2.getEncoded(), z.getInputStream(z.getEntry(id2 + ".der")).readAllBytes());
		}
	}

	@Test
	void setCartellaMovesTheStoreToTheNewFolder() throws Exception {
		CertsStore altro = new CertsStore("NESSUNO");
		// After setCartella, loadCA reads CNIPA's index, which holds one CA.
		altro.setCartella("CNIPA");
		assertEquals(0, altro.loadCA("1234"));
		assertEquals(1, altro.getIndex().getSize());
	}

	@Test
	void reloadReadsTheStoresAgain() throws Exception {
		// A separate RELOAD store keeps this test's changes away from CNIPA and EU.
		AggiornaCertStore.aggiorna("RELOAD", TestStore.cas(dir.resolve("reload"), ca), "1234");
		String pol = dir + "/Reload.properties";
		Files.writeString(Path.of(pol), "VER_RELOAD=FIRMAITALIANA,RELOAD\n");
		CertStorePool.load("1234", pol, true);
		CertsStore altro = new CertsStore("RELOAD"); // another program adds a CA on disk
		// Loading first keeps the existing CA, so after addFile and Save the index on disk holds
		// two entries.
		altro.loadCA("1234");
		altro.addFile(ca2, "0");
		altro.Save("0", "1234");
		CertStorePool.load("1234", pol, true);
		// Two entries mean the second pool load read the saved index instead of keeping what the
		// first load had.
		assertEquals(2, CertStorePool.getCertStore("RELOAD").getIndex().getSize());
	}

	@Test
	void signatureAndCipherCertificates() throws Exception {
		// found in the FIRMA folder
		String id = CertificateUtils.getCertificateId(child, parameters.TIPO_SUBJECT_KEYID);
		Files.createDirectories(dir.resolve("CertStore/FIRMA"));
		Files.write(dir.resolve("CertStore/FIRMA/" + id + ".cer"), child.getEncoded());
		// With type "2", the lookup finds the file written under CertStore/FIRMA.
		assertEquals(child, cs.getCertificate(id, "2"));
		// without key usage: not a cipher nor a signature certificate
		KeyPair kp = TestPki.keyPair();
		// A self-signed certificate with key usage 0.
		X509Certificate noKu = TestPki.cert("C=IT,CN=Senza KeyUsage", kp.getPublic(), null, kp.getPrivate(), false, 0, null, null,
				new Date(), new Date(System.currentTimeMillis() + TestPki.DAY));
		// addFile refuses it with a different code for each type: 917 for "1" and 919 for "2".
		assertEquals(917, cs.addFile(noKu, "1"));
		assertEquals(919, cs.addFile(noKu, "2"));
	}
}
