package evvalio.cytalix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.xml.ws.Endpoint;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arubasign.ArubaSignServer;
import cytalix.ParametriServizio;
import cytalix.RemoteCredentialsAruba;
import evvalio.PilaRisultatiVerifica;
import evvalio.initEnv;
import evvalio.verifier;
import exceptions.ServizioCytaLixException;
import testutil.TestPki;

/** The remote signing service client against its stand-in (stubs/arubasign), started on a free port of 127.0.0.1. */
public class CMSArubaSignerTest {

	@TempDir
	static Path dir;
	static Endpoint servizio;
	static ParametriServizio parametri;
	static X509Certificate cert;
	static String trust;

	@BeforeAll
	static void avvia() throws Exception {
		String p12 = dir.resolve("aruba.p12").toString();
		X509Certificate[] chain = TestPki.firma(p12);
		cert = chain[0];
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		ks.setCertificateEntry("ca", chain[1]);
		trust = dir.resolve("ca.jks").toString();
		try (FileOutputStream out = new FileOutputStream(trust)) {
			ks.store(out, "changeit".toCharArray());
		}
		String url = TestPki.arubaUrl();
		servizio = Endpoint.publish(url, new ArubaSignServer(p12, "1234", "utente", "segreta", "123456"));
		parametri = new ParametriServizio(url);
		initEnv.loadEnv(new File("conf/Evvalio.properties").getAbsolutePath());
	}

	@AfterAll
	static void ferma() {
		servizio.stop();
	}

	static RemoteCredentialsAruba credenziali(String otp) {
		return new RemoteCredentialsAruba("utente", "segreta", otp, "firma");
	}

	@Test
	void sessioneEFileP7m() throws Exception {
		RemoteCredentialsAruba cred = credenziali("123456");
		CMSArubaSigner firmatario = new CMSArubaSigner(cred, parametri, trust, "changeit");
		assertEquals(firmatario.openSession(), cred.getSession());
		cred.setOtp("000000"); // l'OTP vale una volta: si firma con la sessione
		String doc = Files.writeString(dir.resolve("doc.txt"), "dati da firmare").toString();
		firmatario.sign(doc, doc + ".p7m", cred, parametri, null, null);
		assertEquals("OK", firmatario.closeSession());
		assertEquals(35, assertThrows(ServizioCytaLixException.class, firmatario::closeSession).getCode());

		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		verifier.desecure(doc + ".p7m", doc + ".out", pila);
		assertEquals("dati da firmare", Files.readString(Path.of(doc + ".out")));
		assertEquals(0, pila.firmeInErrore());
		assertEquals(cert, pila.topRisultati()[0].getSignerCert());
	}

	@Test
	void credenzialiDellaChiamataECodiciDiErrore() throws Exception {
		CMSArubaSigner firmatario = new CMSArubaSigner(credenziali("000000"), parametri, trust, "changeit");
		assertEquals(35, assertThrows(ServizioCytaLixException.class, firmatario::openSession).getCode());

		byte[] dati = "altri dati".getBytes();
		byte[] cms = firmatario.sign(new ByteArrayInputStream(dati), credenziali("123456"), parametri, null, null);
		SignerInformation si = new CMSSignedData(new CMSProcessableByteArray(dati), cms).getSignerInfos().iterator().next();
		assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));

		ServizioCytaLixException e = assertThrows(ServizioCytaLixException.class,
				() -> firmatario.sign(new ByteArrayInputStream(dati), credenziali("999999"), parametri, null, null));
		assertEquals(3, e.getCode());
	}
}
