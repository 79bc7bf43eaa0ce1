/*
 * Signs PDF documents with an invisible detached signature, either locally through the first Vault
 * of an array or remotely through a signing service reached with the given credentials and service
 * parameters. The stream variants pass the streams to CreateLocaleInvisibleSignature or
 * CreateRemoteInvisibleSignature, which is also given to its own signDetached. They turn
 * IOExceptions whose message has the form digits#text into typed exceptions keyed by the code
 * constants in parameters. The file variants open the paths as streams, sign, and delete the
 * output file when signing fails. setSSLVerifier2 separately installs a default HTTPS socket
 * factory built from the caks keystore.
 */
package pdfsign;

import evvalio.Vault;
import evvalio.parameters;

import exceptions.CalcoloFirmaDetachedException;
import exceptions.CalcoloHashException;
import exceptions.CalcoloSigningCertificateException;
import exceptions.CommunicationException;
import exceptions.MalformedDataException;
import exceptions.RepositoryException;
import exceptions.ServizioCytaLixException;

import cytalix.ParametriServizio;
import cytalix.RemoteCredentialsAruba;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PDFArubaSigner extends evvalio.cytalix.Signer {

	/**
	 * Credentials, service parameters, keystore path and password all go unchanged to the
	 * superclass constructor, which declares the repository and communication errors thrown here.
	 */
	public PDFArubaSigner(RemoteCredentialsAruba _credentials, ParametriServizio parametri, String keystorepath,
			String password) throws RepositoryException, CommunicationException {
		super(_credentials, parametri, keystorepath, password);
	}

	/**
	 * Questo metodo firma localmente un file pdf utilizzando un Vault di
	 * classe qualsiasi. Non utilizza variabili di classe ma solo i dati
	 * passati in input.
	 * @param is
	 * @param os
	 * @param vaults
	 * @param signer_cert
	 * @param cert_path
	 * @throws Exception
	 */
	public static void sign(InputStream is, OutputStream os, Vault vaults[], X509Certificate signer_cert[],
			X509Certificate[] cert_path) throws Exception {
		// Only vaults[0] is used; an empty array fails here with ArrayIndexOutOfBoundsException
		// before any signing starts.
		CreateLocaleInvisibleSignature signing = new CreateLocaleInvisibleSignature(vaults[0]);
		try {
			signing.signDetached(is, os, signing);
		} catch (IOException e) {
			String delim = "#";
			String regex = "([0-9]+[#].*)";
			String messaggio = e.getMessage();
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(messaggio);
			// Only a message made entirely of one or more digits, a '#', and then text without
			// line breaks is translated; any other IOException, including one whose text spans
			// several lines, is rethrown unchanged.
			if (matcher.matches() == false)
				throw e;

			// Example: "12#hash non calcolato" splits into rets[0]="12" and rets[1]="hash non
			// calcolato"; any text after a second '#' is left out of rets[1].
			String rets[] = messaggio.split(delim);
			int code = new Integer(rets[0]);
			// Each known code becomes its typed exception carrying rets[1], the original
			// IOException as cause and the code; codes not listed rethrow the original exception.
			switch (code) {
			case parameters.ERR_CALCOLO_HASH:
				throw new CalcoloHashException(rets[1],e,code);
			case parameters.ERR_SERVIZIO_FIRMA_REMOTA:
				// For remote service errors the whole message is scanned again for a run of zeros
				// followed by nonzero digits, and the number found there replaces the outer code
				// in the thrown exception.
				regex = "[0]+[1-9]+";
				messaggio = e.getMessage();
				pattern = Pattern.compile(regex);
				try {
					matcher = pattern.matcher(messaggio);
					String cod = "";
					String codice_s2 = "";
					int codice = 0;
					// Each run is cut to the part starting at its first nonzero digit and the last
					// run found wins: in "5#errore 0012 e 00034" the runs are "0012" and "00034",
					// so codice ends as 34.
					while (matcher.find()) {
						cod = matcher.group();
						Pattern pattern2 = Pattern.compile("[1-9][0-9]*");
						Matcher matcher2 = null;
						try {
							matcher2 = pattern2.matcher(cod);
							while (matcher2.find()) {
								codice_s2 = matcher2.group();
								codice = new Integer(codice_s2);
							}
						} catch (IllegalStateException e2) {
							throw new ServizioCytaLixException(rets[1],e,code);
						}
					}
					// With no zero-padded number in the message codice stays 0, so the exception
					// carries 0 rather than the outer code.
					throw new ServizioCytaLixException(rets[1],e,codice);
				} catch (IllegalStateException e2) {
						throw new ServizioCytaLixException(rets[1],e,code);
				}

			case parameters.ERR_COMUNICAZIONE_SERVIZIO_FIRMA_REMOTA:
				throw new CommunicationException(rets[1],e,code);
			// Both detached-signature codes map to the same exception type, differing only in the
			// code value they carry.
			case parameters.ERR_CALCOLO_FIRMA_DETACHED_1:
				throw new CalcoloFirmaDetachedException(rets[1],e,code);
			case parameters.ERR_CALCOLO_FIRMA_DETACHED_2:
				throw new CalcoloFirmaDetachedException(rets[1],e,code);
			case parameters.ERR_CALCOLO_SIGNINGCERTV2:
				throw new CalcoloSigningCertificateException(rets[1],e,code);
			default:
				throw e;
			}
		}
	}

	/**
	 * Questo metodo firma localmente un file pdf utilizzando un Vault di
	 * classe qualsiasi. Non utilizza variabili di classe ma solo i dati
	 * passati in input.
	 * 
	 * @param filedafirmare
	 * @param filefirmato
	 * @param vaults
	 * @param signer_cert
	 * @param cert_path
	 * @throws Exception
	 */
	public static void sign(String filedafirmare, String filefirmato, Vault vaults[], X509Certificate signer_cert[],
			X509Certificate[] cert_path) throws Exception {
		// The input is opened before the output, so a missing source file fails before the target
		// file is created or truncated.
		FileInputStream is = new FileInputStream(filedafirmare);
		FileOutputStream os = new FileOutputStream(filefirmato);
		try {
			// Unlike the stream overload, this calls signDetached directly, so IOExceptions with a
			// coded message reach the caller untranslated.
			CreateLocaleInvisibleSignature signing = new CreateLocaleInvisibleSignature(vaults[0]);
			signing.signDetached(is, os, signing);;
		} catch (Exception e) {
			// On any failure the output is closed first so the partially written file can be
			// deleted, leaving no incomplete signed PDF at filefirmato; the original exception is
			// then rethrown.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e1) {
					/* ignoro l'eccezione */
				}
				File fd = new File(filefirmato);
				fd.delete();
			}
			throw e;
		} finally {
			// The finally block closes both streams again after the catch; closing an already
			// closed file stream has no effect, and any error here is ignored.
			try {if (is != null)is.close();	} catch (Exception e) {}
			try {if (os != null)os.close();	} catch (Exception e) {}
		}

	}

	/**
	 * questo metodo firma remotamente con Aruba un file pdf
	 * inviando i dati al momento della chiamata.
	 * Non utilizza variabili di classe ma solo i dati
	 * passati in input.
	 * 
	 * @param is
	 * @param os
	 * @param credentials
	 * @param parametri
	 * @param signer_cert
	 * @param cert_path
	 * @throws MalformedDataException
	 * @throws CommunicationException
	 * @throws CalcoloHashException
	 * @throws ServizioCytaLixException
	 * @throws CalcoloFirmaDetachedException
	 * @throws CalcoloSigningCertificateException
	 * @throws IOException
	 */
	 public static void sign(InputStream is, OutputStream os, RemoteCredentialsAruba credentials,
			ParametriServizio parametri, X509Certificate signer_cert[],
			X509Certificate[] cert_path) throws MalformedDataException,CommunicationException,CalcoloHashException,
		                   ServizioCytaLixException, CalcoloFirmaDetachedException, CalcoloSigningCertificateException, IOException {
		 // The remote signature object is built before the try, so a failure while constructing it
		 // escapes without code translation.
		 CreateRemoteInvisibleSignature signing = new CreateRemoteInvisibleSignature(credentials, parametri);
		 try {
			 signing.signDetached(is, os, signing);
		 } catch (IOException e) {
			String delim = "#";
			String regex = "([0-9]+[#].*)";
			String messaggio = e.getMessage();
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(messaggio);
			if (matcher.matches() == false)
				throw e;

			String rets[] = messaggio.split(delim);
			int code = new Integer(rets[0]);
			switch (code) {
			case parameters.ERR_CALCOLO_HASH:
				throw new CalcoloHashException(rets[1], e, code);
			case parameters.ERR_SERVIZIO_FIRMA_REMOTA:
				regex = "[0]+[1-9]+";
				messaggio = e.getMessage();
				pattern = Pattern.compile(regex);
				try {
					matcher = pattern.matcher(messaggio);
					String cod = "";
					String codice_s2 = "";
					int codice = 0;
					while (matcher.find()) {
						cod = matcher.group();
						Pattern pattern2 = Pattern.compile("[1-9][0-9]*");
						Matcher matcher2 = null;
						try {
							matcher2 = pattern2.matcher(cod);
							while (matcher2.find()) {
								codice_s2 = matcher2.group();
								codice = new Integer(codice_s2);
							}
						} catch (IllegalStateException e2) {
							throw new ServizioCytaLixException(rets[1], e, code);
						}
					}
					throw new ServizioCytaLixException(rets[1], e, codice);
				} catch (IllegalStateException e2) {
					throw new ServizioCytaLixException(rets[1], e, code);
				}

			case parameters.ERR_COMUNICAZIONE_SERVIZIO_FIRMA_REMOTA:
				throw new CommunicationException(rets[1], e, code);
			case parameters.ERR_CALCOLO_FIRMA_DETACHED_1:
				throw new CalcoloFirmaDetachedException(rets[1], e, code);
			case parameters.ERR_CALCOLO_FIRMA_DETACHED_2:
				throw new CalcoloFirmaDetachedException(rets[1], e, code);
			case parameters.ERR_CALCOLO_SIGNINGCERTV2:
				throw new CalcoloSigningCertificateException(rets[1], e, code);
			default:
				throw e;
			}
		}
	 }

	/**
	 * Questo metodo firma remotamente con Aruba un file pdf utilizzando
	 * i dati passati in input.
	 * 
	 * @param filedafirmare
	 * @param filefirmato
	 * @param credentials
	 * @param parametri
	 * @param signer_cert
	 * @param cert_path
	 * @throws Exception
	 */
	public void sign(String filedafirmare, String filefirmato, RemoteCredentialsAruba credentials,
			ParametriServizio parametri, X509Certificate signer_cert[],
			X509Certificate[] cert_path) throws Exception {
		FileInputStream is = new FileInputStream(filedafirmare);
		FileOutputStream os = new FileOutputStream(filefirmato);
		try {
			// Delegating to the static remote stream overload means coded IOExceptions reach the
			// caller already translated into typed exceptions, while the catch below still removes
			// the partial output file.
			sign(is, os, credentials, parametri, signer_cert, cert_path);
		} catch (Exception e) {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e1) {
				}
				File fd = new File(filefirmato);
				fd.delete();
			}
			throw e;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
			if (os != null) try {
				os.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Imposta la SSLSocketFactory predefinita usando il keystore delle CA fidate
	 * @throws CommunicationException
	 */
	public void setSSLVerifier2() throws CommunicationException {

		// set up a TrustManager that does not validate certificates
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			@Override
			public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
				/* non necessario in questo caso */}

			@Override
			public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
				/* non necessario in questo caso */}
		} };

		TrustManagerFactory tmf = null;
		// Without a CA keystore nothing is configured and the call fails, so caks must be set
		// before this method is invoked.
		if (caks != null) {
			try {
				// The factory uses the platform default algorithm and is initialised from caks, so
				// server certificates are checked against the CAs held in that keystore.
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(caks);
				SSLContext sc = SSLContext.getInstance("SSL");
				HostnameVerifier hv = new HostnameVerifier() {
					public boolean verify(String hostname, SSLSession session) {
						System.err.println("hostname: " + hostname);
						System.err.println("SSLSession: " + session);
						System.err.flush();
						return true;
					}
				};

				// No key managers are supplied, so connections through this context present no
				// client certificate; the resulting socket factory becomes the default for every
				// HttpsURLConnection created afterwards in the JVM.
				sc.init(null, tmf.getTrustManagers(), new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (NoSuchAlgorithmException e) {
				throw new CommunicationException("Errore configurazione ssl");
			} catch (KeyStoreException e) {
				throw new CommunicationException("Errore configurazione ssl");
			} catch (KeyManagementException e) {
				throw new CommunicationException("Errore configurazione ssl");
			}
		} else {
			throw new CommunicationException("Keystore delle CA fidate non specificato");
		}
	}
}
