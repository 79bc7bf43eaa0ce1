/*
 * Drives GestioneAccessoCRL.getCRL against local servers: the CRL gateway, HTTP and HTTPS servers
 * that serve the shared files map, and an LDAP server holding one CRL. The setup makes a CA in
 * store CNIPA and CRLs that are valid, expired, or signed with the wrong key. Each getCRL call
 * issues a fresh user certificate with the given distribution point and returns the result code.
 * Tests switch the static PAR_USECRLPROXY between the gateway (1) and direct download (0), and
 * also cover DiskCacheEntry, LRUCrlCache and the memory and disk caches.
 */
package crl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import batch.AggiornaCertStore;
import certstore.CertStorePool;
import certstore.CertsStore;
import crlgateway.CrlGateway;
import evvalio.CRLUtils;
import evvalio.CertificateUtils;
import evvalio.initEnv;
import evvalio.parameters;
import testutil.TestPki;
import testutil.TestStore;

/** A valid CRL for a certificate through getCRL: from the CRL gateway or straight from its point, and the caches. */
public class GestioneAccessoCRLTest {

	@TempDir
	static Path dir;
	static KeyPair caKey, userKey;
	static X509Certificate ca;
	static CertsStore cs;
	static Map<String, byte[]> files = new HashMap<>();
	static String http, https, ldap;

