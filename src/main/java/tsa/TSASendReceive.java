/*
 * Each call to getTimeStampToken builds a request for one digest, posts it on a new connection
 * with a new random nonce, reads the whole reply and checks it before returning the token.
 * getTimeStampToken only reads the fields set by the constructor, so one instance can stamp
 * several digests in turn.
 */
package tsa;

import evvalio.parameters;
import evvalio.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;

/**
 * TSASendReceive: richiede una marca temporale (RFC 3161) a una TSA via HTTP(S):
 * la richiesta (certReq, nonce) e' inviata in POST come application/timestamp-query,
 * con autenticazione Basic se e' dato l'utente; la risposta e' validata rispetto alla richiesta.
 */
public class TSASendReceive {

	String url;
	boolean base64;
	String username;
	String password;
	KeyStore caks;// CA della connessione TLS (https), null per i default della JVM

	public TSASendReceive(String url, boolean base64, String username, String password) {
		this(url, base64, username, password, null);
	}

	public TSASendReceive(String url, boolean base64, String username, String password, KeyStore caks) {
		this.url = url;
		this.base64 = base64;
		this.username = username;
		this.password = password;
		this.caks = caks;
	}

	public TimeStampToken getTimeStampToken(String digestAlg, byte[] digest) throws Exception {
		TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
		// Asks the TSA to include its own certificate in the token.
		reqGen.setCertReq(true);
		// digestAlg is an algorithm name that DefaultDigestAlgorithmIdentifierFinder maps to its
		// OID, and digest must be the hash made with that algorithm. The nonce is any random long,
		// and validate later checks that the reply echoes it.
		TimeStampRequest request = reqGen.generate(new DefaultDigestAlgorithmIdentifierFinder().find(digestAlg).getAlgorithm(),
				digest, BigInteger.valueOf(new SecureRandom().nextLong()));
		byte[] body = request.getEncoded();

		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// The custom trust store applies only to https URLs. For plain http the instanceof test
		// fails and caks is not used.
		if (caks != null && con instanceof HttpsURLConnection) {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(caks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered. A null SecureRandom makes
			// the TLS context use its default source.
			ctx.init(null, tmf.getTrustManagers(), null);
			((HttpsURLConnection) con).setSSLSocketFactory(ctx.getSocketFactory());
		}
		// The parameters are read as seconds, so a value of 30 gives 30000 ms. A value of 0 would
		// make HttpURLConnection wait without limit.
		con.setConnectTimeout(parameters.PAR_CONNECTION_TIMEOUT * 1000);
		con.setReadTimeout(parameters.PAR_READ_TIMEOUT * 1000);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/timestamp-query");
		// Only the bytes on the wire are converted. The request object stays the DER form that
		// validate uses below.
		if (base64)
			body = Base64.encode(body);// richiesta e risposta in base64
		// Basic credentials are sent only when a non-empty user name is given. For example, user a
		// with password b encodes "a:b" into the header "Basic YTpi".
		if (username != null && username.length() > 0)
			con.setRequestProperty("Authorization", "Basic " + Base64.toBase64String((username + ":" + password).getBytes("UTF-8")));
		// Try-with-resources closes the output stream, so the whole body is sent before the
		// response code is asked for.
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		// Any status other than 200 fails here, before the body is read, and the message carries
		// the server's status line.
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new Exception("TSA " + url + ": HTTP " + con.getResponseCode() + " " + con.getResponseMessage());
		byte[] resp;
		try (InputStream in = con.getInputStream()) {
			resp = in.readAllBytes();
		}
		if (base64)
			resp = Base64.decode(resp);

		TimeStampResponse response = new TimeStampResponse(resp);
		// validate throws if a granted reply does not match the request, checking the imprint, the
		// nonce and the presence of the TSA certificate. A refused reply that carries no token
		// passes validate and is handled just below.
		response.validate(request);
		TimeStampToken token = response.getTimeStampToken();
		// Reached when the TSA refused the request. The status and its text come from the TSA
		// reply.
		if (token == null)
			throw new Exception("TSA " + url + ": marca non rilasciata, stato " + response.getStatus() + " " + response.getStatusString());
		utils.writeLog4("Marca temporale ricevuta da " + url + ", serial " + token.getTimeStampInfo().getSerialNumber());
		return token;
	}
}
