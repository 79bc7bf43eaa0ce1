package testutil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x509.KeyUsage;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import batch.AggiornaCertStore;
import evvalio.initEnv;

/** Settings, cert store folders and CRL servers for the tests. */
public class TestStore {

	/**
	 * Unlike Runnable, run may throw checked exceptions, so test lambdas need no wrapping.
	 */
	public interface Job {
		void run() throws Exception;
	}

	/**
	 * Loads dir/Evvalio.properties: conf/Evvalio.properties with the cert store in dir/CertStore (CA, CRL), its index
	 * key dir/check.p12 (password 1234), CERTIFICATECHECK=1, LOG_LEVEL=4 and the given key, value pairs; writes
	 * dir/Policy.properties (VER_FIRMA=FIRMAITALIANA,CNIPA). Returns the settings' path.
	 */
	public static String env(Path dir, String... kv) throws Exception {
		// Order matters: the base settings first, then the fixed overrides, then kv, so the
		// caller's pairs win.
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("conf/Evvalio.properties")) {
			p.load(in);
		}
		p.setProperty("CERTSSTORE", dir + "/CertStore");
		p.setProperty("CERTSTOREKEY", dir + "/check.p12");
		p.setProperty("CERTIFICATECHECK", "1");
		p.setProperty("LOG_LEVEL", "4");
		// kv must hold an even count. An odd one throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			p.setProperty(kv[i], kv[i + 1]);
		String settings = dir + "/Evvalio.properties";
		try (OutputStream out = new FileOutputStream(settings)) {
			p.store(out, null);
		}
		// This default policy is overwritten by init.
		Files.writeString(dir.resolve("Policy.properties"), "VER_FIRMA=FIRMAITALIANA,CNIPA\n");
		// Also creates CertStore, so both folders exist before the settings are loaded.
		Files.createDirectories(dir.resolve("CertStore/CRL"));
		KeyPair kp = TestPki.keyPair();
		// The index key: a self-signed certificate valid from now for one day.
		TestPki.p12(dir + "/check.p12", "1234", "check", kp.getPrivate(), TestPki.cert("CN=CertStore", kp.getPublic(), null,
				kp.getPrivate(), false, KeyUsage.nonRepudiation, null, null, new Date(), new Date(System.currentTimeMillis() + TestPki.DAY)));
		// Loaded only after every file the settings name has been written.
		initEnv.loadEnv(settings);
		return settings;
	}

	/** env with USECRLPROXY=0, the policy file, the store "cnipa" of the CAs built by batch.AggiornaCertStore; loads the verify settings. */
	public static void init(Path dir, String policy, X509Certificate... cas) throws Exception {
		env(dir, "USECRLPROXY", "0");
		// Replaces the default policy that env wrote.
		Files.writeString(dir.resolve("Policy.properties"), policy);
		// The CAs are written into dir/ca first. The store password 1234 is also the one used by
		// loadVerifyEnv.
		AggiornaCertStore.aggiorna("cnipa", cas(dir.resolve("ca"), cas), "1234");
		initEnv.loadVerifyEnv("1234", dir + "/Policy.properties");
	}

	/** Writes the certificates into the folder src and returns its path. */
	public static String cas(Path src, X509Certificate... cas) throws Exception {
		Files.createDirectories(src);
		for (X509Certificate c : cas)
			Files.write(src.resolve(c.getSerialNumber() + ".cer"), c.getEncoded());
		return src.toString();
	}

	/** What job printed on System.out. */
	public static String printed(Job job) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Autoflush, so everything printed reaches the buffer.
		System.setOut(new PrintStream(b, true));
		try {
			job.run();
		} finally {
			// Restored even when job throws. In that case the output is dropped and the exception
			// propagates.
			System.setOut(old);
		}
		// Decoded with the platform default charset.
		return b.toString();
	}

	/** An HTTP server (HTTPS with tls) on 127.0.0.1 answering the files by path, 404 for others; returns its port. */
	public static int http(Map<String, byte[]> files, SSLContext tls) throws Exception {
		// Port 0: a free port, returned below.
		InetSocketAddress a = new InetSocketAddress("127.0.0.1", 0);
		HttpServer s = tls == null ? HttpServer.create(a, 0) : HttpsServer.create(a, 0);
		if (tls != null)
			((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(tls));
		s.createContext("/", ex -> {
			// getPath excludes the query, so lookups match the path alone.
			byte[] b = files.get(ex.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body. Otherwise the exact file length is sent.
			ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
			if (b != null)
				ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		return s.getAddress().getPort();
	}

	/** An in-JVM LDAP server on 127.0.0.1 with the CRL in cn=CA,o=Test,c=IT; returns its port. */
	public static int ldap(X509CRL crl) throws Exception {
		InMemoryDirectoryServerConfig c = new InMemoryDirectoryServerConfig("o=Test,c=IT");
		c.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// No schema, so the cRLDistributionPoint entry and its binary attribute are accepted
		// without schema definitions.
		c.setSchema(null);
		InMemoryDirectoryServer s = new InMemoryDirectoryServer(c);
		// The base entry must exist before the CA entry beneath it.
		s.add(new Entry("o=Test,c=IT", new Attribute("objectClass", "organization"), new Attribute("o", "Test")));
		s.add(new Entry("cn=CA,o=Test,c=IT", new Attribute("objectClass", "cRLDistributionPoint"), new Attribute("cn", "CA"),
				new Attribute("certificateRevocationList;binary", crl.getEncoded())));
		s.startListening();
		return s.getListenPort();
	}
}
