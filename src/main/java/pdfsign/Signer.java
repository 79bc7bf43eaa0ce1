package pdfsign;

import evvalio.Vault;
import evvalio.parameters;

import exceptions.CalcoloFirmaDetachedException;
import exceptions.CalcoloHashException;
import exceptions.CalcoloSigningCertificateException;
import exceptions.CommunicationException;
import exceptions.ServizioCytaLixException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs PDF files locally with any Vault. The methods are static and keep no state.
 */
public class Signer {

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
		// Only vaults[0] is used; an empty array fails here before the input is read.
		CreateLocaleInvisibleSignature signing = new CreateLocaleInvisibleSignature(vaults[0]);
		try {
			signing.signDetached(is, os, signing);
		} catch (IOException e) {
			String delim = "#";
			String regex = "([0-9]+[#].*)";
			String messaggio = e.getMessage();
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(messaggio);
			// Only a message matching "digits#text" in full becomes a typed exception; any other
			// IOException is rethrown as is.
			if (matcher.matches() == false)
				throw e;

			// Part 0 is the code and part 1 the text up to the next "#", so "12#errore" gives 12
			// and "errore".
			String rets[] = messaggio.split(delim);
			int code = new Integer(rets[0]);
			switch (code) {
			case parameters.ERR_CALCOLO_HASH:
				throw new CalcoloHashException(rets[1],e,code);
			case parameters.ERR_SERVIZIO_FIRMA_REMOTA:
				// The service code comes from the last zero-padded digit run in the message, so
				// "0042" gives 42. With no run the code stays 0.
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
							throw new ServizioCytaLixException(rets[1],e,code);
						}
					}
					throw new ServizioCytaLixException(rets[1],e,codice);
				} catch (IllegalStateException e2) {
						throw new ServizioCytaLixException(rets[1],e,code);
				}

			case parameters.ERR_COMUNICAZIONE_SERVIZIO_FIRMA_REMOTA:
				throw new CommunicationException(rets[1],e,code);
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
		FileInputStream is = new FileInputStream(filedafirmare);
		// The output is created or truncated before signing, so on any failure the catch closes it
		// and deletes it.
		FileOutputStream os = new FileOutputStream(filefirmato);
		try {
			CreateLocaleInvisibleSignature signing = new CreateLocaleInvisibleSignature(vaults[0]);
			signing.signDetached(is, os, signing);;
		} catch (Exception e) {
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
			// Closing again here has no effect on an output stream that the catch already closed.
			try {if (is != null)is.close();	} catch (Exception e) {}
			try {if (os != null)os.close();	} catch (Exception e) {}
		}

	}
}
