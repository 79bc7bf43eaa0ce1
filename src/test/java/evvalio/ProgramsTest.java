/*
 * Captures what command-line mains print and compares it with the library calls it should match,
 * and reads from util.streamHTTPdownload through a local HTTP server.
 */
package evvalio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The programs GetVersion and DecodificaErrori (the table of error codes and texts); util's download. */
public class ProgramsTest {

	/**
	 * Swaps System.out for a buffer, restores it in a finally block even when main throws, and
	 * splits on any line break (\R), so Windows and Unix line ends both work.
	 */
	static List<String> run(Runnable main) {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return Arrays.asList(b.toString().split("\\R"));
	}

	@Test
	void getVersionPrintsTheVersion() {
		assertEquals(List.of(EvvaLio.getVersion()), run(() -> {
			// Runnable cannot throw checked exceptions, so they are wrapped.
			try {
				GetVersion.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}));
	}

	@Test
	void decodificaErroriPrintsTheTableThatGetMessageReads() {
		List<String> righe = run(() -> DecodificaErrori.main(new String[0]));
		assertTrue(righe.contains("0-RES_OK#Corretto"), righe.toString());
		int n = 0;
		for (String r : righe) {
			// The code is the text before the first '-'; Math.max turns a missing '-' (index -1)
			// into an empty code instead of a failing substring. For example, 0-RES_OK#Corretto
			// gives code 0 and text Corretto.
			String codice = r.substring(0, Math.max(0, r.indexOf('-')));
			if (!r.contains("#") || righe.stream().filter(x -> x.startsWith(codice + "-")).count() > 1)	// codes named twice: the first text
				continue;
			assertEquals(r.substring(r.indexOf('#') + 1), util.getMessage(Integer.parseInt(codice)), r);
			n++;
		}
		// More than 100 rows have to match, so a nearly empty table fails.
		assertTrue(n > 100, "codici: " + n);
		assertTrue(util.getMessage(99999).startsWith("CODICE DI ERRORE NON RICONOSCIUTO"));
	}

	@Test
	void streamHTTPdownloadGivesAStreamToRead() throws Exception {
		// Port 0 picks a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/doc", x -> {
			// The declared length 9 is the byte length of contenuto.
			x.sendResponseHeaders(200, 9);
			x.getResponseBody().write("contenuto".getBytes());
			x.close();
		});
		server.start();
		try (InputStream in = util.streamHTTPdownload("http://127.0.0.1:" + server.getAddress().getPort() + "/doc")) {
			assertEquals("contenuto", new String(in.readAllBytes()));
		} finally {
			server.stop(0);
		}
	}
}
