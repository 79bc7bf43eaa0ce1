/*
 * Compresses one file into a ZIP archive that always carries Zip64 records and holds a single
 * deflated entry named after the input file. The three-argument overload delegates with level 1.
 * The four-argument overload checks the paths, maps the level to a Deflater constant and streams
 * the file through a 4096-byte buffer. It then logs the checksum, sizes, ratio and elapsed time.
 * It returns 0 on success, 2 on bad paths with the message in errmsg[0], and 1 on any exception.
 */
package utility.zip;

import evvalio.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Adler32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class Zip64  {
	private static final int  EXIT_OK                   =   0;
	private static final int  EXIT_BAD_INPUT		    =	2;
	private static final int  EXIT_ERR			        =	1;
	public static final int   BUFFER_SIZE			    =	4096;

	// Questa zip64 richiede un solo file in ingresso

	public int zip64(String fileinput, String fileout, String errmsg[])
	{
		int iret = 1;

		// Level 1 maps to Deflater.BEST_COMPRESSION in the overload below.
		int level = 1; // BEST_COMPRESSION

		iret = zip64(fileinput, fileout, level, errmsg);

		return iret;
	}

	// Questa zip64 richiede un solo file in ingresso
	public int zip64(String fileinput, String fileout, int level, String errmsg[])
	{
		int iret = 1;

		File infile  = new File(fileinput);
		// A missing input passes this check; it fails later when FileInputStream throws, which
		// returns EXIT_ERR.
		if (infile.exists() && (!infile.isFile()))
		{
			String msg = infile.getAbsolutePath() + " is not a file";
	        errmsg[0]=msg;
	        utils.Log1(msg);
	  		iret = EXIT_BAD_INPUT;
	  		return iret;
		}
	    File outfile  = new File(fileout);
	    if (outfile.exists() && (!outfile.isFile()))
		{
			String msg = outfile.getAbsolutePath() + " is not a file";
			utils.writeLog1(msg);
	        errmsg[0]=msg;
	  		iret = EXIT_BAD_INPUT;
	  		return iret;
		}

		// Compares the pathnames as given, through File.equals.
		if (infile.equals(outfile))
		{
			 String msg = "Input ed Output file must not be the same";
		     errmsg[0]=msg;
		     utils.writeLog1(msg);
		     iret = EXIT_BAD_INPUT;
		     return iret;
		}
		int livello_comp;
		String descrizione_liv_comp =null;

		// Maps 0 to NO_COMPRESSION, 1 to BEST_COMPRESSION and 2 to BEST_SPEED; any other value,
		// such as 5 or -1, falls to DEFAULT_COMPRESSION.
		if (level == 0)
		 {
				livello_comp = Deflater.NO_COMPRESSION;
				descrizione_liv_comp = " NO_COMPRESSION";
		 } else if (level == 1)
		 {
		        livello_comp = Deflater.BEST_COMPRESSION;
		        descrizione_liv_comp = "BEST_COMPRESSION";
		 } else if (level == 2)
		 {
		        livello_comp = Deflater.BEST_SPEED;
		        descrizione_liv_comp = "BEST_SPEED";
		 } else
		 {
		        livello_comp = Deflater.DEFAULT_COMPRESSION;
		        descrizione_liv_comp = "DEFAULT_COMPRESSION";
		 }

		 try {
			long initTime = System.currentTimeMillis();
			FileOutputStream dest = new FileOutputStream(fileout);
			// The Adler32 sits beneath the buffer and zip stream, so it sums the archive bytes
			// written to disk, not the original content.
			CheckedOutputStream checksum = new CheckedOutputStream(dest, new Adler32());
		    ZipArchiveOutputStream zipOutput = new ZipArchiveOutputStream(new BufferedOutputStream(checksum));
		    // Zip64Mode.Always writes Zip64 extra fields even when the file is small.
		    zipOutput.setUseZip64(Zip64Mode.Always);
		    long size = infile.length();
		    byte[] data = new byte[BUFFER_SIZE];
		    FileInputStream fi = new FileInputStream(infile);
		    BufferedInputStream origin = new BufferedInputStream(fi, BUFFER_SIZE);
		    String entryname = infile.getName();
		    String msg = "Adding: "+entryname;
		    System.out.println(msg);
		    utils.writeLog3(msg);
		    ZipArchiveEntry entry =  new ZipArchiveEntry(entryname);
		    entry.setSize(size);
	        entry.setMethod(ZipEntry.DEFLATED);
	        zipOutput.setLevel(livello_comp);
			msg = "Livello di compressione applicato: "+descrizione_liv_comp;
			utils.writeLog3(msg);
			zipOutput.putArchiveEntry(entry);
		    int count;
		    while((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
		    	zipOutput.write(data, 0, count);
		    }
		    // The entry is closed, then the archive; zipOutput.close flushes through the buffer
		    // and checksum into the file, so the checksum and outfile.length read below reflect
		    // the complete archive.
		    origin.close();
		    zipOutput.closeArchiveEntry();
		    zipOutput.close();
		    long endTime = System.currentTimeMillis();
		    msg = "Checksum: "+checksum.getChecksum().getValue();// Checksum Adler32 del file zip
		    utils.writeLog3(msg);
		    msg = "Original file lenght: "+infile.length();
		    utils.writeLog3(msg);
		    msg = "Zipped file lenght: "+outfile.length();
		    utils.writeLog3(msg);
		    // For example, a 1000-byte input zipped to 250 bytes gives a ratio of (1 - 0.25) * 100
		    // = 75.0% and a compression of 4.0.
		    float ratio = ( 1 - ( (float) outfile.length() ) / ( infile.length() ) )*100;
		   	msg = "Compression ratio: "+Float.toString(ratio)+"%";
		   	utils.writeLog3(msg);
		   	msg = "Compression: " + Float.toString((float)infile.length()/outfile.length());
		   	utils.writeLog3(msg);
		   	msg = "Time to execute: " + (endTime - initTime) + " ms.";
		    utils.writeLog3(msg);
		} catch (Exception e) {
		    e.printStackTrace();
		    iret = EXIT_ERR;
		    return iret;
		}
	    iret = EXIT_OK;
		return iret;
  }
}
