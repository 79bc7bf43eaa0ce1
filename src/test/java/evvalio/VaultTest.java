/*
 * Checks Vault against keystores built with the JDK KeyStore API, so their contents are known
 * apart from Vault. Cases: a signing and an encryption key, a wrong password, a missing file, and
 * entries that are only certificates or secret keys. In every assertion here selector 1 picks the
 * signing key and 2 the encryption key. Each test gets its own @TempDir. Open comes before any
 * reading, and a Vault never opened must leave its file unchanged on cambioPassword.
 */
package evvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import exceptions.RepositoryException;
import testutil.TestPki;

/** A PKCS#12 with a signing and an encryption key: opened, listed, copied, its password changed. */
public class VaultTest {

	@TempDir
	Path dir;

	@Test
	void opensListsCopiesAndChangesPassword() throws Exception {
		KeyPair caKey = TestPki.keyPair(), ks = TestPki.keyPair(), ke = TestPki.keyPair();
		X509Certificate ca = TestPki.ca("C=IT,CN=Test CA", caKey);
		X509Certificate firma = TestPki.user("C=IT,CN=Firma", ks.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		X509Certificate cifra = TestPki.user("C=IT,CN=Cifra", ke.getPublic(), ca, caKey.getPrivate(), KeyUsage.keyEncipherment);
		String p12 = dir + "/v.p12", copia = dir + "/copia.p12";
		TestPki.p12(p12, "1234", "firma", ks.getPrivate(), firma, ca);
		// The encryption key is added with the JDK API after TestPki wrote the signing one, and
		// the file is rewritten under the same password.
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			k.load(in, "1234".toCharArray());
		}
		k.setKeyEntry("cifra", ke.getPrivate(), "1234".toCharArray(), new Certificate[] { cifra, ca });
		try (FileOutputStream out = new FileOutputStream(p12)) {
			k.store(out, "1234".toCharArray());
		}

		Vault v = new Vault(p12);
		v.Open("1234");
		// Two key entries give two certificates; the CA at the end of both chains is not counted.
		assertEquals(2, v.getCertificates().length);
		assertEquals(firma, v.getCertificate(1));
		assertEquals("cifra", v.getAliasPrivateKey(2));
		// getCertificateByKU returns certificate and alias pairs; the only one for selector 2 is
		// the encryption certificate.
		assertEquals(cifra, v.getCertificateByKU(2)[0].getCert());
		assertEquals(ks.getPrivate(), v.getPrivateKey(1));
		assertThrows(RepositoryException.class, () -> v.getCertificate(5), "no key with the keyCertSign usage");

		// The copy is written under a new password and type; the source stays under 1234 and is
		// used again below.
		v.copiaKs("5678", copia, "PKCS12");
		Vault c = new Vault(copia);
		c.Open("5678");
		assertEquals(ke.getPrivate(), c.getPrivateKey(2));
		assertEquals(firma, c.getCertificate(1));

		// cambioPassword rewrites p12 itself, which a fresh Vault opening it with 9999 shows.
		v.cambioPassword("9999");
		Vault n = new Vault(p12);
		n.Open("9999");
		assertEquals(ke.getPrivate(), n.getPrivateKey(2));
	}

	@Test
	void aWrongPasswordOrAMissingFileDoesNotOpen() throws Exception {
		KeyPair kp = TestPki.keyPair();
		X509Certificate self = TestPki.ca("C=IT,CN=Self", kp);
		TestPki.p12(dir + "/s.p12", "1234", "s", kp.getPrivate(), self);
		RepositoryException e = assertThrows(RepositoryException.class, () -> new Vault(dir + "/s.p12").Open("0000"));
		// The start of the message is asserted, so changing that text breaks this test.
		assertTrue(e.getMessage().startsWith("Password errata"), e.getMessage());
		// A missing file is also reported as RepositoryException rather than as an I/O error.
		assertThrows(RepositoryException.class, () -> new Vault(dir + "/nessuno.p12").Open("1234"));

		// a vault never opened leaves its keystore file as it is
		long size = Files.size(Path.of(dir + "/s.p12"));
		// Without Open there is nothing to rewrite; the test requires the file size to stay the
		// same.
		new Vault(dir + "/s.p12").cambioPassword("5678");
		assertEquals(size, Files.size(Path.of(dir + "/s.p12")));
	}

	@Test
	void cambioPasswordAndCopiaKsThatFailThrowAndLeaveTheFiles() throws Exception {
		KeyPair kp = TestPki.keyPair();
		X509Certificate self = TestPki.ca("C=IT,CN=Self", kp);
		KeyStore k = KeyStore.getInstance("PKCS12");
		k.load(null, null);
		k.setKeyEntry("s", kp.getPrivate(), "abcd".toCharArray(), new Certificate[] { self });	// key password other than the keystore's
		try (FileOutputStream out = new FileOutputStream(dir + "/s.p12")) {
			k.store(out, "1234".toCharArray());
		}
		Vault v = new Vault(dir + "/s.p12");
		v.Open("1234");
		long size = Files.size(Path.of(dir + "/s.p12"));
		// The key's own password differs from the keystore's; the change must throw, and the
		// unchanged size is the check that the file was left alone.
		assertThrows(Exception.class, () -> v.cambioPassword("5678"));
		assertEquals(size, Files.size(Path.of(dir + "/s.p12")));

		// copying into a keystore that exists, with a wrong pin
		TestPki.p12(dir + "/t.p12", "1234", "t", kp.getPrivate(), self);
		// t.p12 is a valid source; the failure must come from the target.
		Vault t = new Vault(dir + "/t.p12");
		t.Open("1234");
		// s.p12 exists under 1234, so pin 0000 cannot open it and the copy must throw.
		assertThrows(Exception.class, () -> t.copiaKs("0000", dir + "/s.p12", "PKCS12"));
	}

	@Test
	void onlyPrivateKeyEntriesAreListedByKeyUsage() throws Exception {
		KeyPair caKey = TestPki.keyPair(), ke = TestPki.keyPair(), ko = TestPki.keyPair();
		X509Certificate ca = TestPki.ca("C=IT,CN=Test CA", caKey);
		X509Certificate cifra = TestPki.user("C=IT,CN=Cifra", ke.getPublic(), ca, caKey.getPrivate(), KeyUsage.keyEncipherment);
		X509Certificate altro = TestPki.user("C=IT,CN=Altro", ko.getPublic(), ca, caKey.getPrivate(), KeyUsage.keyEncipherment);
		TestPki.p12(dir + "/c.p12", "1234", "cifra", ke.getPrivate(), cifra, ca);
		KeyStore k = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir + "/c.p12")) {
			k.load(in, "1234".toCharArray());
		}
		// altro also has keyEncipherment but is only a trusted-certificate entry, and the
		// secret-key entry has no certificate; neither may be listed.
		k.setCertificateEntry("altro", altro);
		k.setEntry("segreta", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")), new KeyStore.PasswordProtection("1234".toCharArray()));
		try (FileOutputStream out = new FileOutputStream(dir + "/c.p12")) {
			k.store(out, "1234".toCharArray());
		}
		Vault v = new Vault(dir + "/c.p12");
		v.Open("1234");
		CertsAndAliases[] ca2 = v.getCertificateByKU(2);
		// Only the one private-key entry with the matching usage comes back.
		assertEquals(1, ca2.length);
		assertEquals(cifra, ca2[0].getCert());
	}
}
