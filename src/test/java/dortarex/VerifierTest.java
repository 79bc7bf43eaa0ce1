/*
 * Builds XAdES-shaped XML signatures in memory with the JDK XML DSig API and runs Verifier on
 * them, checking which check and code each case sets. setUp creates one test CA and three signers
 * (rossi with k1, bianchi with k2, verdi with k3) that VerifierCertificatiTest reuses. documento
 * makes the element to sign, firma signs it, and verifica serializes the DOM and verifies the
 * bytes. The tests alter a signed DOM between firma and verifica to provoke each error code.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.initEnv;
import evvalio.parameters;
import exceptions.SchemaValidationException;
import testutil.TestPki;
import utility.VerifyUtils;

/** XAdES documents signed here (JDK XML DSig, SHA-256, SignedProperties with SigningCertificate and SigningTime), verified by Verifier. */
public class VerifierTest {

	/**
	 * Namespace of every QualifyingProperties element that firma writes.
	 */
	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	static final XMLSignatureFactory FAC = XMLSignatureFactory.getInstance("DOM");
	/**
	 * These fields are static and package-visible so VerifierCertificatiTest can use them after
	 * calling setUp.
	 */
	static KeyPair caKey, k1, k2, k3;
	static X509Certificate ca, rossi, bianchi, verdi;

	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		// The path is relative, so the tests need the project root as working directory.
		initEnv.loadEnv(new File("conf/Evvalio.properties").getAbsolutePath());
		parameters.PAR_FORMATCHECK = "1";
		caKey = TestPki.keyPair();
		ca = TestPki.ca("C=IT,O=Test CA,CN=Test CA", caKey);
		rossi = TestPki.user("C=IT,CN=ROSSI MARIO", (k1 = TestPki.keyPair()).getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		bianchi = TestPki.user("C=IT,CN=BIANCHI ANNA", (k2 = TestPki.keyPair()).getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		verdi = TestPki.user("C=IT,CN=VERDI LUCA", (k3 = TestPki.keyPair()).getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
	}

	/**
	 * Returns a document with root documento and one child dati holding the signed text.
	 */
	static Document documento() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element dati = (Element) doc.appendChild(doc.createElement("documento")).appendChild(doc.createElement("dati"));
		dati.setAttribute("Id", "dati");
		// Without setIdAttribute the same-document reference #dati would not resolve while
		// signing, because nothing declares Id as an ID attribute.
		dati.setIdAttribute("Id", true);
		dati.setTextContent("contenuto firmato");
		return doc;
	}

	/**
	 * Creates a namespaced element in the parent's document and appends it as the parent's last
	 * child.
	 */
	static Element add(Element parent, String ns, String name) {
		return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(ns, name));
	}

	/** Appends to parent a XAdES signature id by kp over uri (of type tipo) and KeyInfo; SigningCertificate names certRif;
	 *  certRif null: a plain XML signature (no QualifyingProperties). */
	static Element firma(Element parent, String id, KeyPair kp, X509Certificate cert, X509Certificate certRif, boolean signingTime,
			String uri, String tipo) throws Exception {
		// The first reference covers uri with the optional type tipo; the second covers the
		// KeyInfo (id-ki), so the certificate in KeyInfo is itself signed.
		DigestMethod sha = FAC.newDigestMethod(DigestMethod.SHA256, null);
		List<Reference> refs = new ArrayList<>(List.of(FAC.newReference(uri, sha, null, tipo, null), FAC.newReference("#" + id + "-ki", sha)));
		List<XMLObject> obj = new ArrayList<>();
		// QualifyingProperties is always built, but it is placed in the signature only when
		// certRif is not null; otherwise it is discarded.
		Element qp = parent.getOwnerDocument().createElementNS(XADES, "xades:QualifyingProperties");
		qp.setAttribute("Target", "#" + id);
		Element sp = add(qp, XADES, "xades:SignedProperties");
		sp.setAttribute("Id", id + "-sp");
		Element ssp = add(sp, XADES, "xades:SignedSignatureProperties");
		if (signingTime)
			add(ssp, XADES, "xades:SigningTime").setTextContent(Instant.now().toString());
		if (certRif != null) {
			// A third reference, typed as SignedProperties, signs the id-sp element.
			refs.add(FAC.newReference("#" + id + "-sp", sha, null, "http://uri.etsi.org/01903#SignedProperties", null));
			obj.add(FAC.newXMLObject(List.of(new DOMStructure(qp)), null, null, null));
		} else
			certRif = cert;
		// SigningCertificate carries the SHA-256 digest of certRif and its IssuerSerial. Passing a
		// certRif other than cert, as regoleDiVerifica does with bianchi, makes it name a
		// certificate that is not in KeyInfo.
		Element c = add(add(ssp, XADES, "xades:SigningCertificate"), XADES, "xades:Cert");
		Element cd = add(c, XADES, "xades:CertDigest");
		add(cd, XMLSignature.XMLNS, "ds:DigestMethod").setAttribute("Algorithm", DigestMethod.SHA256);
		add(cd, XMLSignature.XMLNS, "ds:DigestValue").setTextContent(
				Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(certRif.getEncoded())));
		Element is = add(c, XADES, "xades:IssuerSerial");
		// The issuer is written in the RFC 2253 string form of getName and the serial in decimal.
		add(is, XMLSignature.XMLNS, "ds:X509IssuerName").setTextContent(certRif.getIssuerX500Principal().getName());
		add(is, XMLSignature.XMLNS, "ds:X509SerialNumber").setTextContent(certRif.getSerialNumber().toString());

