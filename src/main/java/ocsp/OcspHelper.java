/*
 * Checks a certificate's revocation status over OCSP. The constructor builds a request for a
 * single certificate from the DER certificate and its issuer, and keeps the resulting
 * CertificateID. checkCertificateStatus posts that request to the OCSP URL in the certificate's
 * AIA and verifies the response signature through verificaFirma. It then maps the entry that
 * matches the stored ID to a parameters code. The X509Certificate arguments should be the same
 * pair given to the constructor: the entry is matched on the stored ID, but the signature is
 * checked against the issuer argument.
 */
package ocsp;

import certificateinfo.CertificateParse;

import evvalio.parameters;
import evvalio.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Verifica dello stato di revoca di un certificato tramite OCSP (RFC 6960):
 * richiesta in POST all'url OCSP dell'AIA del certificato e controllo della
 * firma della risposta (CA emittente o responder delegato con EKU OCSPSigning).
 */
public class OcspHelper {

	/**
	 * The ID is built from SHA-1 hashes of the issuer's name and key plus the certificate's serial
	 * number. Entries in the response are matched to it with equals.
	 */
	private CertificateID certId = null;
	private OCSPReq request = null;
	/**
	 * This field and dataRevoca are set only on a revoked outcome and are never reset, so values
	 * from an earlier call stay after later calls.
	 */
	private boolean sospeso = false;
	private Date dataRevoca = null;

	public OcspHelper(byte[] certDer, byte[] issuerDer) throws Exception {
		X509CertificateHolder cert = new X509CertificateHolder(certDer);
		X509CertificateHolder issuer = new X509CertificateHolder(issuerDer);
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
		certId = new CertificateID(sha1, issuer, cert.getSerialNumber());
		OCSPReqBuilder builder = new OCSPReqBuilder();
		builder.addRequest(certId);
		// The request carries no extensions, so whether the response is fresh is judged only by
		// the time window checked below.
		request = builder.build();
	}

	public int checkCertificateStatus(X509Certificate cert, X509Certificate issuer) {
		String url = CertificateParse.getAuthorityInformationAccessOcspUrl(cert);
		if (url == null) {
			utils.writeLog3("OCSP: url ocsp non presente nel certificato " + cert.getSubjectDN());
			return parameters.MISSING_OCSP_URL;
		}
		utils.writeLog3("OCSP: richiesta stato del certificato " + cert.getSerialNumber() + " a " + url);

		byte[] risposta = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The parameters are in seconds; for example, 10 becomes 10000 ms.
			connection.setConnectTimeout(parameters.PAR_CONNECTION_TIMEOUT * 1000);
			connection.setReadTimeout(parameters.PAR_READ_TIMEOUT * 1000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/ocsp-request");
			connection.setRequestProperty("Accept", "application/ocsp-response");
			try {
				connection.connect();
			} catch (SocketTimeoutException e) {
				utils.writeLog3("OCSP: timeout di connessione a " + url + ": " + e.getMessage());
				return parameters.ERR_SOCKET_CONNECTION_TIMEOUT;
			}
			OutputStream os = connection.getOutputStream();
			os.write(request.getEncoded());
			os.close();
			int code = connection.getResponseCode();
			// Any HTTP status other than 200 returns OCSP_ERR without reading the body.
			if (code != HttpURLConnection.HTTP_OK) {
				utils.writeLog3("OCSP: risposta http " + code + " da " + url);
				return parameters.OCSP_ERR;
			}
			InputStream is = connection.getInputStream();
			risposta = is.readAllBytes();
			is.close();
		} catch (SocketTimeoutException e) {
			utils.writeLog3("OCSP: timeout di lettura da " + url + ": " + e.getMessage());
			return parameters.ERR_SOCKET_READ_TIMEOUT;
		} catch (Exception e) {
			utils.writeLog2("OCSP: errore di comunicazione con " + url + ": " + e);
			return parameters.OCSP_ERR;
		} finally {
			// Runs on every exit from the try, including the early returns inside it.
			if (connection != null)
				connection.disconnect();
		}

		try {
			OCSPResp resp = new OCSPResp(risposta);
			// A response that is not successful carries no basic response, so it is rejected
			// before the cast.
			if (resp.getStatus() != OCSPResp.SUCCESSFUL) {
				utils.writeLog3("OCSP: stato della risposta " + resp.getStatus());
				return parameters.OCSP_RESPONSE_ERR;
			}
			BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();

			// The signature is checked before any status is trusted. A nonzero code from
			// verificaFirma is returned unchanged.
			int iret = verificaFirma(basic, issuer);
			if (iret != 0)
				return iret;

			SingleResp[] singole = basic.getResponses();
			for (int i = 0; i < singole.length; i++) {
				// Entries for other certificates are skipped. If none matches, the loop ends and
				// OCSP_RESPONSE_ERR is returned.
				if (!certId.equals(singole[i].getCertID()))
					continue;
				// la risposta deve essere aggiornata: thisUpdate non nel futuro e nextUpdate, se presente, non passato
				// (5 minuti di tolleranza sugli orologi)
				long ora = System.currentTimeMillis(), tolleranza = 5 * 60 * 1000;
				Date prossima = singole[i].getNextUpdate();
				// The tolerance is 300000 ms: a thisUpdate 4 minutes ahead passes and one 6
				// minutes ahead fails, and a nextUpdate 4 minutes in the past still passes. With
				// no nextUpdate, only thisUpdate is checked.
				if (singole[i].getThisUpdate().getTime() > ora + tolleranza
						|| (prossima != null && prossima.getTime() < ora - tolleranza)) {
					utils.writeLog3("OCSP: risposta non aggiornata, emessa il " + singole[i].getThisUpdate() + " valida fino al " + prossima);
					return parameters.OCSP_RESPONSE_ERR;
				}
				CertificateStatus stato = singole[i].getCertStatus();
				// GOOD is a shared constant, so it is compared by identity. The other outcomes are
				// told apart by their class.
				if (stato == CertificateStatus.GOOD) {
					utils.writeLog3("OCSP: certificato valido");
					return parameters.CERTIFICATE_OCSP_GOOD;
				} else if (stato instanceof RevokedStatus) {
					RevokedStatus revocato = (RevokedStatus) stato;
					dataRevoca = revocato.getRevocationTime();
					// Revoked and suspended return the same code, so callers must use isSospeso to
					// tell the two apart.
					sospeso = revocato.hasRevocationReason()
							&& revocato.getRevocationReason() == CRLReason.certificateHold;
					utils.writeLog3("OCSP: certificato " + (sospeso ? "sospeso" : "revocato") + " il " + dataRevoca);
					return parameters.CERTIFICATE_OCSP_REVOKED;
				} else if (stato instanceof UnknownStatus) {
					utils.writeLog3("OCSP: stato del certificato sconosciuto");
					return parameters.CERTIFICATE_STATUS_OCSP_UNKNOWN;
				}
			}
			utils.writeLog3("OCSP: la risposta non riguarda il certificato richiesto");
			return parameters.OCSP_RESPONSE_ERR;
		} catch (Exception e) {
			utils.writeLog2("OCSP: errore lettura risposta: " + e);
			return parameters.OCSP_RESPONSE_ERR;
		}
	}

