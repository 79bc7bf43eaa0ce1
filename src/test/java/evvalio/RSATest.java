package evvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** evvalio.RSA (in a JVM where nothing installed Bouncy Castle before it) writes the public key of a new pair. */
public class RSATest {

	@Test
	void mainWritesThePublicKey(@TempDir Path dir) throws Exception {
		RSA.filename = dir + "/index";
		RSA.main(new String[0]);
		byte[] key = Files.readAllBytes(dir.resolve("index.key"));
		assertEquals(1028, ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key))).getModulus().bitLength());
	}
}
