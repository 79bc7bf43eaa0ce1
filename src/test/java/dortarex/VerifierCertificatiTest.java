/*
 * Checks the certificate-trust part of XAdES verification. It builds a cert store in a temporary
 * directory from one CA file, then signs a document with a signer issued by that CA and with one
 * issued by an unrelated CA, and compares the check codes. It reuses the PKI and environment of
 * VerifierTest.setUp and sets several static fields of parameters; only PAR_FORMATCHECK is put
 * back afterwards.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import evvalio.RisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;
import testutil.TestPki;
import utility.Errors;
import utility.GestioneErrori;
import utility.PilaErroriVerifica;
import utility.VerifyUtils;

/** XAdES verification with the certificate checks of ValidaCertificato, against a cert store made by batch.AggiornaCertStore. */
public class VerifierCertificatiTest {

	@TempDir
	Path dir;

	@Test
	void firmatarioAttendibileENonAttendibile() throws Exception {
		// setUp is the static @BeforeAll of the other class, called here by hand because ca, k1,
		// rossi and k2 must exist before the store is built; it also loads the environment and
		// sets FORMATCHECK to 1.
		VerifierTest.setUp();
		KeyPair kk = TestPki.keyPair(), altraCaKey = TestPki.keyPair();
		// This certificate is made with a null issuer argument and signed with its own private
		// key. It is valid for one day and is kept in check.p12 under alias cs with password 1234,
		// the same password that aggiorna and loadVerifyEnv receive.
		X509Certificate kc = TestPki.cert("C=IT,CN=CertStore", kk.getPublic(), null, kk.getPrivate(), false, KeyUsage.nonRepudiation,
				null, null, new Date(), new Date(System.currentTimeMillis() + TestPki.DAY));
		TestPki.p12(dir.resolve("check.p12").toString(), "1234", "cs", kk.getPrivate(), kc);
		// Only VerifierTest.ca goes into the ca directory, so signers issued by it are the trusted
		// case and any other CA is not.
		Files.write(Files.createDirectories(dir.resolve("ca")).resolve("ca.cer"), VerifierTest.ca.getEncoded());
		Files.writeString(dir.resolve("Policy.properties"), "VER_FIRMA=GENERICO,CNIPA\n");
		parameters.PAR_CERTSSTORE = dir.toString();
		parameters.PAR_CERTSTOREKEY = dir.resolve("check.p12").toString();
		parameters.PAR_CERTIFICATECHECK = "1";
		parameters.PAR_ENABLECRLCHECK = "0";
		// The store is built from the ca directory under the name CNIPA, which is also the second
		// value of VER_FIRMA in the policy file written above.
		batch.AggiornaCertStore.aggiorna("CNIPA", dir.resolve("ca").toString(), "1234");
		initEnv.loadVerifyEnv("1234", dir.resolve("Policy.properties").toString());

		Document doc = VerifierTest.documento();
		VerifierTest.firma(doc.getDocumentElement(), "f1", VerifierTest.k1, VerifierTest.rossi, VerifierTest.rossi, true, "#dati", null);
		RisultatiVerifica r = VerifierTest.verifica(doc, true)[0];
		assertEquals(0, r.getVerifyChecks().checksWithErrors());
		// GENERICO is the first value of VER_FIRMA in the policy.
		assertEquals("GENERICO", r.getTipoCertificato());

		// firmatario di una CA che non e' nel cert store
		X509Certificate altraCa = TestPki.ca("C=IT,CN=Altra CA", altraCaKey);
		X509Certificate estraneo = TestPki.user("C=IT,CN=NERI ELISA", VerifierTest.k2.getPublic(), altraCa, altraCaKey.getPrivate(),
				KeyUsage.nonRepudiation);
		doc = VerifierTest.documento();
		VerifierTest.firma(doc.getDocumentElement(), "f1", VerifierTest.k2, estraneo, estraneo, true, "#dati", null);
		r = VerifierTest.verifica(doc, true)[0];
		// Integrity is 0 while trust is 1 with code 89: the signature itself verifies, and only
		// the signer's CA is rejected.
		assertEquals(0, r.getVerifyChecks().getSignatureIntegrityCheck());
		assertEquals(1, r.getVerifyChecks().getSignerTrustCheck());
		assertEquals(89, r.getVerifyChecks().getSignerTrustCodeCheck());

		// errori stampati: quelli di certificato secondo CERTIFICATECHECK, anche con FORMATCHECK=0
		PilaErroriVerifica errori = new PilaErroriVerifica();
		// The nested results of r, with certificate errors included (true), become one Errors
		// entry on the stack that printNestedErrors reads.
		errori.pushErrori(new Errors[] { VerifyUtils.getNestedVerifyResults(r, true) });
		parameters.PAR_FORMATCHECK = "0";
		try {
			// The finally block sets FORMATCHECK back to 1 even when this assertion fails.
			assertEquals(1, VerifyUtils.printNestedErrors(errori));
		} finally {
			parameters.PAR_FORMATCHECK = "1";
		}
		// errori dati con i soli codici
		assertEquals(2, GestioneErrori.printNestedErrors(new Errors(r.getSignerDN(), new Integer[] { 89 }, new Integer[] { 400 }, null), parameters.ERROR_AS_INTEGER));
	}
}
