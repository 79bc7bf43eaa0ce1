/*
 * Encrypts into CMS EnvelopedData with encrypter and selranix.cifra and decrypts with decrypter
 * and decifra, checking which certificates become recipients and which keys open the result. setUp
 * makes one CA and four subjects, three with keyEncipherment and certNoEnc with only
 * digitalSignature. The keys of three of them go into PKCS#12 files with password 1234. Key 1
 * becomes the environment's decryption key through loadDecryptEnv, while keys 2 and Altro are
 * opened as Vaults and passed explicitly.
 */
package evvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import selranix.cifra;
import selranix.decifra;
import testutil.TestPki;

/** CMS EnvelopedData for several recipients: encrypter/decrypter (the DECRYPTKEY vault and explicit ones) and selranix. */
public class EncrypterTest {

	@TempDir
	static Path dir;
	static KeyPair k1, k2;
	static X509Certificate cert1, cert2, certNoEnc, certOther;
	static Vault v2, vOther;
	static final byte[] DATA = "dati riservati".getBytes();

	@BeforeAll
	static void setUp() throws Exception {
		KeyPair caKey = TestPki.keyPair(), k3 = TestPki.keyPair(), k4 = TestPki.keyPair();
		k1 = TestPki.keyPair();
		k2 = TestPki.keyPair();
		X509Certificate ca = TestPki.ca("C=IT,CN=Test CA", caKey);
		cert1 = TestPki.user("C=IT,CN=Uno", k1.getPublic(), ca, caKey.getPrivate(), KeyUsage.keyEncipherment);
		cert2 = TestPki.user("C=IT,CN=Due", k2.getPublic(), ca, caKey.getPrivate(), KeyUsage.keyEncipherment);
		certNoEnc = TestPki.user("C=IT,CN=Firma", k3.getPublic(), ca, caKey.getPrivate(), KeyUsage.digitalSignature);
		certOther = TestPki.user("C=IT,CN=Altro", k4.getPublic(), ca, caKey.getPrivate(), KeyUsage.keyEncipherment);
		TestPki.p12(dir + "/1.p12", "1234", "uno", k1.getPrivate(), cert1);
		TestPki.p12(dir + "/2.p12", "1234", "due", k2.getPrivate(), cert2);
		TestPki.p12(dir + "/o.p12", "1234", "altro", k4.getPrivate(), certOther);
		initEnv.loadEnv(new File("conf/Evvalio.properties").getAbsolutePath());
		// The decryption key is loaded after loadEnv, from a PKCS12 file with the BC provider.
		initEnv.loadDecryptEnv(dir + "/1.p12", "1234", "PKCS12", "BC", null);
		v2 = new Vault(dir + "/2.p12");
		v2.Open("1234");
		vOther = new Vault(dir + "/o.p12");
		vOther.Open("1234");
	}

	@Test
	void encryptsForSeveralRecipientsAndDecrypts() throws Exception {
		byte[] env = encrypter.encrypt(DATA, new X509Certificate[] { cert1, cert2, certNoEnc });
		// Three certificates are given but only two get a RecipientInfo.
		assertEquals(2, new CMSEnvelopedData(env).getRecipientInfos().size(), "only keyEncipherment certificates are recipients");
		assertArrayEquals(DATA, decrypter.desecure(new ByteArrayInputStream(env), v2));

		X509Certificate[] cert = new X509Certificate[1];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With a null vault the key loaded by loadDecryptEnv is used, so cert1 is handed back in
		// the one-slot array.
		decrypter.desecure(new ByteArrayInputStream(env), out, null, cert);
		assertArrayEquals(DATA, out.toByteArray());
		assertEquals(cert1, cert[0], "the decrypting certificate is handed back");

		Exception e = assertThrows(Exception.class, () -> decrypter.desecure(new ByteArrayInputStream(env), vOther));
		// A vault whose key is not among the recipients fails with this exact message.
		assertEquals("Chiave di decifratura errata", e.getMessage());
	}

