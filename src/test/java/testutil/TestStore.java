package testutil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x509.KeyUsage;

import batch.AggiornaCertStore;
import evvalio.initEnv;

/** Settings with CERTIFICATECHECK=1, a policy file and a cert store "cnipa" of the given CAs built by batch.AggiornaCertStore. */
public class TestStore {

	/** Writes dir/evvalio.properties and dir/policy.properties, builds the store and loads the verification settings. */
	public static void init(Path dir, String policy, X509Certificate... cas) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("conf/Evvalio.properties")) {
			p.load(in);
		}
		KeyPair k = TestPki.keyPair();
		X509Certificate c = TestPki.cert("CN=CertStore", k.getPublic(), null, k.getPrivate(), false, KeyUsage.nonRepudiation,
				null, null, new Date(), new Date(System.currentTimeMillis() + TestPki.DAY));
		TestPki.p12(dir + "/check.p12", "1234", "cs", k.getPrivate(), c);
		p.setProperty("CERTIFICATECHECK", "1");
		p.setProperty("CERTSSTORE", dir + "/CertStore");
		p.setProperty("CERTSTOREKEY", dir + "/check.p12");
		p.setProperty("USECRLPROXY", "0");
		try (OutputStream out = new FileOutputStream(dir + "/evvalio.properties")) {
			p.store(out, null);
		}
		Files.writeString(dir.resolve("policy.properties"), policy);
		Files.createDirectories(dir.resolve("CertStore/CRL"));
		Files.createDirectories(dir.resolve("ca"));
		for (int i = 0; i < cas.length; i++)
			Files.write(dir.resolve("ca/" + i + ".cer"), cas[i].getEncoded());
		initEnv.loadEnv(dir + "/evvalio.properties");
		AggiornaCertStore.aggiorna("cnipa", dir + "/ca", "1234");
		initEnv.loadVerifyEnv("1234", dir + "/policy.properties");
	}
}
