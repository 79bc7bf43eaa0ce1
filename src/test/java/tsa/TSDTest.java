/*
 * Makes a TSA certificate and PKCS#12 in a shared temp folder, then starts two TSAServer instances
 * from it before all tests: one open, one asking for a user and password. Default settings are
 * loaded once. tsdRinnovato builds a .tsd of doc.txt from the open server and adds a second token
 * from the authenticated one. The tests check content extraction, per-token verification, a signed
 * .p7m inside a .tsd, and that altered content or a token taken from another .tsd fails its
 * imprint. Each call of tsdRinnovato rewrites the same file names in dir.
 */
package tsa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.tsp.cms.ImprintDigestInvalidException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import evvalio.RisultatiVerificaMarca;
import evvalio.VerifyChecksMarca;
import evvalio.initEnv;
import evvalio.signer;
import testutil.TestPki;

/** .tsd files made and renewed with time-stamps of the stand-in TSA (stubs/tsa), validated and verified in detail. */
public class TSDTest {

	/**
	 * These exact bytes are searched and replaced inside the .tsd in
	 * tamperedContentFailsItsImprint, so the text has to appear there unencoded.
	 */
	static final String TESTO = "Documento di prova";
	/**
	 * Static, so a single folder is shared by every test of the class and lives as long as the
	 * servers.
	 */
	@TempDir
	static Path dir;
	/**
	 * Both servers are started in setUp and stopped in tearDown.
	 */
	static HttpServer tsa, tsaAuth;
	static String url, urlAuth, doc;

	@BeforeAll
	static void setUp() throws Exception {
		KeyPair tsaKey = TestPki.keyPair();
		// Valid from a day ago to a day ahead, so the times in the tokens fall inside the
		// validity; the time-stamping key purpose is set.
		X509Certificate tsaCert = TestPki.cert("C=IT,O=Prova,CN=TSA Prova", tsaKey.getPublic(), null, tsaKey.getPrivate(), false,
				KeyUsage.digitalSignature, null, null, new Date(System.currentTimeMillis() - TestPki.DAY),
				new Date(System.currentTimeMillis() + TestPki.DAY), KeyPurposeId.id_kp_timeStamping);
		String p12 = dir.resolve("tsa.p12").toString();
		TestPki.p12(p12, "1234", "tsa", tsaKey.getPrivate(), tsaCert);
		// Port 0 lets the system pick a free port; the real one is read back when url is built.
		tsa = TSAServer.start(0, p12, "1234", null, null);
		// Requests to this server must send utente/segreta; generateRenewAndValidate expects a
		// wrong password to fail with 401.
		tsaAuth = TSAServer.start(0, p12, "1234", "utente", "segreta");
		url = "http://127.0.0.1:" + tsa.getAddress().getPort() + "/tsa";
		urlAuth = "http://127.0.0.1:" + tsaAuth.getAddress().getPort() + "/tsa";
		doc = Files.writeString(dir.resolve("doc.txt"), TESTO).toString();
		// loadEnv is given an absolute path to the default settings file.
		initEnv.loadEnv(new File("conf/Evvalio.properties").getAbsolutePath());
	}

	@AfterAll
	static void tearDown() {
		tsa.stop(0);
		tsaAuth.stop(0);
	}

	/** A .tsd of doc.txt with a renewal time-stamp: two tokens of the TSA. */
	static String tsdRinnovato() throws Exception {
		// Writes doc.txt.tsd with one token from the open server.
		TSDUtils.generate(doc, url, doc + ".tsd");
		// Reads doc.txt.tsd, adds a token from the authenticated server and writes the two-token
		// result to doc.txt.2.tsd.
		TSDUtils.addTimeStamp(doc + ".tsd", urlAuth, doc + ".2.tsd", "utente", "segreta");
		return doc + ".2.tsd";
	}

	static RisultatiVerificaTSD verifica(byte[] tsd) throws Exception {
		RisultatiVerificaTSD r = new RisultatiVerificaTSD();
		// The content output is thrown away; only the results collected in r are used.
		new TSDVerifier(tsd).validateAllTokens(r, new ByteArrayOutputStream());
		return r;
	}

	static int corrispondenza(RisultatiVerificaMarca m) {
		// The cast is needed because getDocumentCorrespondenceCodeCheck is declared on
		// VerifyChecksMarca, not on the type getVerifyChecks returns.
		return ((VerifyChecksMarca) m.getVerifyChecks()).getDocumentCorrespondenceCodeCheck();
	}

	@Test
	void generateRenewAndValidate() throws Exception {
		String tsd = tsdRinnovato();
		TSDUtils.validateAll(tsd, doc + ".out");
		assertEquals(TESTO, Files.readString(Path.of(doc + ".out")));

		CMSTimeStampedData t = new CMSTimeStampedData(Files.readAllBytes(Path.of(tsd)));
		assertEquals(2, t.getTimeStampTokens().length);
		assertEquals(TESTO, new String(TSDUtils.getDocumento(t)));
		// The token's message imprint must equal the SHA-256 of the document's bytes.
		TimeStampToken marca = new TimeStampToken(new CMSSignedData(TSDUtils.getMarca(t)));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(TESTO.getBytes()), marca.getTimeStampInfo().getMessageImprintDigest());

