/*
 * Signs trust lists with TestTsl and checks the code that verifyITSignature returns for each case.
 * Every list is written to the same file in a temporary directory. The allowed signers come from
 * PAR_HASH_SIGNINGCERTS_TSL_IT, a comma-separated list of Base64 SHA-1 certificate digests.
 */
package etsi.tsl;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dortarex.Environment;
import evvalio.parameters;
import testutil.TestPki;
import testutil.TestTsl;

/** The signature of a list: a signer not allowed, a tampered list, a list with no signature, a list inside another document each give their code. */
public class GestTSLTest {

	@TempDir
	Path dir;

	/**
	 * Overwrites tsl.xml on every call and loads it through GestTSL.getInstance before checking
	 * the signature.
	 */
	int verifyIT(byte[] list) throws Exception {
		Path f = Files.write(dir.resolve("tsl.xml"), list);
		return GestTSL.getInstance(f.toString(), Environment.setXmlProvider("XMLDSig")).verifyITSignature();
	}

	@Test
	void signatureRules() throws Exception {
		KeyPair key = TestPki.keyPair(), other = TestPki.keyPair();
		X509Certificate cert = TestPki.ca("C=IT,CN=TSL IT", key), otherCert = TestPki.ca("C=IT,CN=Altro", other);
		// The first entry x matches no certificate and the second is the SHA-1 digest of cert, so
		// cert has to be found beyond the first position of the list.
		parameters.PAR_HASH_SIGNINGCERTS_TSL_IT = "x, "
				+ Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
		String services = TestTsl.service("CA/QC", cert);
		byte[] signed = TestTsl.list("IT", "", services, key.getPrivate(), cert);

		assertEquals(0, verifyIT(signed));
		// A list signed with the other key and otherCert, whose digest is not in the parameter, is
		// rejected.
		assertEquals(Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED, verifyIT(TestTsl.list("IT", "", services, other.getPrivate(), otherCert)));
		// Changing a service's text after signing breaks the signature.
		assertEquals(Parameters.ERR_VERIFY_SIGNATURE, verifyIT(new String(signed, "UTF-8").replace("CA/QC service", "CA/QC altro").getBytes("UTF-8")));
		// The XML declaration is removed so the signed list can be nested inside an altro element.
		String lista = new String(signed, "UTF-8").replaceFirst("<\\?xml[^>]*\\?>", "");
		assertEquals(Parameters.ERR_VERIFY_SIGNATURE, verifyIT(("<altro>" + lista + "</altro>").getBytes("UTF-8")), "a list inside another document");
		// A null key and certificate give a list with no signature.
		assertEquals(Parameters.ERR_NO_SIGNATURE_IN_TSL, verifyIT(TestTsl.list("IT", "", services, null, null)));
	}
}