		// The signature uses exclusive canonicalization and RSA with SHA-256.
		SignedInfo si = FAC.newSignedInfo(FAC.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				FAC.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), refs);
		KeyInfoFactory kif = FAC.getKeyInfoFactory();
		// The signature element is appended as the last child of parent.
		DOMSignContext ctx = new DOMSignContext(kp.getPrivate(), parent);
		ctx.setDefaultNamespacePrefix("ds");
		// Registers the Id of SignedProperties as an ID so the #id-sp reference resolves while
		// signing.
		ctx.setIdAttributeNS(sp, null, "Id");
		// The signature gets Id id and its SignatureValue gets id-sv; a countersignature points at
		// that value as #f1-sv.
		FAC.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))), id + "-ki"),
				obj, id, id + "-sv").sign(ctx);
		// Returns qp so callers can add unsigned properties after signing; those are not covered
		// by any reference, so adding them does not break the signature.
		return qp;
	}

	/**
	 * Serializing to bytes makes Verifier parse the document as if read from a stream. certificati
	 * is true in VerifierCertificatiTest, where certificate checks are set up.
	 */
	static RisultatiVerifica[] verifica(Document doc, boolean certificati) throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		new Verifier(Environment.setXmlDsigProvider("XMLDSig")).desecure(new ByteArrayInputStream(xml.toByteArray()), pila,
				parameters.PAR_POLICY_FIRMA, null, false, certificati, null);
		// Only top-level results are returned; countersignatures are nested inside them.
		return pila.topRisultati();
	}

	@Test
	void dueFirmeXadesEUnaControfirmaDaFile() throws Exception {
		Document doc = documento();
		// f1 is a full XAdES signature by rossi, and f2 is a plain signature by bianchi without
		// QualifyingProperties.
		Element qp = firma(doc.getDocumentElement(), "f1", k1, rossi, rossi, true, "#dati", null);
		firma(doc.getDocumentElement(), "f2", k2, bianchi, null, false, "#dati", null);
		// The countersignature goes under UnsignedSignatureProperties of f1, added after f1 is
		// signed so f1's signed content is unchanged.
		Element cs = add(add(add(qp, XADES, "xades:UnsignedProperties"), XADES, "xades:UnsignedSignatureProperties"), XADES,
				"xades:CounterSignature");
		// It signs f1's SignatureValue (#f1-sv), typed as CountersignedSignature.
		firma(cs, "cf1", k3, verdi, verdi, true, "#f1-sv", "http://uri.etsi.org/01903#CountersignedSignature");
		File file = dir.resolve("firmato.xml").toFile();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));

		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		new Verifier(Environment.setXmlDsigProvider("XMLDSig")).desecure(file.getPath(), pila, parameters.PAR_POLICY_FIRMA, false);
		Vector errori = new Vector();
		VerifyUtils.getVerifyResults(pila.copia(), errori);

		// The collected error texts go into the failure message.
		assertEquals(0, pila.firmeInErrore(), "errori: " + errori);
		assertTrue(errori.isEmpty());
		RisultatiVerifica[] r = pila.topRisultati();
		assertEquals(2, r.length, "la controfirma non e' una firma di primo livello");
		assertEquals(rossi, r[0].getSignerCert());
		assertEquals(bianchi, r[1].getSignerCert());
		assertNull(r[1].getListCounterSigners());
		RisultatiVerifica[] c = r[0].getListCounterSigners();
		assertEquals(1, c.length);
		assertEquals(verdi, c[0].getSignerCert());
		for (RisultatiVerifica x : new RisultatiVerifica[] { r[0], c[0] }) {
			// The signature and the countersignature both carry SigningCertificate and
			// SigningTime, so both expect code 333 and a signing time.
			assertEquals(333, x.getVerifyChecks().getSigningCertCodeCheck(), "SigningCertificate verificato");
			assertNotNull(x.getSigningTime());
		}
		assertEquals(332, r[1].getVerifyChecks().getSigningCertCodeCheck(), "KeyInfo firmato della seconda firma verificato");
	}

	@Test
	void regoleDiVerifica() throws Exception {
		// documento alterato dopo la firma
		Document doc = documento();
		firma(doc.getDocumentElement(), "f1", k1, rossi, rossi, true, "#dati", null);
		// Changing the signed text after signing breaks the #dati digest, so integrity fails with
		// code 400.
		doc.getElementsByTagName("dati").item(0).setTextContent("contenuto alterato");
		RisultatiVerifica r = verifica(doc, false)[0];
		assertEquals(1, r.getVerifyChecks().getSignatureIntegrityCheck());
		assertEquals(400, r.getVerifyChecks().getSignatureIntegrityCodeCheck());

		// SigningCertificate che indica un altro certificato (IssuerSerial che non e' tra i certificati della firma)
		doc = documento();
		// SigningCertificate names bianchi while KeyInfo holds rossi; the signature still
		// verifies, but the signing-certificate check fails with 318.
		firma(doc.getDocumentElement(), "f1", k1, rossi, bianchi, true, "#dati", null);
		r = verifica(doc, false)[0];
		assertEquals(0, r.getVerifyChecks().getSignatureIntegrityCheck());
		assertEquals(1, r.getVerifyChecks().getSigningCertCheck());
		assertEquals(318, r.getVerifyChecks().getSigningCertCodeCheck());

		// KeyInfo con un certificato la cui chiave (EC) non e' quella dell'algoritmo di firma: nessuna chiave di verifica
		doc = documento();
		firma(doc.getDocumentElement(), "f1", k1, rossi, rossi, true, "#dati", null);
		// The EC certificate, issued by the same CA, replaces the first X509Certificate in
		// KeyInfo; an RSA-SHA256 signature cannot be checked with an EC key, hence 401.
		KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
		X509Certificate certEc = TestPki.user("C=IT,CN=EC", ec.generateKeyPair().getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0)
				.setTextContent(Base64.getEncoder().encodeToString(certEc.getEncoded()));
		r = verifica(doc, false)[0];
		assertEquals(401, r.getVerifyChecks().getSignatureIntegrityCodeCheck());
		assertTrue(r.getVerifyChecks().checksWithErrors() > 0);

		// documento non conforme agli schemi dati
		ByteArrayInputStream xsd = new ByteArrayInputStream(("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='fattura'/></xs:schema>").getBytes());
		// The schema declares only a root element named fattura, while the document's root is
		// documento.
		assertThrows(SchemaValidationException.class, () -> new Verifier(null).desecure(new ByteArrayInputStream("<documento/>".getBytes()),
				new PilaRisultatiVerifica(), parameters.PAR_POLICY_FIRMA, null, false, false, new InputStream[] { xsd }));

		// hash del certificato non calcolabile (certificato del firmatario assente): SigningCertificate non verificato
		doc = documento();
		firma(doc.getDocumentElement(), "f1", k1, rossi, rossi, true, "#dati", null);
		// checkSigningCertificate is called directly, outside desecure, on the first Signature
		// element of the DOM.
		assertEquals(2, new Verifier(null).checkSigningCertificate(doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0), doc,
				new JcaCertStore(List.of(rossi)), null, false, new RisultatiVerifica()));

		// documento con una DTD
		assertThrows(SAXParseException.class, () -> new Verifier(null).desecure(new ByteArrayInputStream(
				"<!DOCTYPE documento [<!ENTITY e 'testo'>]><documento>&e;</documento>".getBytes()), new PilaRisultatiVerifica(),
				parameters.PAR_POLICY_FIRMA, null, false, false, null));

		// SigningTime assente quando deve esserci
		parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT = 1;
		doc = documento();
		firma(doc.getDocumentElement(), "f1", k1, rossi, rossi, false, "#dati", null);
		r = verifica(doc, false)[0];
		// The parameter is set back to 2 right after verifying, before the assertions, so a
		// failing assertion does not leave it at 1.
		parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT = 2;
		// The SigningCertificate is still verified (333) while the missing SigningTime fails with
		// 316.
		assertEquals(333, r.getVerifyChecks().getSigningCertCodeCheck());
		assertEquals(1, r.getVerifyChecks().getSigningTimeCheck());
		assertEquals(316, r.getVerifyChecks().getSigningTimeCodeCheck());
	}
}
