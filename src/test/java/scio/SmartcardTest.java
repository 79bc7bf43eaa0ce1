package scio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import evvalio.countersigner;
import evvalio.decrypter;
import evvalio.initEnv;
import evvalio.signer;
import p11gui.ChooseSlotDialog;
import selranix.cifra;
import selranix.decifra;
import testutil.TestPki;

/**
 * The smartcard jobs on this machine's virtual card: pcscd with two vsmartcard readers each holding a card
 * (ATR 3B951381018073FF01000B, mapped to SoftHSM2 by conf/ATR.properties) and a SoftHSM2 token with a key.
 */
public class SmartcardTest {

	static final String PIN = "123456", LIB = "/usr/lib/softhsm/libsofthsm2.so";
	@TempDir
	static Path dir;
	static List<Process> processi = new ArrayList<>();
	static X509Certificate cert;

	@BeforeAll
	static void avvia() throws Exception {
		// token SoftHSM2 (SOFTHSM2_CONF, dato da surefire, punta ai token in dir) con chiave e certificato "Sign", in uno slot
		// dopo un token senza etichetta (SoftHSM2 ordina gli slot per numero di serie, dato a caso)
		for (int i = 0; i == 0 || esegui("pkcs11-tool", "--module", LIB, "-L").matches("(?s)((?!token label).)*token label *: FIRMA.*"); i++) {
			Files.createDirectory(dir.resolve("tokens" + i));
			Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + dir.resolve("tokens" + i) + "\n");
			esegui("softhsm2-util", "--init-token", "--free", "--label", " ", "--pin", PIN, "--so-pin", "12345678");
			esegui("softhsm2-util", "--init-token", "--free", "--label", "FIRMA", "--pin", PIN, "--so-pin", "12345678");
		}
		KeyPair caKey = TestPki.keyPair(), key = TestPki.keyPair();
		X509Certificate ca = TestPki.ca("C=IT,CN=Test CA", caKey);
		cert = TestPki.user("C=IT,CN=ROSSI MARIO", key.getPublic(), ca, caKey.getPrivate(),
				KeyUsage.nonRepudiation | KeyUsage.keyEncipherment);
		Files.writeString(dir.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n");
		Files.write(dir.resolve("cert.der"), cert.getEncoded());
		esegui("softhsm2-util", "--import", dir + "/key.pem", "--token", "FIRMA", "--label", "Sign", "--id", "01", "--pin", PIN);
		esegui("pkcs11-tool", "--module", LIB, "--token-label", "FIRMA", "--login", "--pin", PIN,
				"--write-object", dir + "/cert.der", "--type", "cert", "--id", "01", "--label", "Sign");
		// pcscd e una carta virtuale per ciascuno dei due lettori di vpcd
		avvia(new ProcessBuilder("/usr/sbin/pcscd", "-f"));
		Files.createSymbolicLink(dir.resolve("Crypto"), Path.of("/usr/lib/python3/dist-packages/Cryptodome"));
		Process[] carte = new Process[2];
		for (long fine = System.currentTimeMillis() + 20000; carteInserite() < 2; Thread.sleep(300)) {
			assertTrue(System.currentTimeMillis() < fine, "le carte virtuali non compaiono");
			for (int i = 0; i < 2; i++)
				if (carte[i] == null || !carte[i].isAlive()) {
					ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3", "/usr/bin/vicc", "-t", "iso7816", "-P", "" + (35963 + i));
					pb.environment().put("PYTHONPATH", "/usr/lib/python3/site-packages/virtualsmartcard:" + dir);
					carte[i] = avvia(pb);
				}
		}
	}

	@AfterAll
	static void ferma() throws Exception {
		for (int i = processi.size() - 1; i >= 0; i--) {
			processi.get(i).destroy();
			processi.get(i).waitFor();
		}
	}

