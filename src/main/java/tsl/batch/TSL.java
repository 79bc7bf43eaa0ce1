package tsl.batch;

import evvalio.parameters;
import evvalio.util;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Base dei programmi che scaricano le tsl: impostazioni del proxy e scarico di una lista
 */
public class TSL {

	/** Imposta il proxy della JVM dai parametri (ENABLEPROXYSETTINGS=1) */
	public static void setProxy() {
		// The proxy is set only when it is enabled and the host is non-empty. The properties are
		// JVM-wide and affect every later connection in the process.
		if (parameters.PAR_ENABLEPROXYSETTINGS != 1 || parameters.PAR_PROXYHOST == null || parameters.PAR_PROXYHOST.equals(""))
			return;
		String[] protocolli = { "http", "https" };
		for (int i = 0; i < protocolli.length; i++) {
			System.setProperty(protocolli[i] + ".proxyHost", parameters.PAR_PROXYHOST);
			System.setProperty(protocolli[i] + ".proxyPort", parameters.PAR_PROXYPORT);
		}
	}

	/** Scarica la tsl della url nel file locale */
	public static void getTSL(String url, String localFile) throws Exception {
		// The timeouts are in seconds.
		URLConnection connection = new URL(url).openConnection();
		connection.setConnectTimeout(parameters.PAR_CONNECTION_TIMEOUT * 1000);
		connection.setReadTimeout(parameters.PAR_READ_TIMEOUT * 1000);
		// The header is sent only when the flag is "1" and a value is present.
		if (parameters.PAR_PROXYAUTHORIZATION.equals("1") && parameters.PAR_AUTH != null)
			connection.setRequestProperty("Proxy-Authorization", parameters.PAR_AUTH);
		// The connection is opened before the file, so a failed request leaves an existing local
		// file untouched.
		InputStream in = connection.getInputStream();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(localFile);
			util.fromInToOut(in, out, 4096);
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}
}
