package pdfsign;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.xml.ws.Endpoint;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import arubasign.ArubaSignServer;
import cytalix.ParametriServizio;
import cytalix.RemoteCredentialsAruba;
import evvalio.PilaRisultatiVerifica;
import evvalio.Vault;
import evvalio.initEnv;
import evvalio.parameters;
import exceptions.ServizioCytaLixException;
import testutil.TestPki;

/** PAdES signatures of PDFs made by PDFBox: local key (program and library calls), remote service (stand-in), verification. */
public class PdfSignTest {

	@TempDir
	static Path dir;
	static String settings, pdf, p12;
	static X509Certificate cert;
	static Endpoint servizio;
	static ParametriServizio parametri;

	@BeforeAll
	static void prepara() throws Exception {
		p12 = dir.resolve("firma.p12").toString();
		cert = TestPki.firma(p12)[0];
		settings = dir.resolve("Evvalio.properties").toString();
		Files.writeString(Path.of(settings), Files.readString(Path.of("conf/Evvalio.properties"))
				.replace("SIGNKEY=conf/firma.p12", "SIGNKEY=" + p12));
		initEnv.loadEnv(settings);
		pdf = dir.resolve("documento.pdf").toString();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		String url = TestPki.arubaUrl();
		servizio = Endpoint.publish(url, new ArubaSignServer(p12, "1234", "utente", "segreta", "123456"));
		parametri = new ParametriServizio(url);
	}

	@AfterAll
	static void ferma() {
		servizio.stop();
	}

	static PilaRisultatiVerifica verifica(String file) throws Exception {
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		Verifier.desecure(file, pila, parameters.PAR_POLICY_FIRMA, null, parameters.SYSTEM_DATE, parameters.PAR_ENABLECRLCHECK.equals("1"),
				parameters.PAR_CERTIFICATECHECK.equals("1"), parameters.PAR_FORMATCHECK.equals("1"),
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT);
		return pila;
	}

	@Test
	void programmaEFirmeLocaliSuccessive() throws Exception {
		String firmato = dir.resolve("documento_signed.pdf").toString();
		CreateLocaleInvisibleSignature.main(new String[] { settings, "1234", pdf });
		Vault[] vaults = { new Vault(p12) };
		vaults[0].Open("1234");
		CreateLocaleInvisibleSignature.sign(firmato, firmato + "2", vaults, null, null);
		try (FileInputStream in = new FileInputStream(firmato + "2"); FileOutputStream out = new FileOutputStream(firmato + "3")) {
			CreateLocaleInvisibleSignature.sign(in, out, vaults, null, null);
		}

		PilaRisultatiVerifica pila = verifica(firmato + "3");
		assertEquals(0, pila.firmeInErrore());
		assertEquals(3, pila.numElementi());
		assertEquals(cert, pila.topRisultati()[0].getSignerCert());
	}

	@Test
	void firmaRemotaECredenzialiErrate() throws Exception {
		String firmato = dir.resolve("remoto.pdf").toString();
		try (FileInputStream in = new FileInputStream(pdf); FileOutputStream out = new FileOutputStream(firmato)) {
			PDFArubaSigner.sign(in, out, new RemoteCredentialsAruba("utente", "segreta", "123456", "firma"), parametri, null, null);
		}
		PilaRisultatiVerifica pila = verifica(firmato);
		assertEquals(0, pila.firmeInErrore());
		assertEquals(cert, pila.topRisultati()[0].getSignerCert());

		ServizioCytaLixException e = assertThrows(ServizioCytaLixException.class, () -> PDFArubaSigner.sign(
				new FileInputStream(pdf), new ByteArrayOutputStream(), new RemoteCredentialsAruba("utente", "segreta", "999999", "firma"),
				parametri, null, null));
		assertEquals(3, e.getCode());
	}

	@Test
	void firmaSovrascrivendoIlFile() throws Exception {
		// un documento di qualche MB, che PDFBox non tiene tutto in memoria
		Path copia = dir.resolve("sovrascritto.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage pagina = new PDPage();
			doc.addPage(pagina);
			BufferedImage img = new BufferedImage(1400, 1400, BufferedImage.TYPE_INT_RGB);
			java.util.Random r = new java.util.Random(1);
			for (int x = 0; x < 1400; x++)
				for (int y = 0; y < 1400; y++)
					img.setRGB(x, y, r.nextInt());
			try (PDPageContentStream cs = new PDPageContentStream(doc, pagina)) {
				cs.drawImage(LosslessFactory.createFromImage(doc, img), 0, 0);
			}
			doc.save(copia.toFile());
		}
		CreateLocaleInvisibleSignature firma = new CreateLocaleInvisibleSignature(p12, "1234");
		firma.signDetached(copia.toFile(), firma);
		PilaRisultatiVerifica pila = verifica(copia.toString());
		assertEquals(0, pila.firmeInErrore());
		assertEquals(1, pila.numElementi());
	}

	@Test
	void pdfModificatoDopoLaFirma() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CreateLocaleInvisibleSignature firma = new CreateLocaleInvisibleSignature(p12, "1234");
		firma.signDetached(new FileInputStream(pdf), out, firma);
		byte[] firmato = out.toByteArray();
		int i = new String(firmato, "ISO-8859-1").indexOf("/MediaBox");
		firmato[i + 1] = 'm';
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		Verifier.desecure(new ByteArrayInputStream(firmato), pila, parameters.PAR_POLICY_FIRMA, null, parameters.SYSTEM_DATE, false, false, false,
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT);
		assertEquals(1, pila.firmeInErrore());
	}
}
