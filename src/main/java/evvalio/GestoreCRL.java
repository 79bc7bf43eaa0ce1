/*
 * Finds where a certificate's CRLs can be fetched and downloads them, either through an HTTP
 * gateway built from the configured host, port and path, or directly from the distribution point
 * URL. A downloaded CRL is parsed and written in DER form under the certificate store's CRL
 * folder, with a SHA1-derived id as the file name. It is then recorded in the shared CRL index
 * from CertsStore, which is persisted. Both download methods return an int code, 0 for success,
 * and hand the parsed CRL back through the first slot of a caller-supplied array. Timeouts from
 * parameters are applied to each connection before it is used.
 */
package evvalio;

import certstore.CertsStore;
import certstore.IndexTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class GestoreCRL {

	/**
	 * Gateway base address, fixed once when the class loads from the parameters values of that
	 * moment, so later changes to them do not reach it; requests append ?uri=...&hostname=... to
	 * it.
	 */
	static final String CRLGW_URL = "http://"
			+ parameters.PAR_PROXYCRLHOST + ":" + parameters.PAR_PROXYCRLPORT
			+ "/" + parameters.PAR_PROXYCRLURL;

	/**
	 * Reads the CRL distribution points extension and returns every name whose text starts with
	 * http or ldap in any letter case, in extension order. Returns null when the certificate lacks
	 * the extension, or when any exception occurs while walking the points, such as a failed cast
	 * to GeneralNames; in that case names already found are discarded. Returns an empty array when
	 * points exist but none match.
	 */
	public static Object[] GetCRLDP(X509Certificate cert) throws Exception {
		byte[] ext_bytes = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());

		if (ext_bytes == null) {
			utils.writeLog5("Estensione CDP non presente " + "per " + cert.getSubjectDN());
			return null;
		}

		Vector v = new Vector();
		try {

			CRLDistPoint cdp = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(ext_bytes));
			int len = cdp.getDistributionPoints().length;
			for (int i = 0; i < len; i++) {

				GeneralNames gns = (GeneralNames) cdp.getDistributionPoints()[i].getDistributionPoint().getName();

				GeneralName[] vgn = gns.getNames();
				int len2 = vgn.length;
				for (int j = 0; j < len2; j++) {
					String s = vgn[j].getName().toString();
					if (s.toLowerCase().startsWith("http")
							|| s.toLowerCase().startsWith("ldap")) {
						v.add(s);
					}

				}

			}
		} catch (Exception e) {

			e.printStackTrace();

			return null;
		}
		return (v.toArray());
	}

	/**
	 * Same extraction as GetCRLDP, giving identical results for the same certificate.
	 */
	public static Object[] GetCRLDP2(X509Certificate cert) throws Exception {
		byte[] ext_bytes = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());

		if (ext_bytes == null) {
			utils.writeLog5("Estensione CDP non presente " + "per " + cert.getSubjectDN());
			return null;
		}

		Vector v = new Vector();
		try {

			CRLDistPoint cdp = CRLDistPoint.getInstance(X509ExtensionUtil.fromExtensionValue(ext_bytes));
			int len = cdp.getDistributionPoints().length;
			for (int i = 0; i < len; i++) {

				GeneralNames gns = (GeneralNames) cdp.getDistributionPoints()[i].getDistributionPoint().getName();

				GeneralName[] vgn = gns.getNames();
				int len2 = vgn.length;
				for (int j = 0; j < len2; j++) {
					String s = vgn[j].getName().toString();
					if (s.toLowerCase().startsWith("http")
							|| s.toLowerCase().startsWith("ldap")) {
						v.add(s);
					}

				}

			}
		} catch (Exception e) {

			e.printStackTrace();

			return null;
		}
		return (v.toArray());
	}

	public static X509CRL getCRLFromDB(String id, Object ob) {
		X509CRL crl = null;

		return crl;
	}

	/**
	 * Applies PAR_CONNECTION_TIMEOUT and PAR_READ_TIMEOUT, both in seconds, as milliseconds, so 30
	 * becomes 30000; a value of 0 leaves that timeout untouched. The setters are looked up by
	 * reflection, so a runtime lacking them only logs a message, while exceptions thrown by invoke
	 * itself are not caught here and reach the caller.
	 */
	public static void setTimeOutConnection(HttpURLConnection connection)
			throws Exception {
		Method meth = null;
		if (parameters.PAR_CONNECTION_TIMEOUT != 0) {
			try {
				Class clazz = ClassLoader.getSystemClassLoader().loadClass(
						"java.net.HttpURLConnection");
				Method m[] = clazz.getMethods();
				Class[] args3 = new Class[1];
				args3[0] = int.class;
				meth = clazz.getMethod("setConnectTimeout", args3);
				meth.invoke(connection, new Integer(
						parameters.PAR_CONNECTION_TIMEOUT * 1000));
			} catch (NoSuchMethodException e) {
				utils
						.writeLog3("Non e' stato possibile impostare "
								+ "il timeout sulla connessione con il valore " + parameters.PAR_CONNECTION_TIMEOUT);

			} catch (NullPointerException e) {

				e.printStackTrace();
			} catch (SecurityException e) {

				e.printStackTrace();
			}
		}
		if (parameters.PAR_READ_TIMEOUT != 0) {
			try {
				Class clazz = ClassLoader.getSystemClassLoader().loadClass(
						"java.net.HttpURLConnection");
				Class[] paramTypes = { Integer.TYPE };
				meth = clazz.getMethod("setReadTimeout", paramTypes);
				meth.invoke(connection, new Integer(
						parameters.PAR_READ_TIMEOUT * 1000));
			} catch (NoSuchMethodException e) {
				utils
						.writeLog3("Non e' stato possibile impostare "
								+ "il timeout sulla read della connessione con il valore " + parameters.PAR_READ_TIMEOUT);

			} catch (NullPointerException e) {

				e.printStackTrace();
			} catch (SecurityException e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * scarica la crl passando per il proxy dei dichiaranti
	 */
	public static int getCRLFromGatway(String uri, String issuer, java.security.cert.X509CRL[] crl) {

		if (uri == null) {
			return 126;
		}
		String id = null;

		try {
			// The id hashes the certificate's issuer together with the uri, so the same
			// distribution point under two issuers gets two files and two index entries; the id
			// also names the .crl file.
			id = util.newUniqueId(issuer + uri, "SHA1");
		} catch (Exception e) {
			utils.writeLog1(" - Errore lettura nome crl: " + e.getMessage());
			return 126;
		}

		URL crlurl = null;
		String hostname = "sconosciuto";
		String uridecoded = "";
		int code = 200;
		try {
			try {
				InetAddress addr = InetAddress.getLocalHost();
				byte[] ipAddr = addr.getAddress();

				hostname = addr.getHostName();
			} catch (java.net.UnknownHostException e) {
				e.printStackTrace();
				utils.writeLog1("Host sconosciuto: " + e.getMessage());
			}
			String urlgw = "";
			// Decoding first and then encoding once keeps an already percent-encoded uri from
			// being encoded twice: %2F decodes to / and is sent again as %2F, the same as a plain
			// / would be.
			uridecoded = URLDecoder.decode(uri, "UTF-8");
			urlgw = CRLGW_URL + "?uri=" + URLEncoder.encode(uridecoded, "UTF-8")
					+ "&hostname=" + hostname;

			// same request with the uri not encoded, used only for the log
			String urlgw2 = CRLGW_URL + "?uri=" + uridecoded + "&hostname="
					+ hostname;
			utils.writeLog3("Richiesto lo scarico della crl " + id + "=====> "
					+ urlgw2);

			crlurl = new URL(urlgw);
			HttpURLConnection connection = (HttpURLConnection) crlurl.openConnection();
			setTimeOutConnection(connection);
			InputStream stream = null;
			// Only 404 becomes CRLGW_CRL_ERROR here; other statuses of 400 and up make
			// getInputStream throw, which the outer catches turn into 119.
			code = connection.getResponseCode();
			if(code == 404){
				utils.writeLog2("Errore 404 di scarico della crl "+uri);
				return parameters.CRLGW_CRL_ERROR;
			}
			try {
				stream = connection.getInputStream();
				crl[0] = CRLUtils.makeX509CRL(stream);

				
				String issuer2=crl[0].getIssuerDN().toString();
				// Recomputes the id from the CRL's own issuer DN and the same uri. The two ids
				// match only when the issuer string passed in equals that DN text exactly, so a
				// CRL from another authority is rejected and crl[0] cleared.
				String id_to_compare= util.newUniqueId(issuer2 + uri, "SHA1");
				if(!id.equals(id_to_compare)){
					utils.writeLog3("Crl firmata da una Certification Authority che non ha firmato il certificato: "
							+ "crl firma da: "+issuer2
							+", certificato firmato da: "+issuer);
					crl[0] = null;
					return parameters.CRL_ISSUER_NOT_MATCHED;
				}
			} catch (SocketTimeoutException e) {
				return parameters.CRLGW_TIMEOUT;
			}finally{
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (Exception e) {
				}
			}
			
			
			FileOutputStream os = null;

			try {
				if (crl[0] != null) {

					// mkdir creates only the final CRL folder, so the store directory must already
					// exist, or the FileOutputStream below fails and 119 is returned.
					File f = new File(parameters.PAR_CERTSSTORE + "/CRL");
					if (!f.exists()) {
						f.mkdir();
					}
					f = new File(parameters.PAR_CERTSSTORE + "/CRL/" + id
							+ ".crl");
					os = new FileOutputStream(f);

					os.write(crl[0].getEncoded());

					utils.writeLog3("==" + id + "=====> "
							+ " CRL DOWNLOAD OK " + uridecoded);

					// The index maps the id to the full gateway request URL and the CRL's
					// nextUpdate date, and saveCRL then persists the whole index; the file on disk
					// is written before the index refers to it.
					IndexTable crlindex = CertsStore.getIndexCRL();
					Date scadenza = crl[0].getNextUpdate();
					Object[] indvalues = new Object[2];
					indvalues[0] = urlgw;
					indvalues[1] = scadenza;
					crlindex.addValues(id, indvalues);
					CertsStore.saveCRL();

				} else {
					utils.writeLog2("Errore di scarico della crl "
							+ uridecoded + ": null");
					return 119;
				}

			} catch (Exception e) {
				e.printStackTrace();
				utils.writeLog1("Errore di add crl nel certstore: "
						+ e.getMessage());
				return 119;
			}finally{
				try {
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
				}
			}
			return 0;
		} catch (UnknownHostException e) {
			utils.writeLog1("Host sconosciuto: " + e.getMessage());
			return parameters.CRLGW_UNKNOWN_HOST;
		} catch (NoRouteToHostException e) {
			utils.writeLog1("Host " + parameters.PAR_PROXYCRLHOST
					+ " non raggiungibile o porta sconosciuta: "
					+ e.getMessage());
			return parameters.CRLGW_UNREACHABLE_HOST;
		} catch (ConnectException e) {
			utils.writeLog1("Servizio " + parameters.PAR_PROXYCRLHOST
					+ " non contattabile: " + e.getMessage());
			return parameters.CRLGW_CONNECT_EXCEPTION;
		} catch (Exception e) {
			utils.writeLog2(" - Errore durante lo scarico della crl: "
					+ e.getMessage());
			return 119;
		}catch (Throwable e) {
			utils.writeLog1(" - Errore durante lo scarico della crl: "
					+ e.getMessage() + " ," + e.getCause() + " http code: "+code);
			return 119;
		}
	}
	/**
	 * scarica la crl passando per il proxy dei dichiaranti
	 */
	public static int getCRLFromProxy(String uri, String id,
			java.security.cert.X509CRL[] crl) {

		// Unlike the gateway path, this fetches the decoded distribution point URL itself, uses
		// the caller's id as the file name, and returns 1 for every failure and 0 for success.
		if (uri == null) {
			return 1;
		}

		URL crlurl = null;

		try {
			String uridecoded = java.net.URLDecoder.decode(uri, "UTF-8");
			// The encoded form is not used in the request; it becomes the first value of the index
			// entry.
			String urlgw = URLEncoder.encode(uridecoded, "UTF-8");
			utils.writeLog2("==========> " + uridecoded);
			crlurl = new URL(uridecoded);
			HttpURLConnection connection = (HttpURLConnection) crlurl
					.openConnection();

			// The Proxy-Authorization header is sent only when authorization is switched on with
			// "1" and both the user and the header value are set.
			if (parameters.PAR_PROXYAUTHORIZATION.equals("1")) {
				if (parameters.PAR_PROXYUSER != null
						&& parameters.PAR_AUTH != null) {
					connection.setRequestProperty("Proxy-Authorization",
							parameters.PAR_AUTH);
				}
			}

			setTimeOutConnection(connection);

			InputStream stream = null;
			try {
				// Any failure while reading or parsing is swallowed, leaving crl[0] as it was
				// before the call; the null check below then decides the result.
				stream = connection.getInputStream();
				crl[0] = CRLUtils.makeX509CRL(stream);
			} catch (Exception e) {

			}finally{
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (Exception e) {
				}
			}



			try {

				if (crl[0] != null) {
					File f = new File(parameters.PAR_CERTSSTORE + "/CRL");
					if (!f.exists()) {
						f.mkdir();
					}
					f = new File(parameters.PAR_CERTSSTORE + "/CRL/" + id
							+ ".crl");
					FileOutputStream os = new FileOutputStream(f);

					os.write(crl[0].getEncoded());
					os.close();
					utils
							.writeLog3("==========> CRL DOWNLOAD OK - ID CRL: ("
									+ id + ")");

					IndexTable crlindex = CertsStore.getIndexCRL();
					Date scadenza = crl[0].getNextUpdate();

					Object[] indvalues = new Object[2];
					indvalues[0] = urlgw;
					indvalues[1] = scadenza;
					crlindex.addValues(id, indvalues);
					CertsStore.saveCRL();
				} else {
					utils.writeLog1("crl " + uri + " null");
					return 1;
				}
				
				return 0;

			} catch (Exception e) {
				utils.writeLog1("Errore di add crl nel certstore: "
						+ e.getMessage());
				return 1;
			}
		} catch (UnknownHostException e) {
			utils.writeLog1("Host " + parameters.PAR_PROXYCRLHOST
					+ " sconosciuto");
			return 1;
		} catch (NoRouteToHostException e) {
			utils.writeLog1("Host " + parameters.PAR_PROXYCRLHOST
					+ " non raggiungibile o porta sconosciuta");
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			utils.writeLog1("Errore durante lo scarico della crl: "
					+ e.getMessage());
			return 1;
		}

	}

	/**
	 * Downloads through the gateway only and passes its result code through unchanged.
	 */
	public static int getCRL(String uri, String issuer,
			java.security.cert.X509CRL[] crl) {

		int iret = 0;
		iret = getCRLFromGatway(uri, issuer, crl);

		return iret;
	}

}
