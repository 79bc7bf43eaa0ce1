/*
 * Exercises signer and countersigner, then re-reads every envelope with Bouncy Castle so each
 * result is checked apart from the code under test. A CA and three users A, B and C are made once.
 * A's PKCS#12 becomes the default signing keystore, and B and C are opened as Vaults. All tests
 * share these static fields and one temp directory. verifyAll walks signers and their
 * countersignatures recursively and returns subjects with nested lists in brackets, which is how
 * the tests state the expected shape of a signature tree. One test changes the static alias
 * parameter and restores it in finally, so the other tests keep signing with A.
 */
package evvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerId;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.TestPki;

/** Signing, parallel signatures, nested envelopes and countersignatures, with the default key (A) and explicit vaults (B, C). */
public class SignerTest {

	@TempDir
	static Path dir;
	static X509Certificate certA, certB, certC;
	static Vault vb, vc;
	/**
	 * The bytes of doc.txt; every attached envelope must carry exactly these.
	 */
	static final byte[] DATA = "dati da firmare".getBytes();

	@BeforeAll
	static void setUp() throws Exception {
		KeyPair caKey = TestPki.keyPair(), a = TestPki.keyPair(), b = TestPki.keyPair(), c = TestPki.keyPair();
		X509Certificate ca = TestPki.ca("C=IT,CN=Test CA", caKey);
		certA = TestPki.user("C=IT,CN=A", a.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		certB = TestPki.user("C=IT,CN=B", b.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		certC = TestPki.user("C=IT,CN=C", c.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		TestPki.p12(dir + "/a.p12", "1234", "a", a.getPrivate(), certA, ca);
		TestPki.p12(dir + "/b.p12", "1234", "b", b.getPrivate(), certB, ca);
		TestPki.p12(dir + "/c.p12", "1234", "c", c.getPrivate(), certC, ca);
		initEnv.loadEnv(new File("conf/Evvalio.properties").getAbsolutePath());
		// a wrong password first: the right one must still open the signing keystore
		assertThrows(Exception.class, () -> initEnv.loadSignEnv(dir + "/a.p12", "0000", "PKCS12", "BC", null));
		initEnv.loadSignEnv(dir + "/a.p12", "1234", "PKCS12", "BC", null);
		// B and C are only ever passed as explicit vaults; they never replace the default key A.
		vb = new Vault(dir + "/b.p12");
		vb.Open("1234");
		vc = new Vault(dir + "/c.p12");
		vc.Open("1234");
		Files.write(dir.resolve("doc.txt"), DATA);
	}

	/** Verifies every signer and countersigner against its certificate in the envelope; returns the signers' subjects, depth first. */
	static List<String> verifyAll(CMSSignedData sd, java.util.Collection<SignerInformation> signers) throws Exception {
		List<String> names = new ArrayList<>();
		for (SignerInformation si : signers) {
			// The first certificate matching the SignerId is taken; a signer whose certificate is
			// not in the envelope makes next() throw, which fails the test.
			X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
			// For a detached signature this works only if the CMSSignedData was built with the
			// content supplied, as the streaming test does.
			assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(h)));
			names.add(h.getSubject().toString());
			// Recursion: each countersigner's list is appended as one string, so C under B gives
			// [C=IT,CN=C], and B countersigning C gives [C=IT,CN=C, [C=IT,CN=B]].
			List<String> sub = verifyAll(sd, si.getCounterSignatures().getSigners());
			// An empty list adds nothing, so a signer without countersignatures contributes only
			// its subject.
			if (!sub.isEmpty())
				names.add(sub.toString());
		}
		return names;
	}

	static CMSSignedData read(String f) throws Exception {
		return new CMSSignedData(Files.readAllBytes(Path.of(f)));
	}

	/**
	 * Looks only at top-level signers and matches the CN at the end of the certificate's subject;
	 * returns null when none matches.
	 */
	static byte[] sigOf(CMSSignedData sd, String cn) throws Exception {
		for (SignerInformation si : sd.getSignerInfos().getSigners()) {
			X509CertificateHolder h = (X509CertificateHolder) sd.getCertificates().getMatches(si.getSID()).iterator().next();
			if (h.getSubject().toString().endsWith("CN=" + cn))
				return si.getSignature();
		}
		return null;
	}

	@Test
	void signsAttachedDetachedAndStreaming() throws Exception {
		String doc = dir + "/doc.txt";
		// File-to-file signing with the default key A; the content is attached, so
		// getSignedContent returns the original bytes.
		signer.sign(doc, doc + ".p7m");
		CMSSignedData sd = read(doc + ".p7m");
		assertArrayEquals(DATA, (byte[]) sd.getSignedContent().getContent());
		assertEquals(List.of("C=IT,CN=A"), verifyAll(sd, sd.getSignerInfos().getSigners()));

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		X509Certificate[] signCert = new X509Certificate[1];
		// The stream variant both writes and returns the envelope, and stores in signCert[0] the
		// certificate it signed with.
		sd = signer.sign(new ByteArrayInputStream(DATA), os, new Vault[] { vb }, signCert, null);
		assertEquals(certB, signCert[0]);
		assertEquals(List.of("C=IT,CN=B"), verifyAll(sd, sd.getSignerInfos().getSigners()));

		// With false the .det file carries no content, so it is verified by rebuilding
		// CMSSignedData with DATA supplied separately; true below gives an attached envelope.
		signer.streamSign(doc, doc + ".det", false);
		sd = new CMSSignedData(new CMSProcessableByteArray(DATA), Files.readAllBytes(Path.of(doc + ".det")));
		assertEquals(List.of("C=IT,CN=A"), verifyAll(sd, sd.getSignerInfos().getSigners()));

		os = new ByteArrayOutputStream();
		signer.streamSign(new ByteArrayInputStream(DATA), os, new Vault[] { vb }, null, null, true);
		sd = new CMSSignedData(os.toByteArray());
		assertArrayEquals(DATA, (byte[]) sd.getSignedContent().getContent());
		assertEquals(List.of("C=IT,CN=B"), verifyAll(sd, sd.getSignerInfos().getSigners()));

		// a stream that tells nothing of what is ready, as a socket's: the whole content is signed
		os = new ByteArrayOutputStream();
		// available() always answers 0, so the signer cannot size its reads from it; the assertion
		// on the full content requires it to read to end of stream.
		signer.streamSign(new FilterInputStream(new FileInputStream(doc)) {
			public int available() {
				return 0;
			}
		}, os, new Vault[] { vb }, null, null, true);
		sd = new CMSSignedData(os.toByteArray());
		assertArrayEquals(DATA, (byte[]) sd.getSignedContent().getContent());
	}

	@Test
	void addsAVerifiableParallelSignatureAndRemovesIt() throws Exception {
		String p7m = dir + "/par.txt.p7m";
		// A fresh file for this test, since the directory is shared across the class.
		signer.sign(dir + "/doc.txt", p7m);
		// addSignature rewrites p7m in place, putting B's signature beside A's over the same
		// content.
		signer.addSignature(p7m, new Vault[] { vb });
		CMSSignedData sd = read(p7m);
		// getSignersNum takes both the parsed envelope and its path; here it must count the two
		// top-level signers.
		assertEquals(2, signer.getSignersNum(sd, p7m));
		assertEquals(List.of("C=IT,CN=A", "C=IT,CN=B"), verifyAll(sd, sd.getSignerInfos().getSigners()));

		// The signer is chosen by certificate and signature bytes together; a new envelope comes
		// back holding only A.
		sd = signer.rimuoviFirma(sd, certB, null, sigOf(sd, "B"));
		assertEquals(List.of("C=IT,CN=A"), verifyAll(sd, sd.getSignerInfos().getSigners()));
		assertSame(sd, signer.rimuoviFirma(sd, certB, null, sigOf(sd, "A")), "a signature of another certificate stays");

		// two vaults at once: two more signers, each with its certificate
		sd = signer.addSignature(sd, new Vault[] { vc, vb });
		// Compared as a set, since the test does not fix the order of signers added from two
		// vaults at once.
		assertEquals(Set.of("C=IT,CN=A", "C=IT,CN=B", "C=IT,CN=C"), Set.copyOf(verifyAll(sd, sd.getSignerInfos().getSigners())));

		// no vault: the default key adds its signature
		sd = signer.addSignature(signer.sign(new ByteArrayInputStream(DATA), null, new Vault[] { vb }, null, null), null);
		// The inner sign has a null output stream and still returns the envelope; addSignature
		// with null vaults then adds A beside B.
		assertEquals(Set.of("C=IT,CN=A", "C=IT,CN=B"), Set.copyOf(verifyAll(sd, sd.getSignerInfos().getSigners())));
	}

	@Test
	void signsWithTheKeyOfTheConfiguredAlias() throws Exception {
		// a vault with two signing keys: the alias names the one that is not found first
		KeyPair caKey = TestPki.keyPair(), d = TestPki.keyPair(), e = TestPki.keyPair();
		X509Certificate ca = TestPki.ca("C=IT,CN=Test CA 2", caKey);
		X509Certificate certD = TestPki.user("C=IT,CN=D", d.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		X509Certificate certE = TestPki.user("C=IT,CN=E", e.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// load(null, null) makes an empty keystore to which the two entries are added.
		ks.load(null, null);
		ks.setKeyEntry("d", d.getPrivate(), "1234".toCharArray(), new Certificate[] { certD });
		ks.setKeyEntry("e", e.getPrivate(), "1234".toCharArray(), new Certificate[] { certE });
		try (FileOutputStream out = new FileOutputStream(dir + "/de.p12")) {
			ks.store(out, "1234".toCharArray());
		}
		Vault vde = new Vault(dir + "/de.p12");
		vde.Open("1234");
		// Selector 1 picks the signing key in these tests; which of the two aliases it finds first
		// depends on the keystore's order, so the expected certificate is the other one.
		boolean primaD = vde.getAliasPrivateKey(1).equals("d");
		X509Certificate atteso = primaD ? certE : certD;
		// Signed by A before the alias changes, to be countersigned below.
		CMSSignedData sdA = signer.sign(new ByteArrayInputStream(DATA), null);
		// PAR_ALIAS_FIRMA is static state shared by every test; it is saved here and restored in
		// finally so a failure cannot leave the alias set.
		String alias = parameters.PAR_ALIAS_FIRMA;
		try {
			// Naming the alias that selector 1 did not return means a matching certificate proves
			// the alias was used, not the first key found.
			parameters.PAR_ALIAS_FIRMA = primaD ? "e" : "d";
			X509Certificate[] signCert = new X509Certificate[1];
			CMSSignedData sd = signer.sign(new ByteArrayInputStream(DATA), null, new Vault[] { vde }, signCert, null);
			assertEquals(atteso, signCert[0]);
			verifyAll(sd, sd.getSignerInfos().getSigners());
			// countersigning A's signature: the alias's certificate goes into the envelope
			sd = countersigner.addCounterSignature(sdA, certA, sdA.getSignerInfos().getSigners().iterator().next().getSignature(),
					new Vault[] { vde });
			// A stays the only top-level signer, with the alias's certificate as its single
			// countersigner.
			assertEquals(List.of("C=IT,CN=A", "[" + (primaD ? "C=IT,CN=E" : "C=IT,CN=D") + "]"), verifyAll(sd, sd.getSignerInfos().getSigners()));

			// an empty alias is no alias: the default key signs with its certificate
			parameters.PAR_ALIAS_FIRMA = "";
			sd = signer.sign(new ByteArrayInputStream(DATA), null);
			assertEquals(List.of("C=IT,CN=A"), verifyAll(sd, sd.getSignerInfos().getSigners()));
		} finally {
			parameters.PAR_ALIAS_FIRMA = alias;
		}
	}

	@Test
	void unwrapsANestedEnvelope() throws Exception {
		String doc = dir + "/doc.txt";
		signer.sign(doc, dir + "/n.txt.p7m");
		// Signing a .p7m again wraps it in a second envelope; getp7mNum counts those layers, 2
		// here and 0 for the plain text file.
		signer.sign(dir + "/n.txt.p7m", dir + "/n.txt.p7m.p7m");
		assertEquals(2, signer.getp7mNum(dir + "/n.txt.p7m.p7m"));
		assertEquals(0, signer.getp7mNum(doc));
		// Unwrapping the outer layer must leave the envelope whose attached content is the
		// original data.
		CMSSignedData inner = signer.rimuoviUltimaFirmaCatena(read(dir + "/n.txt.p7m.p7m"));
		assertArrayEquals(DATA, (byte[]) inner.getSignedContent().getContent());
	}

	@Test
	void countersignsTheChosenSignatureAtAnyDepthAndRemovesIt() throws Exception {
		String p7m = dir + "/cs.txt.p7m", out = dir + "/cs2.txt.p7m";
		signer.sign(dir + "/doc.txt", p7m);
		signer.addSignature(p7m, new Vault[] { vb });
		// Kept to prove that addCounterSignature with an output path leaves its input file
		// untouched.
		byte[] before = Files.readAllBytes(Path.of(p7m));

		// vault C countersigns B's signature, into the output file
		countersigner.addCounterSignature(p7m, out, certB, sigOf(read(p7m), "B"), new Vault[] { vc });
		assertArrayEquals(before, Files.readAllBytes(Path.of(p7m)));
		CMSSignedData sd = read(out);
		assertEquals(List.of("C=IT,CN=A", "C=IT,CN=B", "[C=IT,CN=C]"), verifyAll(sd, sd.getSignerInfos().getSigners()));

		// vault B countersigns that countersignature
		SignerId b = new JcaSignerId(certB);
		// first gives the first countersignature under a signer, here C's.
		byte[] counterC = first(sd.getSignerInfos().get(b)).getSignature();
		// certC and C's signature bytes find a signature one level down, not only at the top.
		sd = countersigner.addCounterSignature(sd, certC, counterC, new Vault[] { vb });
		assertEquals(List.of("C=IT,CN=A", "C=IT,CN=B", "[C=IT,CN=C, [C=IT,CN=B]]"), verifyAll(sd, sd.getSignerInfos().getSigners()));
		// Bytes that match no signature make the call return null instead of an envelope.
		assertNull(countersigner.addCounterSignature(sd, certA, new byte[8], null), "no signature with those bytes");

		// removing the inner countersignature leaves C's under B
		sd = countersigner.RimuoviControfirma(sd, certB, first(first(sd.getSignerInfos().get(b))).getSignature());
		assertEquals(List.of("C=IT,CN=A", "C=IT,CN=B", "[C=IT,CN=C]"), verifyAll(sd, sd.getSignerInfos().getSigners()));

		// two vaults at once: both countersignatures join C's, once each
		sd = countersigner.addCounterSignature(sd, certB, sigOf(sd, "B"), new Vault[] { vc, vb });
		// C and B each add a countersignature under B beside the one C already made: three in all.
		verifyAll(sd, sd.getSignerInfos().getSigners());
		assertEquals(3, sd.getSignerInfos().get(b).getCounterSignatures().size());
	}

	@Test
	void removingACountersignatureKeepsTheOtherUnsignedAttributes() throws Exception {
		// A's signature held in memory, with no output stream.
		CMSSignedData sd = signer.sign(new ByteArrayInputStream(DATA), null);
		SignerInformation a = sd.getSignerInfos().getSigners().iterator().next();
		// an unsigned attribute besides the countersignatures, as a time-stamp is
		Attribute nota = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingDescription, new DERSet(new DERUTF8String("nota")));
		// replaceUnsignedAttributes swaps in the whole table, so A then carries only the note;
		// replaceSigners puts the changed signer back.
		a = SignerInformation.replaceUnsignedAttributes(a, new AttributeTable(nota));
		sd = CMSSignedData.replaceSigners(sd, new SignerInformationStore(a));
		// C countersigns A's signature, which adds a countersignature attribute beside the note.
		sd = countersigner.addCounterSignature(sd, certA, a.getSignature(), new Vault[] { vc });
		SignerId ida = new JcaSignerId(certA);
		sd = countersigner.RimuoviControfirma(sd, certA, first(sd.getSignerInfos().get(ida)).getSignature());
		a = sd.getSignerInfos().get(ida);
		// Removing the only countersignature must drop it while the note stays.
		assertEquals(0, a.getCounterSignatures().size());
		assertNotNull(a.getUnsignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_signingDescription));

		// deleteCertificate takes out the certificate of the signer, wherever it is in the store
		Store certs = sd.getCertificates();
		// Each deletion starts from the full store, not from the last remainder, so each result
		// must be exactly one certificate smaller.
		for (X509Certificate c : new X509Certificate[] { certA, certC }) {
			Collection rest = countersignerutil.deleteCertificate(certs, new JcaSignerId(c));
			assertEquals(certs.getMatches(null).size() - 1, rest.size());
			assertFalse(rest.contains(new JcaX509CertificateHolder(c)));
		}
	}

	/**
	 * Throws if the signer has no countersignatures; used only where at least one is expected.
	 */
	static SignerInformation first(SignerInformation si) {
		return si.getCounterSignatures().getSigners().iterator().next();
	}
}
