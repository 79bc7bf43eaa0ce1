/*
 * Exercises RSA's main, which writes the public key of a new pair to a file named from
 * RSA.filename, and its sign method.
 */
package evvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.TestPki;

/** evvalio.RSA (in a JVM where nothing installed Bouncy Castle before it) writes the public key of a new pair. */
public class RSATest {

	@Test
	void mainWritesThePublicKey(@TempDir Path dir) throws Exception {
		// filename is static; main adds .key, writing dir/index.key.
		RSA.filename = dir + "/index";
		RSA.main(new String[0]);
		byte[] key = Files.readAllBytes(dir.resolve("index.key"));
		// The file holds an X.509 (SubjectPublicKeyInfo) encoded key with a 2048-bit modulus.
		assertEquals(2048, ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key))).getModulus().bitLength());
	}

	@Test
	void signUsesTheKeyPassedIn() throws Exception {
		KeyPair a = TestPki.keyPair(), b = TestPki.keyPair();
		byte[] dati = "indice".getBytes();
		// setData is given pair a, but sign receives b's private key; the signature verifies only
		// with b's public key, which shows that sign uses the key passed in.
		RSA.setData((RSAPrivateKey) a.getPrivate(), (RSAPublicKey) a.getPublic(), dati);
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(b.getPublic());
		s.update(dati);
		assertTrue(s.verify(RSA.sign((RSAPrivateKey) b.getPrivate())));
	}
}
