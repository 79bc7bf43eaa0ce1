/*
 * Runs verification with checks on against a small PKI made in memory. A root and an intermediate
 * CA are placed in the cert store by TestStore, beside end-entity certificates that are valid,
 * revoked, expired, issued by an unrelated root or pointed at a CRL, plus a TSA. A local
 * HttpServer answers OCSP for the intermediate CA, and TestStore serves CRLs from the shared crls
 * map, which tests fill before verifying. Envelopes are built directly with Bouncy Castle and
 * passed to verifier, ValidaCertificato and the certificate profile classes; each test asserts the
 * numeric codes left in the results. All end-entity certificates share key pair k.
 */
package evvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.*;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import testutil.TestPki;
import testutil.TestStore;
import utility.Errors;
import utility.PilaErroriVerifica;
import utility.VerifyUtils;

/** Verification with CERTIFICATECHECK=1: a cert store built by AggiornaCertStore, OCSP answers, CRLs and time-stamps. */
public class VerificaConControlliTest {

	/**
	 * Rounded down to whole seconds, e.g. 12345 ms becomes 12000, so Dates built from ORA compare
	 * equal to times read back from time-stamps and revocations.
	 */
	static final long ORA = System.currentTimeMillis() / 1000 * 1000, DAY = TestPki.DAY;
	@TempDir
	static Path dir;
	static HttpServer server;
	static KeyPair rootK, interK, k;
	static X509Certificate root, inter, firmatario, revocato, scaduto, estraneo, tsa, conCrl, crlFutura;
	/**
	 * Maps a request path to the DER bytes of a CRL; entries must be put before the verification
	 * that downloads them.
	 */
	static Map<String, byte[]> crls = new HashMap<>();