		Exception e = assertThrows(Exception.class, () -> TSDUtils.addTimeStamp(doc + ".tsd", urlAuth, doc + ".x.tsd", "utente", "errata"));
		assertTrue(e.getMessage().contains("401"), e.getMessage());
	}

	@Test
	void verifyInDetailEveryTimeStamp() throws Exception {
		TSDVerifier v = new TSDVerifier(tsdRinnovato());
		assertEquals(2, v.getTimeStamps().length);
		// Running validateAllTokens twice on the same verifier checks that a second call gives the
		// same results as the first.
		for (int volta = 0; volta < 2; volta++) {
			RisultatiVerificaTSD r = new RisultatiVerificaTSD();
			v.validateAllTokens(r, new ByteArrayOutputStream());
			assertEquals(TESTO, new String(v.getContent()));
			assertEquals(0, r.getVerifyChecksTSD().getNumMarcheInErrore());
			for (RisultatiVerificaMarca m : r.getRisultatiVerificaMarca()) {
				// getName gives RFC 2253 order, which is the reverse of the order in which the
				// subject was written in setUp.
				assertEquals("CN=TSA Prova,O=Prova,C=IT", m.getSignerCert().getSubjectX500Principal().getName());
				assertEquals(0, m.getVerifyChecks().getSignatureIntegrityCodeCheck());
			}
			assertFalse(r.getDocumento_con_firma());
			assertEquals(0, r.getRisultatiVerificaFirma().numElementi());
		}
	}

	@Test
	void signedContentIsVerifiedAsSignature() throws Exception {
		KeyPair key = TestPki.keyPair();
		X509Certificate cert = TestPki.cert("C=IT,CN=ROSSI MARIO", key.getPublic(), null, key.getPrivate(), false,
				KeyUsage.nonRepudiation, null, null, new Date(System.currentTimeMillis() - TestPki.DAY),
				new Date(System.currentTimeMillis() + TestPki.DAY));
		String p12 = dir.resolve("firma.p12").toString();
		TestPki.p12(p12, "1234", "firma", key.getPrivate(), cert);
		// The signing settings use this PKCS#12 through the BC provider; signer.sign then writes
		// doc.txt.p7m, which is time-stamped as a whole.
		initEnv.loadSignEnv(p12, "1234", "PKCS12", "BC", null);
		signer.sign(doc, doc + ".p7m");
		TSDUtils.generate(doc + ".p7m", url, doc + ".p7m.tsd");

		TSDVerifier v = new TSDVerifier(doc + ".p7m.tsd");
		RisultatiVerificaTSD r = new RisultatiVerificaTSD();
		ByteArrayOutputStream sbustato = new ByteArrayOutputStream();
		// sbustato receives the content with the signature envelope removed.
		v.validateAllTokens(r, sbustato);
		assertTrue(r.getDocumento_con_firma());
		assertEquals(TESTO, sbustato.toString());
		assertEquals(TESTO, v.getDocumentoSenzaFirma().toString());
		assertFalse(r.getVerifyChecksTSD().getFirmaInErrore());
		assertEquals(cert, r.getRisultatiVerificaFirma().topRisultati()[0].getSignerCert());
		assertEquals(0, r.getVerifyChecksTSD().getNumMarcheInErrore());
	}

	@Test
	void tamperedContentFailsItsImprint() throws Exception {
		byte[] tsd = Files.readAllBytes(Path.of(tsdRinnovato()));
		// ISO-8859-1 maps each byte to one char and back, so every other byte round-trips
		// unchanged; the new text has the same length, so the DER lengths stay valid.
		String s = new String(tsd, "ISO-8859-1").replace(TESTO, "Documento di prOva");
		byte[] alterato = s.getBytes("ISO-8859-1");

		RisultatiVerificaTSD r = verifica(alterato);
		// The assertion expects 329 from the first token, whose imprint no longer matches the
		// content.
		assertEquals(329, corrispondenza(r.getRisultatiVerificaMarca()[0]));
		assertTrue(r.getVerifyChecksTSD().getNumMarcheInErrore() > 0);
		assertThrows(ImprintDigestInvalidException.class, () -> TSDUtils.validateAll(alterato));
	}

	@Test
	void renewalTimeStampCoversTheEarlierOne() throws Exception {
		// the renewal of one .tsd put on another .tsd of the same document: it does not cover that one's time-stamp
		CMSTimeStampedData rinnovato = new CMSTimeStampedData(Files.readAllBytes(Path.of(tsdRinnovato())));
		TSDUtils.generate(doc, url, doc + ".altro.tsd");
		CMSTimeStampedData altro = new CMSTimeStampedData(Files.readAllBytes(Path.of(doc + ".altro.tsd")));
		// The appended token is the renewal from the other file, so its imprint covers that file's
		// first token and not the one in altro.
		byte[] scambiato = altro.addTimeStamp(rinnovato.getTimeStampTokens()[1]).getEncoded();

		RisultatiVerificaTSD r = verifica(scambiato);
		// The first token still matches the document; only the appended one fails, so exactly one
		// token is counted in error.
		assertEquals(0, corrispondenza(r.getRisultatiVerificaMarca()[0]));
		assertEquals(329, corrispondenza(r.getRisultatiVerificaMarca()[1]));
		assertEquals(1, r.getVerifyChecksTSD().getNumMarcheInErrore());
		assertThrows(ImprintDigestInvalidException.class, () -> TSDUtils.validateAll(scambiato));
	}
}
