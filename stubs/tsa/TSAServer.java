// Stand-in of the time-stamp authority (RFC 3161 over HTTP) for this machine: see the class comment.
package tsa;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the Time Stamping Authority that tsa.TSASendReceive calls (TSA_URL): an RFC 3161 server over HTTP
 * on 127.0.0.1, path /tsa. Each application/timestamp-query POST is answered with a time-stamp token that it signs
 * (Bouncy Castle TimeStampResponseGenerator) with the key and certificate of a PKCS#12 (the certificate with
 * extendedKeyUsage critical timeStamping, its chain is put in the token). With USER and PASSWORD it asks for
 * HTTP Basic authentication. A request sent in base64 is answered in base64.
 *
 *   java -cp "target/classes:target/lib/*" stubs/tsa/TSAServer.java PORT P12 P12PASSWORD [USER PASSWORD]
 */
public class TSAServer {

	public static final String POLICY = "1.3.6.1.4.1.99999.1.1";

	public static HttpServer start(int port, String p12, String p12Password, String user, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, p12Password.toCharArray());
		}
		String alias = ks.aliases().nextElement();
		Certificate[] chain = ks.getCertificateChain(alias);
		TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
						(PrivateKey) ks.getKey(alias, p12Password.toCharArray()), (X509Certificate) chain[0]),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(POLICY));
		tokenGen.addCertificates(new JcaCertStore(Arrays.asList(chain)));
		TimeStampResponseGenerator respGen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
		SecureRandom random = new SecureRandom();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		HttpContext ctx = server.createContext("/tsa", ex -> {
			try {
				byte[] body = ex.getRequestBody().readAllBytes();
				// RFC 3161 over HTTP carries DER; this stub also takes base64, told apart by a
				// first byte other than 0x30, the DER SEQUENCE tag.
				boolean b64 = body.length > 0 && body[0] != 0x30;// not a DER SEQUENCE: base64, answered in base64
				TimeStampRequest req = new TimeStampRequest(b64 ? Base64.decode(body) : body);
				byte[] resp = respGen.generate(req, new BigInteger(64, random), new Date()).getEncoded();
				if (b64)
					resp = Base64.encode(resp);
				ex.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				ex.sendResponseHeaders(200, resp.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(resp);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(400, -1);
			} finally {
				ex.close();
			}
		});
		if (user != null)
			ctx.setAuthenticator(new BasicAuthenticator("TSA") {
				public boolean checkCredentials(String u, String p) {
					return user.equals(u) && password.equals(p);
				}
			});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], args.length > 4 ? args[3] : null, args.length > 4 ? args[4] : null);
		System.out.println("TSA su http://127.0.0.1:" + args[0] + "/tsa");
	}
}
