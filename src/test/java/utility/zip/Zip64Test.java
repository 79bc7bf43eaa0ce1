/*
 * Tests that Zip64 packs one file into an archive whose single entry is smaller than the input and
 * carries a zip64 extra field, that Unzip64 restores the same bytes, and that both return 2 for
 * inputs they refuse. Each call reports through a one-slot error array.
 */
package utility.zip;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.archivers.zip.ZipShort;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Single-file zip64 archives: made by Zip64, read back by Unzip64, and the inputs both refuse. */
public class Zip64Test {

	@TempDir
	Path dir;

	@Test
	void zipsAndUnzipsOneFile() throws Exception {
		// 24 characters repeated 1000 times gives 24000 highly repetitive bytes, so the compressed
		// size must fall below data.length.
		byte[] data = "documento da archiviare ".repeat(1000).getBytes();
		String in = Files.write(dir.resolve("doc.txt"), data).toString(), zip = dir + "/doc.zip", out = dir + "/out.txt";
		String[] err = new String[1];
		assertEquals(0, new Zip64().zip64(in, zip, err));
		try (ZipFile z = new ZipFile(zip)) {
			ZipArchiveEntry e = z.getEntries().nextElement();
			assertEquals("doc.txt", e.getName());
			assertTrue(e.getCompressedSize() < data.length);
			// Header ID 1 is the zip64 extended-information extra field.
			assertNotNull(e.getExtraField(new ZipShort(1)), "a zip64 entry (extra field 0x0001)");
		}
		assertEquals(0, new Unzip64().unZip64(zip, out, err));
		assertArrayEquals(data, Files.readAllBytes(Path.of(out)));
	}

	@Test
	void refusesWhatIsNotOneFile() throws Exception {
		String in = Files.writeString(dir.resolve("a.txt"), "a").toString(), zip = dir + "/two.zip";
		String[] err = new String[1];
		// Using one path as both input and output is refused.
		assertEquals(2, new Zip64().zip64(in, in, err));
		assertEquals(2, new Zip64().zip64(dir.toString(), zip, err));
		assertEquals(2, new Unzip64().unZip64(in + ".none", dir + "/x", err));
		assertEquals(2, new Unzip64().unZip64(in, in, err), "the output exists");
		try (ZipArchiveOutputStream z = new ZipArchiveOutputStream(new FileOutputStream(zip))) {
			for (String n : new String[] { "a", "b" }) {
				z.putArchiveEntry(new ZipArchiveEntry(n));
				z.write(n.getBytes());
				z.closeArchiveEntry();
			}
		}
		// The two entries written above make this archive hold more than one file, so it is
		// refused with a message.
		assertEquals(2, new Unzip64().unZip64(zip, dir + "/y", err));
		assertTrue(err[0].contains("contiene pi"), err[0]);
	}
}