	/**
	 * la risposta deve essere firmata dalla CA emittente o da un responder
	 * emesso dalla CA con extended key usage OCSPSigning
	 */
	private int verificaFirma(BasicOCSPResp basic, X509Certificate issuer) throws Exception {
		X509CertificateHolder ca = new JcaX509CertificateHolder(issuer);
		X509CertificateHolder firmatario = null;
		// When the responder ID names the issuing CA itself, the CA key verifies the response
		// directly and no embedded certificate is needed.
		if (isResponder(basic.getResponderId(), ca)) {
			firmatario = ca;
		} else {
			// Otherwise the delegated responder's certificate must be embedded in the response.
			// The first one whose name or key hash matches the responder ID is used.
			X509CertificateHolder[] certs = basic.getCerts();
			for (int i = 0; i < certs.length && firmatario == null; i++) {
				if (isResponder(basic.getResponderId(), certs[i]))
					firmatario = certs[i];
			}
			if (firmatario == null) {
				utils.writeLog3("OCSP: certificato del responder non trovato nella risposta");
				return parameters.CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED;
			}
			ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(firmatario.getExtensions());
			// A delegated responder must carry the OCSPSigning EKU, name the CA as its issuer, and
			// have a signature that verifies with the CA key. If the provider named BC is not
			// registered, build throws, and the caller maps that to OCSP_RESPONSE_ERR.
			if (eku == null || !eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
					|| !firmatario.getIssuer().equals(ca.getSubject())
					|| !firmatario.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(ca))) {
				utils.writeLog3("OCSP: responder non autorizzato dalla CA: " + firmatario.getSubject());
				return parameters.CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED;
			}
		}
		// Whichever signer was chosen, its key must verify the signature over the response itself.
		if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("BC").build(firmatario))) {
			utils.writeLog3("OCSP: firma della risposta non valida");
			return parameters.OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED;
		}
		return 0;
	}

	private boolean isResponder(RespID id, X509CertificateHolder cert) throws Exception {
		DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1);
		// A responder ID is either the signer's name or the SHA-1 hash of its public key, so both
		// forms are compared.
		return id.equals(new RespID(cert.getSubject())) || id.equals(new RespID(cert.getSubjectPublicKeyInfo(), sha1));
	}

	/**
	 * Meaningful only after checkCertificateStatus has returned CERTIFICATE_OCSP_REVOKED.
	 */
	public boolean isSospeso() {
		return sospeso;
	}

	public Date getDataRevoca() {
		return dataRevoca;
	}
}