	@Test
	void mainFindsTheTokenSlot() throws Exception {
		// as its users run it: from a folder beside conf/, since it reads ../conf/ATR.properties
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), "scio.smartcard").directory(new java.io.File("target"))
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("ATR: 3B951381018073FF01000B"), out);
		assertTrue(out.contains("Trovato slot: 1"), out);
	}

	@Test
	void signCountersignAndDecryptWithTheTokenKey() throws Exception {
		initEnv.loadEnv("conf/Evvalio.properties");
		Provider p = smartcard.setup(null, "conf/ATR.properties");
		initEnv.loadSignEnv("SMARTCARD", PIN, "", p.getName(), p);
		Path doc = Files.writeString(dir.resolve("doc.txt"), "da firmare");
		CMSSignedData sd = signer.sign(doc.toString(), doc + ".p7m");
		SignerInformation firma = sd.getSignerInfos().getSigners().iterator().next();
		assertTrue(firma.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
		sd = countersigner.addCounterSignature(sd, cert, firma.getSignature(), null);
		SignerInformation contro = sd.getSignerInfos().getSigners().iterator().next().getCounterSignatures().iterator().next();
		assertTrue(contro.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));

		byte[] cifrato = cifra.encrypt("segreto".getBytes(), new X509Certificate[] { cert });
		evvalio.Vault v = initEnv.loadDecryptEnv("SMARTCARD", PIN, "", p.getName(), p);
		assertEquals("segreto", new String(decrypter.desecure(new ByteArrayInputStream(cifrato), null)));
		assertEquals("segreto", new String(decifra.desecure(cifrato, v.getPrivateKey(2))));
		KeyPair altra = TestPki.keyPair();
		X509Certificate altro = TestPki.user("CN=ALTRO", altra.getPublic(), cert, altra.getPrivate(), KeyUsage.keyEncipherment);
		Exception e = assertThrows(Exception.class,
				() -> decifra.desecure(cifra.encrypt("x".getBytes(), new X509Certificate[] { altro }), v.getPrivateKey(2)));
		assertEquals("Chiave di decifratura errata", e.getMessage());
	}

	@Test
	void setup3UsesTheTokenSlot() throws Exception {
		Provider p = smartcard.setup3(null, "conf/ATR.properties");
		KeyStore ks = KeyStore.getInstance("PKCS11", p);
		ks.load(null, PIN.toCharArray());
		assertEquals(cert, ks.getCertificate("Sign"));
	}

	@Test
	void atrWithoutLibrary() throws Exception {
		Path atr = Files.writeString(dir.resolve("ATR.properties"), "3B00=softhsm/libsofthsm2.so\n");
		Exception e = assertThrows(Exception.class, () -> smartcard.setup(null, atr.toString()));
		assertEquals("driver pkcs11 non presente", e.getMessage());
	}

	@Test
	void dialogChoosesTheReader() throws Exception {
		// two readers hold a card and a frame is given: the user picks the second reader, then cancels
		Frame frame = new Frame("EvvaLio");
		rispondi(1, "OK");
		Provider p = smartcard.setup(frame, "conf/ATR.properties");
		KeyStore ks = KeyStore.getInstance("PKCS11", p);
		ks.load(null, PIN.toCharArray());
		assertEquals(cert, ks.getCertificate("Sign"));
		rispondi(0, "Annulla");
		assertNull(smartcard.setup(frame, "conf/ATR.properties"));
	}

	/** Waits for the reader dialog, selects a reader and presses a button. */
	static void rispondi(int lettore, String bottone) {
		new Thread(() -> {
			try {
				while (true) {
					for (Window w : Window.getWindows())
						if (w instanceof ChooseSlotDialog && w.isShowing()) {
							SwingUtilities.invokeAndWait(() -> {
								for (Component c : componenti(w)) {
									if (c instanceof JList)
										((JList<?>) c).setSelectedIndex(lettore);
									if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(bottone))
										((AbstractButton) c).doClick();
								}
							});
							return;
						}
					Thread.sleep(100);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	static List<Component> componenti(Container c) {
		List<Component> l = new ArrayList<>();
		for (Component x : c.getComponents()) {
			l.add(x);
			if (x instanceof Container)
				l.addAll(componenti((Container) x));
		}
		return l;
	}

	static int carteInserite() {
		try {
			return TerminalFactory.getInstance("PC/SC", null).terminals().list(CardTerminals.State.CARD_PRESENT).size();
		} catch (Exception e) {
			return 0;
		}
	}

	static Process avvia(ProcessBuilder pb) throws Exception {
		Process p = pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
		processi.add(p);
		return p;
	}

	static String esegui(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
