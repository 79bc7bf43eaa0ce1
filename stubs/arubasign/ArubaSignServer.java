// Stand-in of the remote signing service (ArubaSignService) for this machine: see the class comment.
package arubasign;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import it.ralvanex.arubasignservice.*;

/**
 * Stand-in of the remote signing service (Aruba ARSS, the SEI it.ralvanex.arubasignservice.ArubaSignService) that
 * evvalio.cytalix.Signer, CMSArubaSigner and pdfsign call: a JAX-WS endpoint (jaxws-rt) at
 * http://127.0.0.1:PORT/ArubaSignService/ArubaSignService. It knows one user and signs with the key of a PKCS#12:
 * opensession checks USER, PASSWORD and OTP and answers a session id ("KO-0003" otherwise), closesession ends it,
 * pkcs7signhash signs the SHA-256 hash it gets into a detached CMS (signing-certificate-v2, messageDigest = the hash)
 * for an open session or a valid identity (status "KO" with return_code "0003", or "0002" for a bad hash, otherwise).
 * The other operations throw.
 *
 *   java -cp "target/classes:target/lib/*" stubs/arubasign/ArubaSignServer.java PORT P12 P12PASSWORD USER PASSWORD OTP
 */
@WebService(serviceName = "ArubaSignServiceService", portName = "ArubaSignServicePort", targetNamespace = "http://arubasignservice.ralvanex.it/",
		endpointInterface = "it.ralvanex.arubasignservice.ArubaSignService", wsdlLocation = "META-INF/wsdl/ArubaSignService.xml.wsdl")
public class ArubaSignServer implements ArubaSignService {

	private final PrivateKey key;
	private final X509Certificate[] chain;
	private final String user, password, otp;
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());

	public ArubaSignServer(String p12, String p12Password, String user, String password, String otp) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, p12Password.toCharArray());
		}
		String alias = null;
		for (String a : Collections.list(ks.aliases()))
			if (ks.isKeyEntry(a))
				alias = a;
		key = (PrivateKey) ks.getKey(alias, p12Password.toCharArray());
		chain = Arrays.stream(ks.getCertificateChain(alias)).toArray(X509Certificate[]::new);
		this.user = user;
		this.password = password;
		this.otp = otp;
	}

	public static void main(String[] args) throws Exception {
		String url = "http://127.0.0.1:" + args[0] + "/ArubaSignService/ArubaSignService";
		Endpoint.publish(url, new ArubaSignServer(args[1], args[2], args[3], args[4], args[5]));
		System.out.println("ArubaSignService: " + url);
	}

	/**
	 * Accepts only the single user, password and OTP given on the command line, and ignores the
	 * HSM and OTP types. The public service instead checks the credentials against its own
	 * accounts.
	 */
	private boolean valid(Auth id) {
		return id != null && user.equals(id.getUser()) && password.equals(id.getUserPWD()) && otp.equals(id.getOtpPwd());
	}

	public String opensession(Auth identity) {
		if (!valid(identity))
			return "KO-0003";
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		return session;
	}

	public String closesession(Auth identity, String sessionId) {
		return sessions.remove(sessionId) ? "OK" : "KO-0003";
	}

	public SignReturnV2 pkcs7Signhash(SignRequestV2 request, boolean countersignature) {
		// Throws on a countersignature request in this stub, whereas the public operation takes
		// this flag as a normal input.
		if (countersignature)
			throw new UnsupportedOperationException("countersignature");
		byte[] hash = request.getBinaryinput();
		if (!sessions.contains(request.getSessionId()) && !valid(request.getIdentity()))
			return risposta("KO", "0003", "Errore in fase di verifica delle credenziali", null);
		if (hash == null || hash.length != 32)
			return risposta("KO", "0002", "Parametri non corretti", null);
		try {
			X509Certificate cert = chain[0];
			IssuerSerial issuer = new IssuerSerial(new GeneralNames(new GeneralName(X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()))),
					cert.getSerialNumber());
			ESSCertIDv2 id = new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()), issuer);
			ASN1EncodableVector attrs = new ASN1EncodableVector();
			attrs.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
			attrs.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(id))));
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(attrs)))
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), cert));
			gen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
			return risposta("OK", "0000", "", gen.generate(new CMSAbsentContent(), false).getEncoded());
		} catch (Exception e) {
			return risposta("KO", "0001", e.toString(), null);
		}
	}

	private static SignReturnV2 risposta(String status, String code, String description, byte[] cms) {
		SignReturnV2 r = new SignReturnV2();
		r.setStatus(status);
		r.setReturnCode(code);
		r.setDescription(description);
		r.setBinaryoutput(cms);
		return r;
	}

	private static UnsupportedOperationException no() {
		return new UnsupportedOperationException("operazione non disponibile nel sostituto del servizio");
	}

	/**
	 * Every remaining operation throws UnsupportedOperationException in this stub, where the
	 * public service carries it out and returns a result.
	 */
	public MarkReturn m7M(MarkRequest r) { throw no(); }
	public SignReturnV2 pdfsignatureV2(SignRequestV2 r, PdfSignApparence a, PdfProfile p) { throw no(); }
	public SignReturnV2Multiple pdfsignatureV2Multiple(Auth i, List<SignRequestV2> r, PdfSignApparence a, PdfProfile p) { throw no(); }
	public SignReturnV2 xmlsignature(SignRequestV2 r, XmlSignatureParameter p) { throw no(); }
	public SignReturnV2Multiple pkcs7SignhashMultiple(Auth i, List<SignRequestV2> r, boolean c) { throw no(); }
	public ArssReturn sendCredential(Auth i, CredentialsType t) { throw no(); }
	public SignReturn pdfsignature(SignRequest r, PdfSignApparence a) { throw no(); }
	public SignReturnV2 addpkcs7Sign(SignRequestV2 r, boolean d) { throw no(); }
	public String getVersion() { throw no(); }
	public SignReturnV2Multiple xmlsignatureMultiple(Auth i, List<SignRequestV2> r, XmlSignatureParameter p) { throw no(); }
	public MarkReturn tsr(MarkRequest r) { throw no(); }
	public ArssReturn verifyOtp(Auth i) { throw no(); }
	public SignHashReturn signhash(SignHashRequest r) { throw no(); }
	public UserCertList listCert(Auth i) { throw no(); }
	public SignReturnV2Multiple pkcs7SignV2Multiple(Auth i, List<SignRequestV2> r, boolean d) { throw no(); }
	public String ping() { throw no(); }
	public SignReturnV2 pkcs7SignV2(SignRequestV2 r, boolean d) { throw no(); }
	public VerifyReturn verify(VerifyRequest r) { throw no(); }
	public MarkReturn tsd(MarkRequest r) { throw no(); }
	public SignReturn pkcs7Sign(SignRequest r) { throw no(); }
	public List<String> listprocess(Auth i) { throw no(); }
}
