package tsl.batch;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import certstore.CertsStore;
import evvalio.initEnv;
import testutil.TestPki;
import testutil.TestStore;
import testutil.TestTsl;

/**
 * The TSL programs on lists made here: the IT list points to the EU list of lists, which points to itself and to the IT
 * list as the national list of IT; both served over HTTP on 127.0.0.1.
 */
public class TSLTest {

	@TempDir
	static Path dir;
	/**
	 * A concurrent map, since the server's handler threads read it while tests replace the EU
	 * list.
	 */
	static Map<String, byte[]> served = new ConcurrentHashMap<>();
	static String base, settings;
	static X509Certificate itCert, euCert, ca, tsa, cns;
	static KeyPair euKey;

	static String p(String name) {
		return dir.resolve(name).toString();
	}

	@BeforeAll
	static void setUp() throws Exception {
		// Port 0 picks a free port; base ends in /tsl/ to match the keys of served.
		base = "http://127.0.0.1:" + TestStore.http(served, null) + "/tsl/";

		euKey = TestPki.keyPair();
		// k is used three times: as the TSA certificate's key, as the key of the CNS CA and as the
		// key of check.p12.
		KeyPair itKey = TestPki.keyPair(), caKey = TestPki.keyPair(), k = TestPki.keyPair();
		itCert = TestPki.ca("C=IT,O=AgID,CN=TSL IT", itKey);
		euCert = TestPki.ca("C=BE,O=EC,CN=LOTL", euKey);
		ca = TestPki.ca("C=IT,O=QTSP,CN=CA QC", caKey);
		tsa = TestPki.user("C=IT,O=QTSP,CN=TSA", k.getPublic(), ca, caKey.getPrivate(), KeyUsage.digitalSignature);
		cns = TestPki.ca("C=IT,O=QTSP,CN=CA CNS", k);
		// The IT list points to the EU list with euCert as its signer and lists three services:
		// CA/QC, TSA/QTST and IdV.
		served.put("/tsl/IT_TSL.xml", TestTsl.list("IT", TestTsl.pointer("EU", base + "tl-mp.xml", euCert), TestTsl.service("CA/QC", ca)
				+ TestTsl.service("TSA/QTST", tsa) + TestTsl.service("IdV", cns), itKey.getPrivate(), itCert));
		// The EU list has no services; it points to itself and to the IT list, naming itCert as
		// the IT list's signer.
		served.put("/tsl/tl-mp.xml", TestTsl.list("EU", TestTsl.pointer("EU", base + "tl-mp.xml", euCert)
				+ TestTsl.pointer("IT", base + "IT_TSL.xml", itCert), "", euKey.getPrivate(), euCert));
		// Copies on disk for the programs that take file paths instead of URLs.
		Files.write(dir.resolve("IT_TSL.xml"), served.get("/tsl/IT_TSL.xml"));
		Files.write(dir.resolve("tl-mp.xml"), served.get("/tsl/tl-mp.xml"));

		// settings: the cert store under dir, signed by check.p12; the IT list's signer allowed
		TestPki.p12(p("check.p12"), "1234", "check", k.getPrivate(),
				TestPki.user("C=IT,CN=CertStore", k.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation));
		Files.createDirectories(dir.resolve("CertStore/CA"));
		settings = p("Evvalio.properties");
		// The new keys are appended after the defaults; on loading, a later entry for the same key
		// replaces the earlier one.
		Files.writeString(Path.of(settings), Files.readString(Path.of("conf/Evvalio.properties")) + "\nCERTSSTORE=" + p("CertStore")
				+ "\nCERTSTOREKEY=" + p("check.p12") + "\nHASH_SIGNINGCERTS_TSL_IT="
				+ Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(itCert.getEncoded())) + "\n");
		initEnv.loadEnv(settings);
	}

	static byte[] onlyFile(String folder) throws Exception {
		// listFiles gives null for a missing folder, so the call below fails then; the assertion
		// also fails on any count other than one.
		File[] f = new File(p(folder)).listFiles();
		assertEquals(1, f.length, folder);
		return Files.readAllBytes(f[0].toPath());
	}

	static void saveCert(X509Certificate cert, String folder) throws Exception {
		Files.createDirectories(dir.resolve(folder));
		// The folder holds the certificates the program accepts as signer of the list it reads.
		Files.write(dir.resolve(folder + "/signer.cer"), cert.getEncoded());
	}

	/** The store opens with its signed index and holds the one certificate. */
	static void assertStore(String store, X509Certificate cert) throws Exception {
		CertsStore cs = new CertsStore(store);
		assertEquals(0, cs.loadCA("1234"), store);
		assertEquals(1, cs.getIndex().getSize(), store);
		// Only .cer files are read, so other files kept in the store folder are skipped.
		File[] f = new File(p("CertStore/CA/" + store)).listFiles((d, n) -> n.endsWith(".cer"));
		assertArrayEquals(cert.getEncoded(), Files.readAllBytes(f[0].toPath()), store);
	}

	@Test
	void tslitWritesTheEuListAddress() throws Exception {
		TSLIT.main(new String[] { p("IT_TSL.xml"), p("it.out") });
		// The first line is the status message, the second the EU list's address taken from the IT
		// list's pointer.
		assertEquals(List.of("00 Verifica e lettura url tsl italiana OK", base + "tl-mp.xml"), Files.readAllLines(dir.resolve("it.out")));
	}

	@Test
	void tsleuWritesTheStatesAndSavesTheirSigners() throws Exception {
		saveCert(euCert, "eu2");
		TSLEU.main(new String[] { p("tl-mp.xml"), p("nat2"), p("eu.out"), p("eu2") });
		assertEquals(List.of("00 Verifica e lettura url tsl europea OK", "IT " + base + "IT_TSL.xml"),
				Files.readAllLines(dir.resolve("eu.out")));
		// The IT list's signer, taken from the EU list's pointer, is saved under nat2/IT.
		assertArrayEquals(itCert.getEncoded(), onlyFile("nat2/IT"));
	}

	@Test
	void listsThatFailTheirCheckGiveNothing() throws Exception {
		assertThrows(Exception.class, () -> new TSLIT(p("manca.xml")));
		// The EU list is signed with euCert, so allowing only itCert makes the check fail: a
		// single "02" line and no nat7 folder.
		saveCert(itCert, "eu7"); // not the signer of the EU list
		TSLEU.main(new String[] { p("tl-mp.xml"), p("nat7"), p("eu7.out"), p("eu7") });
		assertEquals(List.of("02 Certificato di firma non ammesso"), Files.readAllLines(dir.resolve("eu7.out")));
		assertFalse(new File(p("nat7")).exists());
	}

	@Test
	void tslStatoEUSavesCaTsaAndCnsCertificates() throws Exception {
		saveCert(itCert, "nat3/IT");
		// The signer allowed for the IT list is read from nat3/IT, matching the territory
		// argument.
		TSLStatoEU.main(new String[] { p("IT_TSL.xml"), p("nat3"), p("ca3"), "IT", p("st.out") });
		assertEquals(List.of("00 scarico dei certificati delle CA della tsl " + p("IT_TSL.xml") + " OK"),
				Files.readAllLines(dir.resolve("st.out")));
		assertArrayEquals(ca.getEncoded(), onlyFile("ca3"));
		// The TSA/QTST certificate goes to the folder with suffix _TSA, the IdV one to the folder
		// with suffix _CNS; the CA/QC one goes to ca3 itself.
		assertArrayEquals(tsa.getEncoded(), onlyFile("ca3_TSA"));
		assertArrayEquals(cns.getEncoded(), onlyFile("ca3_CNS"));
	}

	@Test
	void aggiornaCNSdaTSLImportsTheCnsCertificates() throws Exception {
		Files.writeString(dir.resolve("Policy.properties"), "VER_CNS=CNS,CNS4\n");
		// The policy file names the stores CNS and CNS4, and the import goes to CNS4.
		AggiornaCNSdaTSL.main(new String[] { p("IT_TSL.xml"), "CNS4", p("cns4"), settings, p("Policy.properties"), "1234" });
		assertArrayEquals(cns.getEncoded(), onlyFile("cns4"));
		assertStore("CNS4", cns);
	}

	@Test
	void aggiornaCertStoreFillsTheStoresFromTheLists() throws Exception {
		// The IT list is fetched from the server, so the EU list's address and the chain of lists
		// come over HTTP.
		AggiornaCertStore.main(new String[] { base + "IT_TSL.xml", p("tsl5"), p("nat5"), p("ca5"), settings, p("eu5") });
		assertArrayEquals(euCert.getEncoded(), onlyFile("eu5"));
		assertStore("EU/IT", ca);
		assertStore("EUTSA/IT", tsa);
		assertStore("EUIDV/IT", cns);
		assertStore("CNS", cns);
	}

	@Test
	void aggiornaCertStoreRefusesAnUnsignedEuList() throws Exception {
		byte[] signed = served.get("/tsl/tl-mp.xml");
		// Unsigned EU list with only the IT pointer; it is put back in finally even when the
		// assertion fails.
		served.put("/tsl/tl-mp.xml", TestTsl.list("EU", TestTsl.pointer("IT", base + "IT_TSL.xml", itCert), "", null, null));
		try {
			Exception e = assertThrows(Exception.class,
					() -> AggiornaCertStore.main(new String[] { base + "IT_TSL.xml", p("tsl6"), p("nat6"), p("ca6"), settings, p("eu6") }));
			// The message must hold "(13)", and the national folder must not have been created.
			assertTrue(e.getMessage().contains("(13)"), e.getMessage());
			assertFalse(new File(p("nat6")).exists());
		} finally {
			served.put("/tsl/tl-mp.xml", signed);
		}
	}

	@Test
	void aggiornaCertStoreStopsOnANationalListThatFailsItsCheck() throws Exception {
		byte[] signed = served.get("/tsl/tl-mp.xml");
		// the EU list names the wrong signer for the IT list
		served.put("/tsl/tl-mp.xml", TestTsl.list("EU", TestTsl.pointer("IT", base + "IT_TSL.xml", euCert), "", euKey.getPrivate(), euCert));
		try {
			Exception e = assertThrows(Exception.class,
					() -> AggiornaCertStore.main(new String[] { base + "IT_TSL.xml", p("tsl8"), p("nat8"), p("ca8"), settings, p("eu8") }));
			assertTrue(e.getMessage().startsWith("02"), e.getMessage());
		} finally {
			served.put("/tsl/tl-mp.xml", signed);
		}
	}
}