	@BeforeAll
	static void setUp() throws Exception {
		// Port 0 lets the gateway take a free port; the real port then goes into the PROXYCRLPORT
		// setting.
		int gw = CrlGateway.start(0, "crlproxy/crlproxy").getAddress().getPort();
		TestStore.env(dir, "PROXYCRLPORT", "" + gw, "CRL_HASHING", "1", "CRL_CACHE", "1");
		caKey = TestPki.keyPair();
		userKey = TestPki.keyPair();
		ca = CertificateUtils.makeX509Cert(TestPki.ca("C=IT,O=Test,CN=Test CA", caKey).getEncoded());
		long now = System.currentTimeMillis();
		// The valid CRL was issued a day ago and its next update is seven days on, a span of eight
		// days.
		X509CRL good = TestPki.crl(ca, caKey.getPrivate(), new Date(now - TestPki.DAY), new Date(now + 7 * TestPki.DAY));
		// The same CRL is stored under three names, so each test downloads from a URL of its own.
		for (String f : new String[] { "/gw.crl", "/direct.crl", "/cached.crl" })
			files.put(f, good.getEncoded());
		// Its next update is a day in the past.
		files.put("/expired.crl", TestPki.crl(ca, caKey.getPrivate(), new Date(now - 9 * TestPki.DAY), new Date(now - TestPki.DAY)).getEncoded());
		// It names the CA as issuer but is signed with the user's key, so its signature fails with
		// 117.
		files.put("/forged.crl", TestPki.crl(ca, userKey.getPrivate(), new Date(now - TestPki.DAY), new Date(now + TestPki.DAY)).getEncoded());
		// https: a key and certificate for 127.0.0.1 made by keytool, trusted by the JVM's default TLS context
		String ks = dir + "/tls.p12";
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks, "-storepass", "123456",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-alias", "tls").inheritIO().start().waitFor();
		KeyStore k = KeyStore.getInstance("PKCS12");
		k.load(new FileInputStream(ks), "123456".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(k, "123456".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		// Building trust from the same keystore makes the server's self-signed certificate
		// trusted; setDefault hands this context to the client connections getCRL opens.
		tmf.init(k);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLContext.setDefault(tls);
		http = "http://127.0.0.1:" + TestStore.http(files, null);
		https = "https://127.0.0.1:" + TestStore.http(files, tls);
		// The LDAP URL names the entry's DN and asks for the certificateRevocationList;binary
		// attribute.
		ldap = "ldap://127.0.0.1:" + TestStore.ldap(good) + "/cn=CA,o=Test,c=IT?certificateRevocationList;binary";
		AggiornaCertStore.aggiorna("CNIPA", TestStore.cas(dir.resolve("cas"), ca), "1234");
		initEnv.loadVerifyEnv("1234", dir + "/Policy.properties");
		cs = CertStorePool.getCertStore("CNIPA");
	}

	/** getCRL for a certificate of the CA (found in the store by its AKI) with the distribution point cdp. */
	static int getCRL(String cdp, X509CRL[] crl) throws Exception {
		// The user certificate carries cdp and has the same validity as the CA.
		X509Certificate user = CertificateUtils.makeX509Cert(TestPki.cert("C=IT,CN=ROSSI MARIO", userKey.getPublic(), ca,
				caKey.getPrivate(), false, KeyUsage.nonRepudiation, cdp, null, ca.getNotBefore(), ca.getNotAfter()).getEncoded());
		X509Certificate father = cs.getCertificate(CertificateUtils.getCertificateId(user, parameters.TIPO_AUTHORITY_KEYID), "0");
		assertEquals(ca, father);
		// The third argument receives the CRL that is found.
		return GestioneAccessoCRL.getCRL(user, father, crl, cs, new String[1], false);
	}

	static int getCRL(String cdp) throws Exception {
		return getCRL(cdp, new X509CRL[1]);
	}

	@Test
	void gatewayRelaysTheCRLOfThePoint() throws Exception {
		parameters.PAR_USECRLPROXY = 1;
		X509CRL[] crl = new X509CRL[1];
		// 0 means a valid CRL was returned, and its issuer must be the CA.
		assertEquals(0, getCRL(http + "/gw.crl", crl));
		assertEquals(ca.getSubjectX500Principal(), crl[0].getIssuerX500Principal());
		assertEquals(0, getCRL(ldap, crl));
	}

	@Test
	void gatewayErrorsAndBadCRLsAreRefused() throws Exception {
		parameters.PAR_USECRLPROXY = 1;
		// Through the gateway, a missing file gives 203 and an expired CRL gives 116; direct
		// download gives 800 and 805 for the same cases.
		assertEquals(203, getCRL(http + "/missing.crl"));
		assertEquals(116, getCRL(http + "/expired.crl"));
		assertEquals(117, getCRL(http + "/forged.crl"));
	}

	@Test
	void directDownloadOverHttpHttpsAndLdap() throws Exception {
		parameters.PAR_USECRLPROXY = 0;
		assertEquals(0, getCRL(http + "/direct.crl"));
		assertEquals(0, getCRL(https + "/direct.crl"));
		assertEquals(0, getCRL(ldap));
		assertEquals(800, getCRL(http + "/missing.crl"));
		assertEquals(805, getCRL(https + "/expired.crl"));
		// A bad signature gives 117 on both paths.
		assertEquals(117, getCRL(https + "/forged.crl"));
	}

	@Test
	void directDownloadOfNoCRLIsNotAnExpiredCRL() throws Exception {
		parameters.PAR_USECRLPROXY = 0;
		files.put("/empty.crl", new byte[0]);
		// An empty body and an LDAP entry that does not exist both give 119, not the 805 code of
		// an expired CRL.
		assertEquals(119, getCRL(http + "/empty.crl"));
		assertEquals(119, getCRL(ldap.replace("cn=CA", "cn=Nessuno")));
	}

	/** A cache entry: its address, its expiry from the CRL or the settings, and after serialisation. */
	@Test
	void diskCacheEntryExpiryAndReload() throws Exception {
		// The arguments are the CRL address, the cache folder and an entry name; getUriTotale
		// keeps the address up to its last slash.
		DiskCacheEntry e = new DiskCacheEntry(http + "/direct.crl", dir + "/CertStore/CRL", "voce");
		assertEquals(http + "/", e.getUriTotale());
		// refresh returns 0 after a successful download.
		assertEquals(0, e.refresh());
		long ora = System.currentTimeMillis();
		assertTrue(e.getExpirationTime() > ora + TestPki.DAY); // a quarter of the CRL's 8 days
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		new ObjectOutputStream(b).writeObject(e);
		e = (DiskCacheEntry) new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
		DiskCacheEntry.setRefreshInterval(10); // minutes
		try {
			// After deserialisation the transient fields must be rebuilt before refresh can run.
			e.inizializzaVariabiliTransienti();
			assertEquals(0, e.refresh());
			assertNotNull(e.getCRL());
			e.setExpirationTime(0);
			// With a 10-minute interval, an expiry of 0 is replaced by about now plus ten minutes;
			// the check allows one minute of slack.
			assertTrue(e.getExpirationTime() > ora + 9 * 60 * 1000);
		} finally {
			// The interval is static, so it is set back to 0 for the other tests.
			DiskCacheEntry.setRefreshInterval(0);
		}
	}

	/** Established connections of this machine to port (Linux). */
	static long connessioni(int port) throws Exception {
		long n = 0;
		for (String f : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			for (String l : Files.readAllLines(Path.of(f))) {
				// In /proc/net/tcp, column 2 is the remote address and column 3 the state; "01" is
				// established. For port 389 the suffix is ":0185". The header line never matches.
				String[] c = l.trim().split("\\s+");
				if (c[2].endsWith(String.format(":%04X", port)) && c[3].equals("01"))
					n++;
			}
		return n;
	}

	@Test
	void ldapRefreshClosesItsConnection() throws Exception {
		int port = new URI(ldap).getPort();
		long prima = connessioni(port);
		assertEquals(0, new DiskCacheEntry(ldap, dir + "/CertStore/CRL", "ldap").refresh());
		// No more connections than before means refresh closed the one it opened.
		assertTrue(connessioni(port) <= prima);
	}

	@Test
	void cacheReadWhileCRLsAreAdded() throws Exception {
		// The capacity of 5 and the writer's ten cycling keys keep evictions happening while the
		// main thread reads; the test passes if nothing throws.
		LRUCrlCache<String, X509CRL> lru = new LRUCrlCache<>(5);
		X509CRL crl = CRLUtils.makeX509CRL(files.get("/gw.crl"));
		Thread t = new Thread(() -> {
			for (int i = 0; i < 2000; i++)
				lru.set("" + i % 10, crl);
		});
		t.start();
		while (t.isAlive())
			lru.read();
		t.join();
	}

	@Test
	void memoryAndDiskCachesServeTheCRLOnceDownloaded() throws Exception {
		parameters.PAR_USECRLPROXY = 0;
		String cdp = http + "/cached.crl";
		// The first call downloads the CRL. After the file is removed, the second call must be
		// served from memory.
		assertEquals(0, getCRL(cdp));
		files.remove("/cached.crl");
		assertEquals(0, getCRL(cdp));
		GestioneAccessoCRL.getLRU().clear();
		// With memory cleared, the disk cache answers.
		assertEquals(0, getCRL(cdp));
		GestioneAccessoCRL.getLRU().clear();
		parameters.PAR_CRL_CACHE = "0";
		// With memory cleared and the disk cache off, the download fails with 800, because the
		// file is gone.
		assertEquals(800, getCRL(cdp));
		parameters.PAR_CRL_CACHE = "1";
	}
}