	@Test
	void encryptsAndDecryptsStreaming() throws Exception {
		Path doc = Files.write(dir.resolve("doc.txt"), DATA), c1 = Files.write(dir.resolve("1.cer"), cert1.getEncoded()),
				c2 = Files.write(dir.resolve("2.cer"), cert2.getEncoded());
		// The streaming variant takes file paths for the document, the output and each
		// certificate.
		encrypter.stream_encrypt(doc.toString(), doc + ".enc", new String[] { c1.toString(), c2.toString() });
		X509Certificate[] cert = new X509Certificate[1];
		// Decrypting with v2 hands back cert2.
		decrypter.desecureLargeData(doc + ".enc", doc + ".out", v2, cert);
		assertArrayEquals(DATA, Files.readAllBytes(Path.of(doc + ".out")));
		assertEquals(cert2, cert[0]);
		assertThrows(Exception.class, () -> decrypter.desecureLargeData(doc + ".enc", doc + ".x", vOther, null));
	}

	@Test
	void aCertificateWithoutKeyEnciphermentIsNotARecipient() throws Exception {
		X509Certificate[] only = { certNoEnc };
		// When no certificate qualifies, each of the three entry points throws.
		assertThrows(Exception.class, () -> encrypter.encrypt(DATA, only));
		assertThrows(Exception.class, () -> cifra.encrypt(DATA, only));
		Path doc = Files.write(dir.resolve("solo.txt"), DATA);
		assertThrows(Exception.class, () -> encrypter.encrypt(doc.toString(), doc + ".enc", only));
	}

	@Test
	void aCertificateWithoutTheKeyUsageExtensionIsSkipped() throws Exception {
		KeyPair k = TestPki.keyPair();
		// The first certificate is made with key usage 0 and is skipped, leaving cert1 as the only
		// recipient in each of the three outputs below.
		X509Certificate[] certs = { TestPki.cert("C=IT,CN=Senza key usage", k.getPublic(), null, k.getPrivate(), false, 0, null, null,
				new Date(), new Date(System.currentTimeMillis() + TestPki.DAY)), cert1 };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		encrypter.stream_encrypt(new ByteArrayInputStream(DATA), out, certs);
		for (byte[] env : new byte[][] { encrypter.encrypt(DATA, certs), out.toByteArray(), cifra.encrypt(DATA, certs) }) {
			assertEquals(1, new CMSEnvelopedData(env).getRecipientInfos().size());
			assertArrayEquals(DATA, decifra.desecure(env, k1.getPrivate()));
		}
	}

	@Test
	void aStreamEncryptionThatCannotWriteItsEndFails() throws Exception {
		Path doc = Files.write(dir.resolve("pieno.txt"), DATA), c1 = Files.write(dir.resolve("p1.cer"), cert1.getEncoded());
		// On Linux, /dev/full opens but fails every write for lack of space, so the encryption
		// must report the failure when it writes its output.
		assertThrows(Exception.class, () -> encrypter.stream_encrypt(doc.toString(), "/dev/full", new String[] { c1.toString() }));
	}

	@Test
	void selranixEncryptsAndDecrypts() throws Exception {
		byte[] env = cifra.encrypt(DATA, new X509Certificate[] { cert1, cert2 });
		assertArrayEquals(DATA, decifra.desecure(env, k2.getPrivate()));
		// A key from vOther, which is not a recipient, cannot decrypt.
		assertThrows(Exception.class, () -> decifra.desecure(env, vOther.getPrivateKey(2)));
	}

	@Test
	void doDecipherUndoesTripleDesWithTheIvInFront() throws Exception {
		// The 24-character key gives 24 bytes for three-key DESede, and the IV has 8 bytes, one
		// DES block.
		String key = "0123456789abcdefghijklmn";
		byte[] iv = "12345678".getBytes();
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "DESede"), new IvParameterSpec(iv));
		byte[] ct = c.doFinal("segreto".getBytes());
		// The layout doDecipher reads is the IV first, then the ciphertext, all Base64-encoded: 8
		// + ct.length bytes.
		byte[] all = new byte[8 + ct.length];
		System.arraycopy(iv, 0, all, 0, 8);
		System.arraycopy(ct, 0, all, 8, ct.length);
		assertEquals("segreto", decrypter.doDecipher(key, java.util.Base64.getEncoder().encodeToString(all)));
		// With a null key, doDecipher returns the Base64-decoded text as it is.
		assertEquals("chiaro", decrypter.doDecipher((byte[]) null, java.util.Base64.getEncoder().encodeToString("chiaro".getBytes())));
	}
}