	@BeforeAll
	static void pki() throws Exception {
		// Port 0 takes any free port, read back on the next lines to build the OCSP URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ocsp", VerificaConControlliTest::ocsp);
		server.start();
		String ocsp = "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
		// Default validity from thirty days ago to a year ahead.
		Date da = new Date(ORA - 30 * DAY), a = new Date(ORA + 365 * DAY);
		int caKu = KeyUsage.keyCertSign | KeyUsage.cRLSign;
		rootK = TestPki.keyPair();
		interK = TestPki.keyPair();
		k = TestPki.keyPair();
		// A certificate policy with a CPS qualifier, given to the signer, the expired certificate
		// and the TSA.
		Extension pol = new Extension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(
				new ASN1ObjectIdentifier("1.3.76.99.1"), new DERSequence(new PolicyQualifierInfo("http://127.0.0.1/cps")))).getEncoded());
		// Qualified-certificate statements, carried by the signer and the expired certificate
		// only.
		Extension qc = new Extension(Extension.qCStatements, false, new DERSequence(new ASN1Encodable[] {
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance), new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD),
				new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod, new ASN1Integer(20)) }).getEncoded());
		root = TestPki.cert("C=IT,O=Prova,CN=Prova Root", rootK.getPublic(), null, rootK.getPrivate(), true, caKu, null, null, da, a);
		inter = TestPki.cert("C=IT,O=Prova,CN=Prova Firma", interK.getPublic(), root, rootK.getPrivate(), true, caKu, null, null, da, a);
		// The certificate expected to pass every check; it also carries the OCSP URL.
		firmatario = TestPki.cert("C=IT,CN=ROSSI MARIO,SERIALNUMBER=TINIT-RSSMRA80A01H501U", k.getPublic(), inter, interK.getPrivate(),
				false, KeyUsage.nonRepudiation, null, ocsp, da, a, null, pol, qc);
		// Same key as firmatario but its own serial, which the OCSP responder answers as revoked.
		revocato = TestPki.cert("C=IT,CN=BIANCHI LUCA", k.getPublic(), inter, interK.getPrivate(), false, KeyUsage.nonRepudiation, null,
				ocsp, da, a);
		// Expired since yesterday and without an OCSP URL, so only a CRL can tell its status.
		scaduto = TestPki.cert("C=IT,CN=VERDI ANNA,SERIALNUMBER=TINIT-VRDNNA80A41H501X", k.getPublic(), inter, interK.getPrivate(),
				false, KeyUsage.nonRepudiation, null, null, da, new Date(ORA - DAY), null, pol, qc);
		// The TSA certificate, with the time-stamping extended key usage; every token from marca
		// is signed under it with k.
		tsa = TestPki.cert("C=IT,CN=Prova TSA", k.getPublic(), inter, interK.getPrivate(), false, KeyUsage.digitalSignature, null, ocsp,
				da, a, KeyPurposeId.id_kp_timeStamping, pol);
		// TestStore.http serves the crls map and returns its port; a.crl and b.crl are named in
		// the two certificates below.
		String crl = "http://127.0.0.1:" + TestStore.http(crls, null) + "/crl/";
		conCrl = TestPki.cert("C=IT,CN=GIALLI ROSA", k.getPublic(), inter, interK.getPrivate(), false, KeyUsage.nonRepudiation, crl + "a.crl",
				null, da, a);
		crlFutura = TestPki.cert("C=IT,CN=BRUNI UGO", k.getPublic(), inter, interK.getPrivate(), false, KeyUsage.nonRepudiation,
				crl + "b.crl", null, da, a);
		KeyPair altraK = TestPki.keyPair();
		X509Certificate altra = TestPki.ca("C=IT,CN=Altra Root", altraK);
		// Issued by a root that is not in the store, so it has no chain to the store at all.
		estraneo = TestPki.user("C=IT,CN=NERI PIERO", k.getPublic(), altra, altraK.getPrivate(), KeyUsage.nonRepudiation);
		// the store named in lower case in the policy
		TestStore.init(dir, "VER_FIRMA=FIRMAITALIANA,cnipa;CERTIFICATOBASE,cnipa\nVER_MARCA=MARCA,cnipa\n", root, inter);
	}

	@AfterAll
	static void stop() {
		// Stops the shared OCSP server after all tests, including the extra context one test adds.
		server.stop(0);
	}

	/** OCSP responder of the intermediate CA: revocato is revoked, the rest good. */
	static void ocsp(HttpExchange ex) throws IOException {
		try {
			OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
			// The responder ID is the intermediate CA's name, and the answer is signed with its
			// key.
			BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(inter.getSubjectX500Principal().getEncoded())));
			// Each requested CertID is answered by serial: revocato's gets a revocation dated a
			// day before ORA for key compromise, any other GOOD.
			for (Req r : req.getRequestList())
				b.addResponse(r.getCertID(), r.getCertID().getSerialNumber().equals(revocato.getSerialNumber())
						? new RevokedStatus(new Date(ORA - DAY), CRLReason.keyCompromise) : CertificateStatus.GOOD);
			byte[] out = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
					b.build(new JcaContentSignerBuilder("SHA256withRSA").build(interK.getPrivate()), null, new Date())).getEncoded();
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			// Any parsing or signing failure becomes HTTP 500 with no body.
			ex.sendResponseHeaders(500, -1);
		}
		ex.close();
	}

	static CMSSignedDataGenerator generatore(X509Certificate... firmatari) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		// One signer info per certificate, all with key k, so any of these certificates can sign.
		for (X509Certificate c : firmatari)
			g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", k.getPrivate(), c));
		return g;
	}

	/** The first n certificates sign, all are carried. */
	static CMSSignedData firma(byte[] dati, boolean incluso, int n, X509Certificate... certs) throws Exception {
		// E.g. n = 1 with firmatario, inter signs with firmatario alone while both certificates go
		// into the envelope.
		CMSSignedDataGenerator g = generatore(Arrays.copyOf(certs, n));
		g.addCertificates(new JcaCertStore(List.of(certs)));
		// incluso true attaches the content; false gives a detached signature.
		return g.generate(new CMSProcessableByteArray(dati), incluso);
	}

	static TimeStampToken marca(byte[] dati, Date quando) throws Exception {
		// SHA-1 is used for the ESS certificate ID in the token; the message imprint below is
		// SHA-256 of dati.
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
				k.getPrivate(), tsa), new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier("1.3.76.99.2"));
		g.addCertificates(new JcaCertStore(List.of(tsa)));
		TimeStampRequestGenerator req = new TimeStampRequestGenerator();
		// Asks for the TSA certificate inside the token, so the verifier finds it without a store
		// lookup.
		req.setCertReq(true);
		return g.generate(req.generate(TSPAlgorithms.SHA256, MessageDigest.getInstance("SHA-256").digest(dati)), BigInteger.ONE, quando);
	}

	/** An answer signed by the CA but out of date (good ten days ago, next update nine days ago) is refused: 208. */
	@Test
	void rispostaOcspNonAggiornata() throws Exception {
		// Adds a path to the shared server for this test only, answering from the same CA key but
		// with stale times.
		server.createContext("/ocsp-vecchia", ex -> {
			try {
				OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
				BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(inter.getSubjectX500Principal().getEncoded())));
				// thisUpdate ten days ago and nextUpdate nine days ago: the answer had run out
				// before ORA.
				b.addResponse(req.getRequestList()[0].getCertID(), CertificateStatus.GOOD, new Date(ORA - 10 * DAY), new Date(ORA - 9 * DAY), null);
				byte[] out = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
						b.build(new JcaContentSignerBuilder("SHA256withRSA").build(interK.getPrivate()), null, new Date(ORA - 10 * DAY))).getEncoded();
				ex.sendResponseHeaders(200, out.length);
				ex.getResponseBody().write(out);
			} catch (Exception e) {
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		X509Certificate c = TestPki.cert("C=IT,CN=BLU CARLO", k.getPublic(), inter, interK.getPrivate(), false, KeyUsage.nonRepudiation, null,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp-vecchia", new Date(ORA - 30 * DAY), new Date(ORA + DAY));
		// OcspHelper is called directly with the certificate and its issuer; 208 is the code this
		// test expects for the stale answer.
		assertEquals(208, new ocsp.OcspHelper(c.getEncoded(), inter.getEncoded()).checkCertificateStatus(c, inter));
	}

	@Test
	void firmaAnnidataVerificataConStoreEOcsp() throws Exception {
		// The same signer wraps the content twice: an inner envelope, then an envelope of its
		// bytes.
		byte[] interna = firma("contenuto".getBytes(), true, 1, firmatario, inter).getEncoded();
		Path p7m = Files.write(dir.resolve("doc.txt.p7m.p7m"), firma(interna, true, 1, firmatario, inter).getEncoded());
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// desecure unwraps both layers and writes only the innermost content.
		verifier.desecure(p7m.toString(), dir + "/doc.txt", pila);
		Vector errori = new Vector();
		VerifyUtils.getVerifyResults(pila.copia(), errori);

		assertEquals("contenuto", Files.readString(dir.resolve("doc.txt")));
		// One stack element per envelope layer.
		assertEquals(2, pila.numeroElementi());
		assertEquals(0, pila.firmeInErrore(), "errori: " + errori);
		assertTrue(errori.isEmpty());
		RisultatiVerifica r = pila.topRisultati()[0];
		assertEquals("FIRMAITALIANA", r.getTipoCertificato());
		// The SERIALNUMBER from the subject, without its prefix.
		assertEquals("RSSMRA80A01H501U", r.getSignerId());
		// Revocation checking is required and ends with code 0, since OCSP answers GOOD.
		assertTrue(r.getCrlCheckRequired());
		assertEquals(0, r.getVerifyChecks().getCRLCodeCheck());
	}

	@Test
	void controfirmaRevocataInStreaming() throws Exception {
		CMSSignedData cms = firma("contratto".getBytes(), true, 1, firmatario, inter, revocato);
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		// revocato countersigns the signer's signature; replaceSigners puts the extended signer
		// back.
		si = SignerInformation.addCounterSigners(si, generatore(revocato).generateCounterSigners(si));
		cms = CMSSignedData.replaceSigners(cms, new SignerInformationStore(si));
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// 908: the signing time is the reference date
		verifier.streamDesecure(new ByteArrayInputStream(cms.getEncoded()), new ByteArrayOutputStream(), pila, null, null, null, 908,
				true, true, 3, false, 2, null, null, true, false);
		PilaErroriVerifica errori = new PilaErroriVerifica();
		// getNestedVerifyResults keeps the countersigner structure, so its errors are read under
		// the top error below.
		VerifyUtils.getNestedVerifyResults(pila.copia(), errori);

		RisultatiVerifica r = pila.topRisultati()[0];
		// The signer stays free of errors while its countersigner, revoked a day before ORA, gets
		// 111 with that revocation date.
		assertEquals(0, r.getVerifyChecks().checksWithErrors());
		assertEquals(r.getSigningTime(), r.getVerificaRispettoA());
		RisultatiVerifica c = r.getListCounterSigners()[0];
		assertEquals(111, c.getVerifyChecks().getCRLCodeCheck());
		assertEquals(new Date(ORA - DAY), c.getRevocationDate());
		Errors e = errori.topErrori()[0].getListCounterSigners()[0];
		assertTrue(Arrays.asList(e.getCodiciErroriCertificato()).contains(111));
	}

	@Test
	void firmaStaccataConCatenaNonCostruibile() throws Exception {
		byte[] dati = "allegato".getBytes();
		Files.write(dir.resolve("allegato.txt"), dati);
		// Three signers: firmatario, scaduto and estraneo, detached, with inter carried.
		Files.write(dir.resolve("allegato.txt.p7s"), firma(dati, false, 3, firmatario, scaduto, estraneo, inter).getEncoded());
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// Only firmatario must get 0; scaduto is past its validity and estraneo has no path to the
		// store, so both get 81.
		verifier.streamDetachedDesecure(dir + "/allegato.txt.p7s", dir + "/allegato.txt", pila, true, false);
		RisultatiVerifica[] r = pila.topRisultati();
		assertEquals(3, r.length);
		for (RisultatiVerifica x : r) // no path at the reference date, no path to the store at all
			assertEquals(x.getSignerCert().equals(firmatario) ? 0 : 81, x.getVerifyChecks().getSignerTrustCodeCheck());
	}

	/**
	 * The time-stamp is the signer's only unsigned attribute; with altri null it stamps the
	 * signature value, otherwise other bytes, so the imprint does not match.
	 */
	static CMSSignedData conMarca(byte[] altri, Date quando) throws Exception {
		CMSSignedData cms = firma("fattura".getBytes(), true, 1, firmatario, inter);
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		TimeStampToken t = marca(altri == null ? si.getSignature() : altri, quando);
		si = SignerInformation.replaceUnsignedAttributes(si, new AttributeTable(new Attribute(
				PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(t.toCMSSignedData().toASN1Structure()))));
		return CMSSignedData.replaceSigners(cms, new SignerInformationStore(si));
	}

	static RisultatiVerifica[] verifica(CMSSignedData cms, int marca) throws Exception {
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		// Verifies in memory and drops the content; only the time-stamp setting marca varies
		// between callers.
		verifier.desecure(cms, new ByteArrayOutputStream(), pila, null, null, null, 909, false, true, true, false, marca, false, 2, null, null);
		return pila.topRisultati();
	}

	@Test
	void revocaDaCrlScaricataECrlNonAncoraValida() throws Exception {
		// a.crl, issued an hour ago and valid for a day, lists conCrl's serial.
		crls.put("/crl/a.crl", TestPki.crl(inter, interK.getPrivate(), new Date(ORA - 3600_000), new Date(ORA + DAY), conCrl.getSerialNumber())
				.getEncoded());
		// b.crl starts tomorrow, so at ORA it is not yet valid; it lists no serial.
		crls.put("/crl/b.crl", TestPki.crl(inter, interK.getPrivate(), new Date(ORA + DAY), new Date(ORA + 2 * DAY)).getEncoded());
		// n = 2, so conCrl and crlFutura both sign: the first must get 111 from its revocation,
		// the second 114 from the CRL not yet in force.
		for (RisultatiVerifica r : verifica(firma("verbale".getBytes(), true, 2, conCrl, crlFutura, inter), 3))
			assertEquals(r.getSignerCert().equals(conCrl) ? 111 : 114, r.getVerifyChecks().getCRLCodeCheck());
	}

	@Test
	void cadesTPrendeLaDataDellaMarca() throws Exception {
		Date quando = new Date(ORA - 3600_000);
		// A time-stamp over the signature value from an hour before ORA.
		RisultatiVerifica r = verifica(conMarca(null, quando), 1)[0];
		assertEquals(0, r.getRisultatiVerificaMarca().getVerifyChecks().checksWithErrors());
		assertEquals(quando, r.getVerificaRispettoA());

		// An imprint of other bytes gives 329, and the reference date is then no longer the
		// time-stamp's.
		r = verifica(conMarca("altro".getBytes(), quando), 1)[0];
		assertEquals(329, ((VerifyChecksMarca) r.getRisultatiVerificaMarca().getVerifyChecks()).getDocumentCorrespondenceCodeCheck());
		assertNotEquals(quando, r.getVerificaRispettoA());
	}

	@Test
	void marcaAutonomaECorrispondenza() throws Exception {
		byte[] doc = "documento marcato".getBytes();
		TimeStampToken t = marca(doc, new Date(ORA));
		RisultatiVerificaMarca r = new RisultatiVerificaMarca();
		// Validates a standalone token; the correspondence check then compares it with the
		// document bytes.
		verifier.validaMarca(new ByteArrayInputStream(t.getEncoded()), r, true, true);
		verifier.verificaCorrispondenzaMarca(doc, r, t, false);
		assertEquals("MARCA", r.getTipoCertificato());
		assertEquals(new Date(ORA), r.getDataMarca());
		assertEquals(0, r.getVerifyChecks().checksWithErrors());

		// A digest of other data with the flag true must give 329 on the same result object.
		verifier.verificaCorrispondenzaMarca(MessageDigest.getInstance("SHA-256").digest("altro".getBytes()), r, t, true);
		assertEquals(329, ((VerifyChecksMarca) r.getVerifyChecks()).getDocumentCorrespondenceCodeCheck());
	}

	static RisultatiVerifica valida(X509Certificate c, Date data, X509CRL crl) throws Exception {
		RisultatiVerifica r = new RisultatiVerifica();
		// Checks the certificate for VER_FIRMA at the given reference date, taking revocation from
		// the supplied CRL.
		new ValidaCertificato(c, "VER_FIRMA", data, true).eseguiControlli(r, new ByteArrayInputStream(crl.getEncoded()));
		return r;
	}

	@Test
	void validaCertificatoConCrlAllaDataDiRiferimento() throws Exception {
		X509CRL crl = TestPki.crl(inter, interK.getPrivate(), new Date(ORA - 3600_000), new Date(ORA + DAY), revocato.getSerialNumber());
		RisultatiVerifica r = valida(revocato, null, crl);
		assertEquals("CERTIFICATOBASE", r.getTipoCertificato());
		// revocato, without the policy and QC extensions, is typed CERTIFICATOBASE and found
		// revoked in the CRL.
		assertEquals(111, r.getVerifyChecks().getCRLCodeCheck());
		// revoked after the reference date
		assertEquals(0, valida(revocato, new Date(ORA - 2 * DAY), crl).getVerifyChecks().getCRLCodeCheck());
		// expired today, valid at the reference date: FIRMAITALIANA reads the CRL
		r = valida(scaduto, new Date(ORA - 2 * DAY), crl);
		// scaduto has the policy and QC extensions and is typed FIRMAITALIANA; two days before ORA
		// it is still valid and not listed.
		assertEquals("FIRMAITALIANA", r.getTipoCertificato());
		assertEquals(0, r.getVerifyChecks().getCRLCodeCheck());
		// With no reference date the expired certificate gets 83.
		assertEquals(83, valida(scaduto, null, crl).getVerifyChecks().getCertificateValidityCodeCheck());
		// estraneo has no chain to the store, which gives 89.
		assertEquals(89, valida(estraneo, null, crl).getVerifyChecks().getSignerTrustCodeCheck());
	}

	static RisultatiVerifica cades(String algoritmo, AttributeTable attributi) throws Exception {
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		// The caller's table replaces the signed attributes built by default, so each test
		// controls the signing-certificate attribute.
		g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setSignedAttributeGenerator(
				new DefaultSignedAttributeTableGenerator(attributi)).build(algoritmo, k.getPrivate(), firmatario));
		g.addCertificates(new JcaCertStore(List.of(firmatario, inter)));
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		verifier.desecure(g.generate(new CMSProcessableByteArray("cades".getBytes()), true), new ByteArrayOutputStream(), pila, null, null,
				null, 909, false, true, true, false, 3, true, 2, null, null);
		return pila.topRisultati()[0];
	}

	@Test
	void cadesSigningCertificateEAlgoritmoDiFirma() throws Exception {
		// A correct signingCertificateV2 for firmatario; with SHA-256 and RSA both codes are 0.
		AttributeTable v2 = CADESUtils.addSigningCertificatev2(firmatario, null);
		VerifyChecks vc = (VerifyChecks) cades("SHA256withRSA", v2).getVerifyChecks();
		assertEquals(0, vc.getSigningCertCodeCheck());
		assertEquals(0, vc.getEncryptionAlgCodeCheck());
		// RSASSA-PSS is none of the accepted algorithms
		assertEquals(1, ((VerifyChecks) cades("SHA256withRSAandMGF1", v2).getVerifyChecks()).getEncryptionAlgCodeCheck());
		// the first cert ID names the signer with the hash of another certificate, the second the CA
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// Issuer names for the two IssuerSerial values below.
		X500Name radice = X500Name.getInstance(root.getSubjectX500Principal().getEncoded());
		X500Name intermedia = X500Name.getInstance(inter.getSubjectX500Principal().getEncoded());
		ESSCertIDv2[] ids = { new ESSCertIDv2(md.digest(revocato.getEncoded()), new IssuerSerial(intermedia, firmatario.getSerialNumber())),
				new ESSCertIDv2(md.digest(inter.getEncoded()), new IssuerSerial(radice, inter.getSerialNumber())) };
		AttributeTable errato = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(ids))));
		// The hash of another certificate under the signer's issuer and serial must give 320.
		assertEquals(320, cades("SHA256withRSA", errato).getVerifyChecks().getSigningCertCodeCheck());
	}

	@Test
	void policyCieECnsSenzaOidAtteso() throws Exception {
		RisultatiVerifica cie = new RisultatiVerifica(), cns = new RisultatiVerifica();
		// firmatario carries neither profile's expected policy OID: both checks return false with
		// 156.
		assertFalse(new CIE(firmatario, "cnipa", false).certificatePolicyCheck(cie));
		assertFalse(new CNS(firmatario, "cnipa", false).certificatePolicyCheck(cns));
		assertEquals(156, cie.getVerifyChecks().getCertificatePolicyCodeCheck());
		assertEquals(156, cns.getVerifyChecks().getCertificatePolicyCodeCheck());
		// the identity card policy without its user notice
		Extension pol = new Extension(Extension.certificatePolicies, false,
				new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.3.76.47.4"))).getEncoded());
		// A certificate whose policy has no qualifiers, so the user notice check fails with 154.
		X509Certificate c = TestPki.cert("C=IT,CN=ROSSI MARIO", k.getPublic(), inter, interK.getPrivate(), false, KeyUsage.digitalSignature,
				null, null, new Date(ORA - DAY), new Date(ORA + DAY), null, pol);
		assertFalse(new CIE(c, "cnipa", false).certificatePolicyCheck(cie));
		assertEquals(154, ((VerifyChecks) cie.getVerifyChecks()).getUserNoticeCodeCheck());
	}

	@Test
	void keyUsageAssenteELunghezzaChiaveEc() throws Exception {
		// No key usage gives an empty string, not null.
		assertEquals("", Risultati.getKU(null));
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		X509Certificate ec = TestPki.user("C=IT,CN=ROSSI MARIO", kpg.generateKeyPair().getPublic(), inter, interK.getPrivate(),
				KeyUsage.nonRepudiation);
		// getPKlen reads 256 from the EC key and 2048 from the RSA one.
		assertEquals(256, new FIRMAITALIANA(ec, "cnipa", false).getPKlen());
		assertEquals(2048, new FIRMAITALIANA(firmatario, "cnipa", false).getPKlen());
	}

	@Test
	void resetAzzeraTuttiIControlli() {
		VerifyChecks vc = new VerifyChecks();
		// The counts on a fresh object are the baseline that reset must restore after the four
		// setters.
		int errori = vc.checksWithErrors(), avvisi = vc.checksWithWarnings();
		vc.setEncryptionAlgCheck(1);
		vc.setSigningTimeCheck(1);
		vc.setTimeStampInCadesCheck(1);
		vc.setKeyLenCodeCheck(53);
		vc.reset();
		assertEquals(errori, vc.checksWithErrors());
		assertEquals(avvisi, vc.checksWithWarnings());
	}

	// Sub-CA revocation along the chain, a certificate without key usage, the result of eseguiControlli, the files of a
	// detached verification, a cycle among the intermediate CAs

	@Test
	void subcaRevocataNellaCatena() throws Exception {
		// A second CRL server over the same crls map, for the two CRLs of this test.
		String crl = "http://127.0.0.1:" + TestStore.http(crls, null) + "/crl/";
		KeyPair subK = TestPki.keyPair();
		Date da = new Date(ORA - 30 * DAY), a = new Date(ORA + 365 * DAY);
		X509Certificate sub = TestPki.cert("C=IT,O=Prova,CN=Prova Sub", subK.getPublic(), inter, interK.getPrivate(), true,
				KeyUsage.keyCertSign | KeyUsage.cRLSign, crl + "c.crl", null, da, a);
		X509Certificate utente = TestPki.cert("C=IT,CN=ROSA LUCIA", k.getPublic(), sub, subK.getPrivate(), false, KeyUsage.nonRepudiation,
				crl + "d.crl", null, da, a);
		// c.crl, issued by inter, revokes the sub-CA itself.
		crls.put("/crl/c.crl", TestPki.crl(inter, interK.getPrivate(), new Date(ORA - 3600_000), new Date(ORA + DAY), sub.getSerialNumber())
				.getEncoded());
		// d.crl from the sub-CA lists nobody, so the user's own status is clean and 109 can come
		// only from the revoked sub-CA.
		crls.put("/crl/d.crl", TestPki.crl(sub, subK.getPrivate(), new Date(ORA - 3600_000), new Date(ORA + DAY)).getEncoded());
		RisultatiVerifica r = verifica(firma("delibera".getBytes(), true, 1, utente, sub, inter), 3)[0];
		assertEquals(109, r.getVerifyChecks().getCRLCodeCheck());
	}

	@Test
	void certificatoSenzaKeyUsage() throws Exception {
		// Key usage 0; trust and CRL codes must stay 0 all the same.
		X509Certificate c = TestPki.cert("C=IT,CN=MORI ELSA", k.getPublic(), inter, interK.getPrivate(), false, 0, null, null,
				new Date(ORA - DAY), new Date(ORA + DAY));
		RisultatiVerifica r = valida(c, null, TestPki.crl(inter, interK.getPrivate(), new Date(ORA - 3600_000), new Date(ORA + DAY)));
		assertEquals(0, r.getVerifyChecks().getSignerTrustCodeCheck());
		assertEquals(0, r.getVerifyChecks().getCRLCodeCheck());
	}

	@Test
	void eseguiControlliRendeErroreSenzaCA() throws Exception {
		// The single-argument form returns 0 for a certificate with a chain to the store and 1 for
		// estraneo.
		assertEquals(0, new ValidaCertificato(firmatario, "VER_FIRMA", null, false).eseguiControlli(new RisultatiVerifica()));
		assertEquals(1, new ValidaCertificato(estraneo, "VER_FIRMA", null, false).eseguiControlli(new RisultatiVerifica()));
	}

	@Test
	void firmaStaccataChiudeIFile() throws Exception {
		byte[] dati = "ricevuta".getBytes();
		Path doc = Files.write(dir.resolve("ricevuta.txt"), dati);
		Path p7s = Files.write(dir.resolve("ricevuta.txt.p7s"), firma(dati, false, 1, firmatario, inter).getEncoded());
		verifier.streamDetachedDesecure(p7s.toString(), doc.toString(), new PilaRisultatiVerifica(), true, false);
		// Each entry under /proc/self/fd is a link to a file this process holds open; none may
		// point at the document or the .p7s after the call.
		try (java.util.stream.Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
			assertFalse(fds.anyMatch(fd -> {
				try {
					Path f = Files.readSymbolicLink(fd);
					return f.equals(doc) || f.equals(p7s);
				} catch (IOException e) {
					return false;
				}
			}));
		}
	}

	@Test
	void caIncrociateNonCicliano() throws Exception {
		KeyPair aK = TestPki.keyPair(), bK = TestPki.keyPair();
		Date da = new Date(ORA - DAY), a = new Date(ORA + DAY);
		int caKu = KeyUsage.keyCertSign | KeyUsage.cRLSign;
		// A self-signed CA A issues CA B, then B issues a CA A of the same name and key, so A and
		// B certify each other.
		X509Certificate caB = TestPki.cert("C=IT,CN=CA B", bK.getPublic(), TestPki.ca("C=IT,CN=CA A", aK), aK.getPrivate(), true, caKu,
				null, null, da, a);
		X509Certificate caA = TestPki.cert("C=IT,CN=CA A", aK.getPublic(), caB, bK.getPrivate(), true, caKu, null, null, da, a);
		X509Certificate utente = TestPki.user("C=IT,CN=CONTI PIA", k.getPublic(), caA, aK.getPrivate(), KeyUsage.nonRepudiation);
		X509Certificate[] ultimo = new X509Certificate[1], primo = new X509Certificate[1];
		// The preemptive timeout fails the test if sortCerts does not return within twenty seconds
		// on this cycle.
		List<?> lista = assertTimeoutPreemptively(java.time.Duration.ofSeconds(20),
				() -> CertPathVerifier.sortCerts(new java.util.ArrayList<>(List.of(caB, caA)), utente, ultimo, primo));
		// The order runs from the user's issuer upward, caA then caB, and the two ends are also
		// returned in primo and ultimo.
		assertEquals(List.of(caA, caB), lista);
		assertEquals(caA, primo[0]);
		assertEquals(caB, ultimo[0]);
	}
}
