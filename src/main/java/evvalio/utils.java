/*
 * Downloads the public certifier list through an optional authenticating proxy, unpacks
 * certificate zip archives into flat folders, builds a zip of selected certificates from the
 * configured cert stores, and routes log messages by level. Every method reads the shared static
 * settings in parameters, and getCAZipFromProxy also writes the encoded proxy credentials back
 * into parameters.PAR_AUTH. Log calls go to the log4j logger when log4j logging is enabled,
 * otherwise to standard output filtered by the configured level. Archive extraction strips
 * directories from entry names and skips names containing a '..' segment.
 */
package evvalio;

import certstore.CertStorePool;
import certstore.CertsStore;

import evvalio.log.LoggerManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import utility.Base64;

public class utils {
	
	/**
	 * Shared log4j logger, used only when PAR_ENABLE_LOG4J_LOGGING is 1.
	 */
	private static Logger logger =  LoggerManager.getInstance( );
	
	/**
	 * Downloads the file at PAR_LISTACER into temp/ under the last path segment of the URL,
	 * returning 0 on success and 1 on any failure; a URL ending in /lista/certs.zip is saved as
	 * temp/certs.zip. The temp folder must already exist, since FileOutputStream does not create
	 * folders.
	 */
	public static int getCAZipFromProxy() {

		utils.writeLog2("Richiesto lo scarico dell'elenco pubblico dei certificatori: "
				+ parameters.PAR_LISTACER);
		String authString = null;
		String auth = null;
		// With proxy authorization set to "1", user and password are joined as user:password and
		// Base64 encoded for a Basic header, and the result is stored in the shared PAR_AUTH.
		if (parameters.PAR_PROXYAUTHORIZATION.equals("1")) {
			authString = (parameters.PAR_PROXYUSER + ":" + parameters
					.getProxyPassword());
			auth = Base64.encodeBytes(authString.getBytes());
			parameters.PAR_AUTH = auth;
		}

		String uri = parameters.PAR_LISTACER;

		try {
			URL crlurl = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) crlurl.
					openConnection();

			// The header has to be set before getInputStream, which sends the request.
			if (parameters.PAR_PROXYAUTHORIZATION.equals("1")) {
				if (parameters.PAR_AUTH != null) {
					if (connection == null) {
						return 1;
					} else {
						connection.setRequestProperty("Proxy-Authorization",
								"Basic " + parameters.PAR_AUTH);
					}
				}
			}

			InputStream istream = connection.getInputStream();

			int index;
			int c;
			index = uri.lastIndexOf("/");
			String newCa = "temp/"+uri.substring(index + 1);
			FileOutputStream ostream = new FileOutputStream(newCa);

			try {
				// Bytes are copied one at a time with no buffering, until read returns -1.
				while ( (c = istream.read()) != -1) {
					ostream.write(c);
				}
			} catch (Exception E) {
				E.printStackTrace();
				return 1;
			}
			ostream.close();
			istream.close();
			return 0;

		} catch (Exception ex) {
			ex.printStackTrace();
			return 1;
		}
	}

	/**
	 * Scrittura delle stringhe nel log 5^ liv
	 * 
	 * 
	 */
	public static void writeLog5(String messaggio) {
		// Level 5 maps to log4j debug; with log4j off, Log5 prints only when the configured level
		// is "5".
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.debug(messaggio);
		} else {
			Log5(messaggio);
		}
	}

	/**
	 * Scrittura delle stringhe nel log 4^ liv
	 * 
	 * 
	 */
	public static void writeLog4(String messaggio) {
		// Level 4 maps to log4j info; the fallback prints at configured level 4 or 5.
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.info(messaggio);
		} else {
			Log4(messaggio);
		}
	}

	/**
	 * Scrittura delle stringhe nel log 3^ liv
	 * 
	 * 
	 */
	public static void writeLog3(String messaggio) {
		// Level 3 maps to log4j warn.
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.warn(messaggio);
		} else {
			Log3(messaggio);
		}
	}

	/**
	 * Scrittura delle stringhe nel log 2^ liv
	 * 
	 * 
	 */
	public static void writeLog2(String messaggio) {
		// Level 2 maps to log4j error, the level used for download and archive problems in this
		// code.
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.error(messaggio);
		} else {
			Log2(messaggio);
		}
	}
	/**
	 * Scrittura delle stringhe nel log 1^ liv
	 * 
	 * 
	 */
	public static void writeLog1(String messaggio) {
		// Level 1 maps to log4j fatal; the fallback adds an ERRORE: prefix.
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.fatal(messaggio);
		} else {
			Log1(messaggio);
		}
	}

	 
	
	
	


	/**
	 * Scrittura delle stringhe nel log 5^ liv
	 * 
	 * 
	 */
	public static void writeLog5(String threadId, String messaggio) {
		// In these two-argument variants the thread id is prefixed as threadId,message only on the
		// log4j path; the standard-output fallback drops it. At this level log4j receives info,
		// not debug as in the one-argument writeLog5.
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.info(threadId+","+messaggio);
		} else {
			Log5(messaggio);
		}
	}

	/**
	 * Scrittura delle stringhe nel log 4^ liv
	 * 
	 * 
	 */
	public static void writeLog4(String threadId, String messaggio) {
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.info(threadId+","+messaggio);
		} else {
			Log4(messaggio);
		}
	}

	/**
	 * Scrittura delle stringhe nel log 3^ liv
	 * 
	 * 
	 */
	public static void writeLog3(String threadId, String messaggio) {
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.warn(threadId+","+messaggio);
		} else {
			Log3(messaggio);
		}
	}

	/**
	 * Scrittura delle stringhe nel log 2^ liv
	 * 
	 * 
	 */
	public static void writeLog2(String threadId, String messaggio) {
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.error(threadId+","+messaggio);
		} else {
			Log2(messaggio);
		}
	}
	/**
	 * Scrittura delle stringhe nel log 1^ liv
	 * 
	 * 
	 */
	public static void writeLog1(String threadId, String messaggio) {
		if (parameters.PAR_ENABLE_LOG4J_LOGGING==1) {
			  logger.fatal(threadId+","+messaggio);
		} else {
			Log1(messaggio);
		}
	}

	 
	/**
	 * Scrittura delle stringhe nel log 5^ liv
	 * 
	 * 
	 */
	public static void Log5(String messaggio) {
		// PAR_LOG_LEVEL is compared as text, so only the exact strings "1" to "5" enable output,
		// and each LogN prints when the configured level is N or higher; a value such as "05"
		// prints nothing.
		if (parameters.PAR_LOG_LEVEL.equals("5")) {
			System.out.println(messaggio);
		}
	}

	/**
	 * Scrittura delle stringhe nel log 4^ liv
	 * 
	 * 
	 */
	public static void Log4(String messaggio) {
		if (parameters.PAR_LOG_LEVEL.equals("4") ||
		    parameters.PAR_LOG_LEVEL.equals("5")
		   ) {
			System.out.println(messaggio);
		}
	}

	/**
	 * Scrittura delle stringhe nel log 3^ liv
	 * 
	 * 
	 */
	public static void Log3(String messaggio) {
		if (parameters.PAR_LOG_LEVEL.equals("3") ||
		    parameters.PAR_LOG_LEVEL.equals("4") ||
		    parameters.PAR_LOG_LEVEL.equals("5")
		   ) {
			System.out.println(messaggio);
		}
	}

	/**
	 * Scrittura delle stringhe nel log 2^ liv
	 * 
	 * 
	 */
	public static void Log2(String messaggio) {
		if (parameters.PAR_LOG_LEVEL.equals("2") ||
		    parameters.PAR_LOG_LEVEL.equals("3") ||
		    parameters.PAR_LOG_LEVEL.equals("4") ||
		    parameters.PAR_LOG_LEVEL.equals("5")
		   ) {
			System.out.println(messaggio);
		}
	}
	/**
	 * Scrittura delle stringhe nel log 1^ liv
	 * 
	 * 
	 */
	public static void Log1(String messaggio) {
		if (parameters.PAR_LOG_LEVEL.equals("1") ||
		    parameters.PAR_LOG_LEVEL.equals("2") ||
		    parameters.PAR_LOG_LEVEL.equals("3") ||
		    parameters.PAR_LOG_LEVEL.equals("4") ||
		    parameters.PAR_LOG_LEVEL.equals("5")
		   ) {
			System.out.println("ERRORE: " + messaggio);
		}
	}

	/**
	 * Apre un archivio mediante il relativo nomefile
	 * 
	 * @param pathroot String -> destinazione
	 */

	public static int apriArchivio(String ArchiveName, String pathroot) throws
	Exception {
		
		// A missing archive returns 1 without throwing; otherwise extraction goes to the stream
		// overload and its result is returned.
		File f = new File(ArchiveName);

		if (!f.exists()) {
			utils.writeLog2("Archivio non presente");
			return 1;
		}
		FileInputStream fis = new FileInputStream(ArchiveName);
		
		try {
			return apriArchivio( fis, pathroot );
		} catch ( Exception e ) {
			// Any extraction failure is rethrown wrapped in a new Exception, with the original as
			// its cause.
			throw new Exception( e );
		} finally {
			
			// Closes the file stream on every path and ignores a close failure, so it cannot
			// replace the result or the thrown exception.
			try { if( fis != null ) fis.close( ); } catch (Exception ignore) {}
		}
	}
	
	
	/**
	 * Extracts each file entry of the zip stream into pathroot, keeping only the last path
	 * segment, and returns 0. pathroot is joined by plain concatenation, so it must end with a
	 * separator: entry certs/ca1.der with pathroot out/ becomes out/ca1.der. Entries sharing a
	 * last segment overwrite each other in archive order.
	 */
	public static int apriArchivio(InputStream is, String pathroot) throws Exception {
		FileOutputStream fos = null;
		BufferedOutputStream targetStream = null;
		ZipInputStream source = new ZipInputStream(is);
		byte[] buf = new byte[1024];
		int len = 0;
		int ind = 0;
		File fd1 = null;

		ZipEntry theEntry = source.getNextEntry();

		File root = new File(pathroot);
		// delete succeeds only on a file or an empty folder, so files already in pathroot stay;
		// mkdir then creates only the last folder level.
		root.delete();
		root.mkdir();
		while (theEntry != null) {

			if (theEntry.isDirectory()) {
				theEntry = source.getNextEntry();
				continue;
			}

			String name = theEntry.getName();
			ind = name.lastIndexOf("/");
			// Only forward slashes are split off here, so a name may still hold backslashes, which
			// hasParentReference checks for a '..' segment.
			if (ind > 0) {
				name = name.substring(ind + 1);
			}
			if (hasParentReference(name)) {
				utils.writeLog2("Entry non valida: " + theEntry.getName());
				theEntry = source.getNextEntry();
				continue;
			}
			fd1 = new File(pathroot + name);
			fos = new FileOutputStream(fd1);
			targetStream = new BufferedOutputStream(fos, buf.length);

			// ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
			// exactly one entry's bytes.
			while ( (len = source.read(buf)) > 0) {
				targetStream.write(buf, 0, len);
			}
			targetStream.flush();
			theEntry = source.getNextEntry();
		}
		if (fos != null) {
			fos.close();
		}
		if (source != null) {
			source.close();
		}

		if (targetStream != null) {
			targetStream.close();
		}
		return 0;
	}

	

	/**
	 * <b>Metodo apriArchivioCNIPA</b>
	 * @param ArchiveName - nome file zip, contenente i certificati ca e i certificati tsa
	 * @param pathrootca - cartella in cui vanno messi i certificati ca
	 * @param pathroottsa - cartella in cui vanno messi i certificati tsa
	 * @param tipo - indica quali certificati estrarre: "0" solo CA, "3" CA e TSA, "5" solo TSA
	 * @throws Exception se c'e un problema di accesso ai file e altro
	 * @return intero, con valore 0 se e' stato estratto correttamente 
	 */
	public static int apriArchivioCNIPA(String ArchiveName, String pathrootca,
										String pathroottsa, String tipo) throws
			Exception {
		// CA and TSA are local tags choosing the destination folder of the current entry;
		// tipoentry starts at CA.
		final int  CA=0, TSA=1;
		int tipoentry = CA;
		FileOutputStream fos = null;
		BufferedOutputStream targetStream = null;
		File f=new File(ArchiveName);
		if (!f.exists())
		{
			utils.writeLog2("Archivio " + ArchiveName + " non presente");
			return 1;
		}
		ZipInputStream source = new ZipInputStream(new FileInputStream(ArchiveName));
		byte[] buf = new byte[1024];
		int len = 0;
		int ind = 0;
		File fd1 = null;

		ZipEntry theEntry = source.getNextEntry();

		File rootca = new File(pathrootca);
		File roottsa = new File(pathroottsa);

		// Both destination folders are removed with their contents and recreated empty, so earlier
		// extractions are gone even if the archive holds no matching entries.
		util.deleteDirectory(rootca);
		util.deleteDirectory(roottsa);

		rootca.mkdir();
		roottsa.mkdir();

		while (theEntry != null) {

			if (theEntry.isDirectory()) {
				theEntry = source.getNextEntry();
				continue;
			}

			String entry_name="";
			String name = theEntry.getName();
			entry_name = theEntry.getName();

			ind = name.lastIndexOf("/");
			if (ind > 0) {
				name = name.substring(ind + 1);
			}
			// Filtering uses the basename, case-insensitively: TIPO_CA keeps names starting with
			// ca, TIPO_TSA those starting with tsa, and TIPO_ALL keeps both, sending tsa names to
			// the TSA folder and the rest to the CA folder. When tipo matches none of these
			// constants nothing is filtered and every file goes to the CA folder.
			if (tipo.equals(parameters.TIPO_CA) || tipo.equals(parameters.TIPO_ALL))
			{
				if (tipo.equals(parameters.TIPO_CA))
				{
					if (name.toLowerCase().startsWith("ca") == false) {
						theEntry = source.getNextEntry();
						continue;
					} else {
						utils.writeLog2("Trovata entry CA: " + name);
						tipoentry=CA;
					}
				}
				else if (tipo.equals(parameters.TIPO_ALL))
				{
					if (name.toLowerCase().startsWith("ca") == false &&
						name.toLowerCase().startsWith("tsa") == false) {
						theEntry = source.getNextEntry();
						continue;
					} else {
						if (name.toLowerCase().startsWith("tsa")) {
							utils.writeLog2("Trovata entry TSA: " + name);
							tipoentry=TSA;
						}
						else
						{
							utils.writeLog2("Trovata entry CA: " + name);
							tipoentry=CA;
						}
					}
				}
			}
			else if (tipo.equals(parameters.TIPO_TSA) )
			{
				if (  name.toLowerCase().startsWith("tsa") == false) {
					theEntry = source.getNextEntry();
					continue;
				} else {
					
						utils.writeLog2("Trovata entry TSA: " + name);
					tipoentry=TSA;
				}
			}
			else if (tipo.equals(parameters.TIPO_ALL) )
			{
				if (name.toLowerCase().startsWith("ca") == false &&
					name.toLowerCase().startsWith("tsa") == false) {
					theEntry = source.getNextEntry();
					continue;
				} else {
					if (name.toLowerCase().startsWith("tsa")) {
						utils.writeLog2("Trovata entry TSA: " + name);
						tipoentry=TSA;
					}
					else
					{
						utils.writeLog2("Trovata entry CA: " + name);
						tipoentry=CA;
					}
				}
			}
			
			// The output name drops the first path segment and turns the remaining slashes into
			// underscores: lista/sub/CA_1.der becomes sub_CA_1.der under pathrootca, so equal
			// basenames in different subfolders get distinct files.
			ind = entry_name.indexOf('/');
			String new_entry_name="";
			if (ind > 0) {
				new_entry_name = entry_name.substring(ind+1).replace('/', '_');
			}
			// Checked after the slash replacement, so only a '..' between backslashes, or a last
			// segment that is exactly '..', can still match.
			if (hasParentReference(new_entry_name)) {
				utils.writeLog2("Entry non valida: " + entry_name);
				theEntry = source.getNextEntry();
				continue;
			}
			// pathrootca and pathroottsa are joined by concatenation, so both must end with a
			// separator.
			if (tipoentry==CA)
			   fd1 = new File(pathrootca + new_entry_name);
			else
				fd1 = new File(pathroottsa + new_entry_name);
			fos = new FileOutputStream(fd1);
			targetStream = new BufferedOutputStream(fos, buf.length);

			while ( (len = source.read(buf)) > 0) {
				targetStream.write(buf, 0, len);
			}
			
			if (tipoentry==CA)
				utils.writeLog3("Aggiunta entry: " + pathrootca+new_entry_name + " ("+entry_name+")");
			else
				utils.writeLog3("Aggiunta entry: " + pathroottsa+new_entry_name + " ("+entry_name+")");

			targetStream.flush();
			// Each entry's file is closed before the next entry; the buffered wrapper was flushed
			// just above, so its bytes are already written.
			if (fos != null) {
				fos.close();
			}
			theEntry = source.getNextEntry();
		}

		if (source != null) {
			source.close();
		}

		if (targetStream != null) {
			targetStream.close();
		}

		return 0;

	}

	/**
	 * Permette di creare un archivio zip contenente i certificati corrispondenti agli identificativi
	 * esadecimali passati, con estensione .der
	 *
	 * @param archivio String nome completo di percorso dell'archivio da creare
	 * @param hexDNs String [] array di stringhe che ha come elementi gli identificativi
	 * esadecimali dei certificati da estrarre
	 * @param tipo String tipo di certificato da cercare
	 * @return false in caso di errore di I/O, altrimenti true
	 */

	public static boolean CreaArchivio(String archivio, String[] hexDNs, String tipo) throws
			Exception {
		CertsStore[] certsstores=null;
		boolean trovato=false;
		// A null folder list returns false before the zip file is created.
		String[] dirs = CertStorePool.getCartelle(parameters.PAR_POLICY_FIRMA);
		int count=0;
		if (dirs==null)
			return false;
		int len = dirs.length;
		certsstores = new CertsStore[len];
		// Creating the stream overwrites any existing file at archivio; the finally block closes
		// it on every exit path.
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archivio));
		try {
		for (int i=0;i < len; i++){
			certsstores[i] = CertsStore.getInstance(dirs[i]);
			try {
				X509Certificate cert = null;

				// Each id is looked up in each folder in order, and every certificate found
				// becomes an entry <hex>.der holding its DER encoding. count adds up across
				// folders, and once it equals the number of ids the method returns true: with A in
				// the first folder and B in the second, the first pass leaves count at 1 and the
				// second brings it to 2. An id found again in a later folder makes putNextEntry
				// throw a duplicate-entry ZipException, which the inner catch prints without
				// counting. An empty hexDNs returns true after the first folder with an empty zip.
				for (int j=0; j < hexDNs.length ; j++){


					cert=certsstores[i].getCertificate(hexDNs[j], tipo);

					if (cert != null){
						try {

							writeLog3("esportata entry " + hexDNs[j] +
									  " presente in "  +
									  dirs[i]
									 );

							out.putNextEntry(new ZipEntry(hexDNs[j] + ".der"));

							out.write(cert.getEncoded());

							out.closeEntry();
							count++;
						}catch (IOException e) {
							e.printStackTrace();
						}
						trovato=true;
					}
				}
				// se mancano certificati si prosegue con la cartella successiva
				if (count==hexDNs.length) 
					return true;
			}catch(IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e){};
		}

		// Reached when the folders run out before every id was counted, or when the folder list is
		// empty; true is returned in both cases, so true alone does not mean every id was
		// exported.
		return true;
	}


	/**
	 * True when any segment of name, split on forward or back slashes, is exactly '..'; names such
	 * as a..b or ...x do not match.
	 */
	private static boolean hasParentReference(String name) {
		String[] parts = name.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <b>MEtodo deleteDirectory</b>
	 * @param path -cartella
	 * per cancellare la directory ed i suoi eventuali componenti
	 * @return boolean
	 */
	public static boolean deleteDirectory(File path) {
		// Deletes the tree depth first, because File.delete removes only empty folders, then
		// returns the result of deleting path itself; a missing path returns false. path is
		// expected to be a directory when it exists, and failures on inner entries are not
		// reported.
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				}
				else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}





}
