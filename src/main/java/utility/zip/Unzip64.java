/*
 * Extracts a zip archive that must hold exactly one file into a given output file, using Apache
 * Commons Compress. unZip64 returns 0 on success, 2 for bad input and 1 on any exception, placing
 * a message in errmsg[0] on failure. Directory entries are skipped, every file entry is written to
 * the same output path, and the entry count is checked only after extraction finishes.
 */
package utility.zip;

import evvalio.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class Unzip64  {
	/**
	 * Return codes of unZip64: 0 success, 1 exception, 2 rejected input.
	 */
	private static final int  EXIT_OK                   =   0;
	private static final int  EXIT_BAD_INPUT		    =	2;
	private static final int  EXIT_ERR			        =	1;
	/**
	 * Size of both the copy chunk and the output stream buffer.
	 */
	public static final int   BUFFER_SIZE			    =	4096;

	/**
	 * errmsg needs at least one slot; it is written only on failure and left untouched on success.
	 */
	public int unZip64(String fileInput, String fileOutput,String errmsg[])
	{
	    File infile  = new File(fileInput);
	    if (!infile.isFile())
		{
	        String msg=infile.getAbsolutePath() + " is not a file";
	        errmsg[0]=msg;
	        System.out.println("ERRORE UNZIP: " + errmsg[0]);
	        utils.writeLog2(msg);
	        return EXIT_BAD_INPUT;
	    }
	    // Apro E crea il file in uscita
	    File outdir = new File(fileOutput);

	    // An existing output path is rejected before the archive is opened, so the file is created
	    // only by the first file entry.
	    if (outdir.exists())
		{
	        String msg=outdir.getAbsolutePath() + " already exists.";
	        errmsg[0]=msg;
	        System.err.println(msg);
	        utils.writeLog2(msg);
	        return EXIT_BAD_INPUT;
	    }
	    int numEntries = 0;
	    byte[] data = new byte[BUFFER_SIZE];
	    try {
	      long initTime = System.currentTimeMillis();
	      String entryname = infile.getName();
	      String msg="Fileinput name: "+entryname;
	      System.out.println(msg);
	      utils.writeLog3(msg);
	      // A file that is not a readable zip throws here and ends in the catch with code 1.
	      ZipFile zipFile = new ZipFile(infile);
	      msg="Fileoutput name: "+fileOutput;
	      System.out.println(msg);
	      utils.writeLog3(msg);
	      Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
	      ZipArchiveEntry[] entry = new ZipArchiveEntry[1];
		  while(entries.hasMoreElements()) {
	    	  		entry[0]=entries.nextElement();
	    	  		System.out.println("Name of Extract fille : " +entry[0].getName());
	    	  		boolean isDir = entry[0].isDirectory();
	    	  		if (isDir)
	    	  		{
	    	  			System.out.println(entry[0].getName() + " Ã¨ UNA DIRECTORy");
	    	  			continue;
	    	  		} else {
	    	  			System.out.println(entry[0].getName() + " Ã¨ UN FILE" );
	    	  			numEntries++;
	    	  			// Opening the stream creates or truncates the output path, so each further
	    	  			// file entry replaces the previous content.
	    	  			FileOutputStream fos = new FileOutputStream(outdir);
	    	  			InputStream content = zipFile.getInputStream(entry[0]);
	    	  			try {
					          msg="Entry name: "+entry[0].getName();
					          utils.writeLog3(msg);
					          msg="Entry compressed size: "+entry[0].getCompressedSize();
						      System.out.println(msg);
					          utils.writeLog3(msg);
					          msg="Entry uncompressed size: "+entry[0].getSize();
						      System.out.println(msg);
					          utils.writeLog3(msg);
			                BufferedOutputStream dest =
				    	  		        new BufferedOutputStream(fos, BUFFER_SIZE);
				    	  		int count;
				    	  		// read returns -1 at end of entry; each pass writes exactly the
				    	  		// count bytes just read.
				    	  		while ((count = content.read(data, 0, BUFFER_SIZE)) != -1) {
				    	  			dest.write(data, 0, count);
				    	  		}
	    	  					dest.flush();
	    	  					// Closing the buffered stream also closes the underlying
	    	  					// FileOutputStream.
	    	  					dest.close();
	    	  			} finally {
	    	  				content.close();
		            	}
					}
				}
		  zipFile.close();
		  // For example, two file entries give numEntries 2 and code 2, and an archive holding
		  // only directories gives 0 and code 2.
		  if (numEntries>1){
			  System.out.println("ERRORE: l'archivio contiene piÃ¹ di file");
			  msg="ERRORE: l'archivio contiene piÃ¹ di un file";
			  errmsg[0]=msg;
			  utils.writeLog2(msg);
			  return EXIT_BAD_INPUT;
		  } else {
			  if (numEntries == 0) {
				  System.out.println("ERRORE: l'archivio non contiene file");
				  msg="ERRORE: l'archivio non contiene file";
				  errmsg[0]=msg;
				  utils.writeLog2(msg);
				  return EXIT_BAD_INPUT;
			  }
		  }
	      long endTime = System.currentTimeMillis();
		  // On success msg still holds the last entry's uncompressed-size line, which is logged
		  // again here.
		  System.out.println(msg);
		  utils.writeLog2(msg);
	      msg="Processed " + numEntries + " entries";
	      System.out.println(msg);
		  utils.writeLog2(msg);
	      msg = "Time to execute: " + (endTime - initTime) + " ms.";
	      System.out.println(msg);
		  utils.writeLog2(msg);
	  } catch (Exception e) {
	      e.printStackTrace();
		  utils.writeLog2(e.getMessage());
		  // getMessage may be null, in which case errmsg[0] receives null.
		  errmsg[0]=e.getMessage();
	      return  EXIT_ERR;
	  }
	  return EXIT_OK;
  }
}
