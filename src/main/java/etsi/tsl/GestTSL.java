package etsi.tsl;

import evvalio.parameters;
import evvalio.util;

import exceptions.SchemaValidationException;

import dortarex.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Gestione di una Trusted Service Status List (ETSI TS 119 612): verifica della firma,
 * lettura dei puntatori alle altre liste, salvataggio dei certificati dei servizi.
 */
public class GestTSL {

	public final static String TSLNS = "http://uri.etsi.org/02231/v2#";

	private Document doc = null;
	private Provider provider = null;

	private GestTSL(Document doc, Provider provider) {
		this.doc = doc;
		this.provider = provider;
	}

	public static GestTSL getInstance(String tslFile, Provider xmlDsigProvider) throws SchemaValidationException, Exception {
		FileInputStream fis = new FileInputStream(tslFile);
		try {
			return new GestTSL(leggi(fis), xmlDsigProvider);
		} finally {
			fis.close();
		}
	}

	// gli attributi Id sono i riferimenti della firma: dortarex.Utils li registra come id
	private static Document leggi(InputStream is) throws Exception {
		try {
			return Utils.getDocument(is);
		} catch (SAXException e) {
			throw new SchemaValidationException(e.getMessage(), e);
		}
	}

	/** Verifica della tsl italiana: firmatari ammessi gli hash SHA1 (base64) di HASH_SIGNINGCERTS_TSL_IT */
	public int verifyITSignature() {
		return verifica(doc, null);
	}

	/** Verifica della tsl europea: firmatari ammessi i certificati salvati nella cartella */
	public int verifyEUSignature(String euCertsDir) {
		return verifica(doc, euCertsDir);
	}

	/** Verifica della tsl di uno stato con i certificati salvati da getTSLNazioniUrlandCerts */
	public int verifyNationSignature(InputStream is, String state, String natCertsDir) throws Exception {
		return verifica(leggi(is), natCertsDir + "/" + state);
	}

	private int verifica(Document d, String certsDir) {
		try {
			NodeList firme = d.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (firme.getLength() == 0)
				return Parameters.ERR_NO_SIGNATURE_IN_TSL;
			if (firme.getLength() > 1)
				return Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED;
			Element firma = (Element) firme.item(0);
			// la firma deve firmare la lista stessa: figlia della radice, riferimento "" o "#" e l'Id della radice
			Element radice = d.getDocumentElement();
			if (firma.getParentNode() != radice)
				return Parameters.ERR_VERIFY_SIGNATURE;
			NodeList certs = firma.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
			if (certs.getLength() == 0)
				return Parameters.ERR_CERT_NOT_FOUND_IN_SIGNATURE;
			byte[] der = Base64.getMimeDecoder().decode(certs.item(0).getTextContent());

			Set ammessi = new HashSet();
			if (certsDir == null) {
				ammessi.addAll(Arrays.asList(parameters.PAR_HASH_SIGNINGCERTS_TSL_IT.trim().split("\\s*,\\s*")));
			} else {
				File[] files = new File(certsDir).listFiles();
				for (int i = 0; files != null && i < files.length; i++)
					ammessi.add(hash(util.getBytesFromFile(files[i])));
			}
			if (!ammessi.contains(hash(der)))
				return Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED;

			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), firma);
			XMLSignature sig = XMLSignatureFactory.getInstance("DOM", provider).unmarshalXMLSignature(ctx);
			boolean lista = false;
			for (Object r : sig.getSignedInfo().getReferences()) {
				String uri = ((Reference) r).getURI();
				lista |= "".equals(uri) || radice.hasAttribute("Id") && uri.equals("#" + radice.getAttribute("Id"));
			}
			return lista && sig.validate(ctx) ? 0 : Parameters.ERR_VERIFY_SIGNATURE;
		} catch (MarshalException e) {
			e.printStackTrace();
			return Parameters.FORMAT_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return Parameters.ECCEZIONE;
		}
	}

	private static String hash(byte[] der) throws Exception {
		return Base64.getEncoder().encodeToString(util.digest(der, "SHA1"));
	}

	private static String testo(Element e, String nome) {
		NodeList nl = e.getElementsByTagNameNS("*", nome);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}

	/** I puntatori (OtherTSLPointer) alle tsl in formato xml: [territorio, puntatore] */
	private List<Object[]> puntatori() {
		List<Object[]> l = new ArrayList<Object[]>();
		NodeList nl = doc.getElementsByTagNameNS(TSLNS, "OtherTSLPointer");
		for (int i = 0; i < nl.getLength(); i++) {
			Element p = (Element) nl.item(i);
			String mime = testo(p, "MimeType");
			if (mime == null || mime.endsWith("xml"))
				l.add(new Object[] { testo(p, "SchemeTerritory"), p });
		}
		return l;
	}

	/** Salva nella cartella i certificati X509 contenuti nell'elemento; ritorna quanti */
	private static int salvaCertificati(Element e, String dir) throws Exception {
		NodeList nl = e.getElementsByTagNameNS(TSLNS, "X509Certificate");
		new File(dir).mkdirs();
		for (int i = 0; i < nl.getLength(); i++) {
			byte[] der = Base64.getMimeDecoder().decode(nl.item(i).getTextContent());
			util.writeToFile(der, dir + "/" + util.newUniqueId(der, "SHA1") + ".cer");
		}
		return nl.getLength();
	}

	/** La url della tsl europea (il puntatore di territorio EU) */
	public String getPointersToOtherTSL() {
		for (Object[] p : puntatori())
			if ("EU".equals(p[0]))
				return testo((Element) p[1], "TSLLocation");
		return "";
	}

	/** Salva i certificati di firma della tsl europea indicati dal suo puntatore */
	public void getCertsTslEuropeaDaTslIT(String dir) throws Exception {
		for (Object[] p : puntatori())
			if ("EU".equals(p[0]))
				salvaCertificati((Element) p[1], dir);
	}

	/** Le url delle tsl degli stati (chiave il territorio, valore {territorio, url}); i loro certificati di firma in natCertsDir/territorio */
	public Hashtable getTSLNazioniUrlandCerts(String natCertsDir) throws Exception {
		Hashtable h = new Hashtable();
		for (Object[] p : puntatori()) {
			String stato = (String) p[0];
			if (stato == null || stato.equals("EU"))
				continue;
			salvaCertificati((Element) p[1], natCertsDir + "/" + stato);
			h.put(stato, new String[] { stato, testo((Element) p[1], "TSLLocation") });
		}
		return h;
	}

	/**
	 * Stampa i servizi e ne salva i certificati: CA/QC in outDir, TSA in outDir_TSA, IdV (CNS) in outDir_CNS;
	 * con filter ("CNS") i soli servizi di quel tipo, in outDir
	 */
	public void printInfoandSaveCertificates(String outDir, String filter) throws Exception {
		NodeList nl = doc.getElementsByTagNameNS(TSLNS, "ServiceInformation");
		for (int i = 0; i < nl.getLength(); i++) {
			Element s = (Element) nl.item(i);
			String tipo = testo(s, "ServiceTypeIdentifier");
			String cartella = tipo == null ? null : tipo.endsWith("/Svctype/CA/QC") ? "" : tipo.contains("/Svctype/TSA") ? "_TSA"
					: tipo.contains("/Svctype/IdV") ? "_CNS" : null;
			if (cartella == null || (filter != null && !cartella.equals("_" + filter)))
				continue;
			int n = salvaCertificati(s, outDir + (filter == null ? cartella : ""));
			System.out.println(testo(s, "Name") + " (" + tipo + ", " + testo(s, "ServiceStatus") + "): " + n + " certificati");
		}
	}
}
