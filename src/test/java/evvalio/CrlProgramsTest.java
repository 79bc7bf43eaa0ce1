/*
 * Runs the CRL command-line programs against local servers started once for the class: an HTTP
 * server with a CRL dated from nine days to one day ago, and an LDAP server with a CRL valid for
 * another week. All tests share one static temporary directory, so the CertStore and indexcrl
 * written by one test stay visible to the next. getCDP runs the program on a new certificate and
 * reads back the index entry it wrote.
 */
package evvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import certstore.CertsStore;
import certstore.IndexTable;
import testutil.TestPki;
import testutil.TestStore;

/** The CRL programs getCDP, crlsstatus and LDAP; the http point serves an expired CRL, the ldap one a valid CRL. */
public class CrlProgramsTest {

	@TempDir
	static Path dir;
	static String settings, httpCdp, ldapCdp;
	static KeyPair caKey;
	static X509Certificate ca;
	/**
	 * One timestamp fixes every validity date in the class.
	 */
	static long now = System.currentTimeMillis();

	@BeforeAll
	static void servers() throws Exception {
		caKey = TestPki.keyPair();
		ca = TestPki.ca("C=IT,O=Test,CN=Test CA", caKey);
		byte[] expired = TestPki.crl(ca, caKey.getPrivate(), new Date(now - 9 * TestPki.DAY), new Date(now - TestPki.DAY)).getEncoded();
		httpCdp = "http://127.0.0.1:" + TestStore.http(Map.of("/ca.crl", expired), null) + "/ca.crl";
		int ldap = TestStore.ldap(TestPki.crl(ca, caKey.getPrivate(), new Date(now - TestPki.DAY), new Date(now + 7 * TestPki.DAY)));
		// The LDAP URL names the CA's entry and the certificateRevocationList;binary attribute.
		ldapCdp = "ldap://127.0.0.1:" + ldap + "/cn=CA,o=Test,c=IT?certificateRevocationList;binary";
		// The settings file gives the LDAP port and base that the LDAP program searches.
		settings = TestStore.env(dir, "LDAPPORT", "" + ldap, "LDAPBASE", "o=Test,c=IT");
	}

	/** getCDP on a certificate whose distribution point is cdp; returns the index entry of its CRL. */
	static Object[] getCDP(String cdp) throws Exception {
		Path cert = dir.resolve("user.cer");
		Files.write(cert, TestPki.cert("C=IT,CN=ROSSI MARIO", caKey.getPublic(), ca, caKey.getPrivate(), false, KeyUsage.nonRepudiation,
				cdp, null, new Date(now - TestPki.DAY), new Date(now + TestPki.DAY)).getEncoded());
		getCDP.main(new String[] { settings, cert.toString() });
		// The expected file name is the SHA1 unique id of the issuer DN followed by the CDP URL,
		// so the same certificate gets a different file for each distribution point.
		String id = util.newUniqueId(CertificateUtils.makeX509Cert(cert.toString()).getIssuerDN() + cdp, "SHA1");
		assertTrue(Files.exists(dir.resolve("CertStore/CRL/" + id + ".crl")));
		IndexTable index = new IndexTable();
		index.load(dir + "/CertStore/indexcrl");
		// Column 0 of the returned entry is the CDP URL, as the test below checks.
		return index.getValue(id);
	}

	@Test
	void getCDPDownloadsOverHttpAndLdap() throws Exception {
		assertEquals(httpCdp, getCDP(httpCdp)[0]);
		assertEquals(ldapCdp, getCDP(ldapCdp)[0]);
	}

	@Test
	void crlsstatusListsTheIndexedCRLs() throws Exception {
		getCDP(httpCdp);
		getCDP(ldapCdp);
		String[] args = { settings, dir + "/Policy.properties", "1234", "ldap://" };
		String all = TestStore.printed(() -> crlsstatus.main(java.util.Arrays.copyOf(args, 3)));
		// Each URL is followed by a new line, sixteen spaces and its status: EXPIRED for the HTTP
		// CRL, VALID for the LDAP one.
		assertTrue(all.contains(httpCdp + "\n                EXPIRED") && all.contains(ldapCdp + "\n                VALID"), all);
		String ldap = TestStore.printed(() -> crlsstatus.main(args));
		assertTrue(ldap.contains(ldapCdp) && !ldap.contains(httpCdp), ldap);
	}

	@Test
	void ldapDownloadsTheCRLsUnderTheBase() throws Exception {
		LDAP.main(new String[] { settings });
		// The LDAP program keys its CRL by the issuer DN alone, unlike getCDP, which adds the URL.
		String id = util.newUniqueId("C=IT,O=Test,CN=Test CA", "SHA1");
		assertTrue(Files.exists(dir.resolve("CertStore/CRL/" + id + ".crl")));
		IndexTable index = new IndexTable();
		index.load(dir + "/CertStore/indexcrl");
		assertEquals("C=IT,O=Test,CN=Test CA", index.getValue(id)[0]);
	}

	@Test
	void distributionPointsOfACertificate() throws Exception {
		X509Certificate user = TestPki.cert("C=IT,CN=ROSSI MARIO", caKey.getPublic(), ca, caKey.getPrivate(), false, KeyUsage.nonRepudiation,
				httpCdp, null, new Date(now - TestPki.DAY), new Date(now + TestPki.DAY));
		assertArrayEquals(new Object[] { httpCdp }, GestoreCRL.GetCRLDP2(user));
		// getCDP on a certificate without distribution points
		Path cert = Files.write(dir.resolve("senzacdp.cer"), TestPki.user("C=IT,CN=ROSSI MARIO", caKey.getPublic(), ca, caKey.getPrivate(),
				KeyUsage.nonRepudiation).getEncoded());
		// There is no assertion: the run passes as long as main does not throw on a certificate
		// without distribution points.
		getCDP.main(new String[] { settings, cert.toString() });
	}
}
