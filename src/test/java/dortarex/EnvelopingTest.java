/*
 * Signs a document from VerifierTest with the JDK XML DSig API, using an enveloped transform,
 * SHA-256, RSA-SHA256 and the signer certificate in X509Data. It then checks Enveloping on the
 * intact document and again after the signed content is changed. A second test covers documents
 * with no signature, an empty signature element, and two signatures. Both tests depend on
 * VerifierTest.setUp for the factory, key, certificate and document.
 */
package dortarex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.parameters;
import utility.Errors;
import utility.VerifyUtils;

/** A plain enveloped XML signature (JDK XML DSig, SHA-256, the certificate in X509Data) verified by Enveloping. */
public class EnvelopingTest {

	@Test
	void firmaEnvelopedIntegraEAlterata() throws Exception {
		// setUp must run first so that FAC, rossi and k1 exist.
		VerifierTest.setUp();
		XMLSignatureFactory fac = VerifierTest.FAC;
		Document doc = VerifierTest.documento();
		// The URI "" covers the whole document, and the enveloped transform leaves the Signature
		// element out of the digest, so the signature can sit inside the element it signs.
		Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
				List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(ref));
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The signature is appended as a child of the root element.
		fac.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(VerifierTest.rossi))))).sign(
				new DOMSignContext(VerifierTest.k1.getPrivate(), doc.getDocumentElement()));

		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		Enveloping env = new Enveloping(Environment.setXmlDsigProvider("XMLDSig"));
		env.verifica(doc, null, pila, parameters.PAR_POLICY_FIRMA, null);
		// No signature is in error, and exactly one result is recorded.
		assertEquals(0, pila.firmeInErrore());
		assertEquals(1, pila.topRisultati().length);
		Node firma = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// LeggiRisultati returns 0 for a valid signature.
		assertEquals(0, env.LeggiRisultati(firma, new RisultatiVerifica(), null, parameters.PAR_POLICY_FIRMA));

		// Changing the signed text breaks the reference digest, so LeggiRisultati now returns 1.
		doc.getElementsByTagName("dati").item(0).setTextContent("contenuto alterato");
		assertEquals(1, env.LeggiRisultati(firma, new RisultatiVerifica(), null, parameters.PAR_POLICY_FIRMA), "firma non integra");
		pila = new PilaRisultatiVerifica();
		env.verifica(doc, null, pila, parameters.PAR_POLICY_FIRMA, null);
		Vector<Errors> errori = new Vector<>();
		VerifyUtils.getVerifyResults(pila, errori, false);
		// 400 must be the only format error code.
		assertArrayEquals(new Integer[] { 400 }, errori.get(0).getCodiciErroriFormato(), "the tampered signature is listed as an error");
	}

	@Test
	void nessunaFirmaDueFirmeOFirmaMalformata() throws Exception {
		VerifierTest.setUp();
		Enveloping env = new Enveloping(Environment.setXmlDsigProvider("XMLDSig"));
		Document doc = VerifierTest.documento();
		// Without a Signature element, validateSignature returns false.
		assertFalse(env.validateSignature(doc, new X509KeySelector()), "documento senza firma");
		// An empty ds:Signature element is malformed.
		Node firma = doc.getDocumentElement().appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:Signature"));
		RisultatiVerifica risultati = new RisultatiVerifica();
		assertEquals(1, env.LeggiRisultati(firma, risultati, null, parameters.PAR_POLICY_FIRMA), "firma malformata");
		assertEquals(1, risultati.getVerifyChecks().getOtherFormatCheck(), "the error is recorded in the results, not only printed");
		// A second Signature element makes two, and validateSignature returns false again.
		doc.getDocumentElement().appendChild(doc.createElementNS(XMLSignature.XMLNS, "ds:Signature"));
		assertFalse(env.validateSignature(doc, new X509KeySelector()), "due firme");
	}
}
