/*
 * Builds trusted-list XML for the tests from plain strings. x509 wraps a certificate's DER in
 * Base64, pointer and service nest that into OtherTSLPointer and TSPService fragments, and list
 * joins the fragments into a TrustServiceStatusList. list then parses the text into a
 * namespace-aware DOM, adds an enveloped XML signature over the root when a key is given, and
 * serializes the DOM back to bytes. Nothing is escaped, so territories, URLs and types must
 * already be valid XML text. The fragments from pointer and service only parse inside list, where
 * the tsl and tslx prefixes are declared.
 */
package testutil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** Trusted lists (ETSI TS 119 612) made for the tests: the elements the code reads, signed with the JDK XML DSig API. */
public class TestTsl {

	/**
	 * The basic Base64 encoder writes one unbroken line, so the whole certificate sits as text
	 * inside a single element.
	 */
	private static String x509(X509Certificate cert) throws Exception {
		return "<tsl:X509Certificate>" + Base64.getEncoder().encodeToString(cert.getEncoded()) + "</tsl:X509Certificate>";
	}

	/** An OtherTSLPointer to the XML list of the territory at url, signed by cert. */
	public static String pointer(String territory, String url, X509Certificate cert) throws Exception {
		// The url goes into TSLLocation as given; the territory and the fixed XML mime type go
		// into two separate OtherInformation entries.
		return "<tsl:OtherTSLPointer><tsl:ServiceDigitalIdentities><tsl:ServiceDigitalIdentity><tsl:DigitalId>" + x509(cert)
				+ "</tsl:DigitalId></tsl:ServiceDigitalIdentity></tsl:ServiceDigitalIdentities><tsl:TSLLocation>" + url
				+ "</tsl:TSLLocation><tsl:AdditionalInformation><tsl:OtherInformation><tsl:SchemeTerritory>" + territory
				+ "</tsl:SchemeTerritory></tsl:OtherInformation><tsl:OtherInformation><tslx:MimeType>application/vnd.etsi.tsl+xml"
				+ "</tslx:MimeType></tsl:OtherInformation></tsl:AdditionalInformation></tsl:OtherTSLPointer>";
	}

	/** A TSPService of type http://uri.etsi.org/TrstSvc/Svctype/TYPE with its certificate. */
	public static String service(String type, X509Certificate cert) throws Exception {
		return "<tsl:TSPService><tsl:ServiceInformation><tsl:ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/" + type
				+ "</tsl:ServiceTypeIdentifier><tsl:ServiceName><tsl:Name xml:lang=\"en\">" + type + " service</tsl:Name></tsl:ServiceName>"
				+ "<tsl:ServiceDigitalIdentity><tsl:DigitalId>" + x509(cert) + "</tsl:DigitalId></tsl:ServiceDigitalIdentity>"
				+ "<tsl:ServiceStatus>http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted</tsl:ServiceStatus>"
				+ "</tsl:ServiceInformation></tsl:TSPService>";
	}

	/** The list of the territory; signed (enveloped, #Id reference, RSA-SHA256) by key with cert in KeyInfo unless key is null. */
	public static byte[] list(String territory, String pointers, String services, PrivateKey key, X509Certificate cert)
			throws Exception {
		// The root's Id="tsl" is what the signature reference "#tsl" points to, and the namespace
		// declarations here also cover the prefixes used in the pointers and services passed in.
		String xml = "<tsl:TrustServiceStatusList xmlns:tsl=\"http://uri.etsi.org/02231/v2#\""
				+ " xmlns:tslx=\"http://uri.etsi.org/02231/v2/additionaltypes#\" Id=\"tsl\"><tsl:SchemeInformation>"
				+ "<tsl:SchemeTerritory>" + territory + "</tsl:SchemeTerritory><tsl:PointersToOtherTSL>" + pointers
				+ "</tsl:PointersToOtherTSL></tsl:SchemeInformation><tsl:TrustServiceProviderList><tsl:TrustServiceProvider>"
				+ "<tsl:TSPServices>" + services + "</tsl:TSPServices></tsl:TrustServiceProvider></tsl:TrustServiceProviderList>"
				+ "</tsl:TrustServiceStatusList>";
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets the tsl: and tslx: prefixes resolve to their URIs, which the
		// DOM signature code works with.
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		if (key != null) {
			// With no DTD or schema, the parser does not know that Id is an ID attribute; marking
			// it here lets the "#tsl" reference find the root when signing.
			doc.getDocumentElement().setIdAttribute("Id", true);
			XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
			// The enveloped transform runs first and drops the Signature element itself from the
			// digested data; exclusive canonicalization then fixes the byte form of the remaining
			// data.
			List<Transform> t = List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
					f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
			Reference ref = f.newReference("#tsl", f.newDigestMethod(DigestMethod.SHA256, null), t, null, null);
			KeyInfoFactory kif = f.getKeyInfoFactory();
			// The signature is appended as the last child of the root, and KeyInfo carries cert in
			// X509Data so a reader can take the key from the list itself; RSA_SHA256 needs an RSA
			// key.
			f.newXMLSignature(f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
					f.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref)),
					kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))))).sign(new DOMSignContext(key, doc.getDocumentElement()));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The identity transformer writes the DOM as it is, so with key null the result is the
		// unsigned list.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}
}
