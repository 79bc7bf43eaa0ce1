/*
 * Stand-in for the agency's CRL gateway, the server that evvalio.GestoreCRL calls when USECRLPROXY=1
 * (PROXYCRLHOST:PROXYCRLPORT/PROXYCRLURL of Evvalio.properties).
 * GET /PATH?uri=<distribution point, url-encoded>&hostname=<host> fetches the CRL of that distribution
 * point (http, https or ldap) and answers it as it was fetched; 404 when it cannot be had.
 * Start: java stubs/crlgateway/CrlGateway.java PORT [PATH]   (PATH: crlproxy/crlproxy)
 */
package crlgateway;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;

import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import com.sun.net.httpserver.HttpServer;

public class CrlGateway {

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "crlproxy/crlproxy");
		System.out.println("CRL gateway on http://127.0.0.1:" + server.getAddress().getPort() + "/"
				+ (args.length > 1 ? args[1] : "crlproxy/crlproxy"));
	}

	/** Starts the gateway on 127.0.0.1:port (0: a free port). */
	public static HttpServer start(int port, String path) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/" + path, ex -> {
			String uri = null;
			byte[] crl = null;
			for (String p : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
				if (p.startsWith("uri="))
					uri = URLDecoder.decode(p.substring(4), "UTF-8");
			try {
				crl = fetch(uri);
			} catch (Exception e) {
				System.out.println(uri + ": " + e);
			}
			ex.sendResponseHeaders(crl == null ? 404 : 200, crl == null ? -1 : crl.length);
			try (OutputStream out = ex.getResponseBody()) {
				if (crl != null)
					out.write(crl);
			}
			System.out.println(uri + " -> " + (crl == null ? 404 : 200));
		});
		server.start();
		return server;
	}

	static byte[] fetch(String uri) throws Exception {
		if (!uri.toLowerCase().startsWith("ldap")) {
			try (InputStream in = new URL(uri).openStream()) {
				return in.readAllBytes();
			}
		}
		// ldap://host:port/DN?attribute
		String[] parts = uri.split("\\?");
		String attr = parts.length > 1 && !parts[1].isEmpty() ? parts[1] : "certificateRevocationList;binary";
		Hashtable<String, String> env = new Hashtable<>();
		env.put("java.naming.ldap.attributes.binary", attr);
		DirContext ctx = new InitialDirContext(env);
		try {
			return (byte[]) ctx.getAttributes(parts[0].replace(" ", "%20"), new String[] { attr }).getAll().next().get();
		} finally {
			ctx.close();
		}
	}
}
