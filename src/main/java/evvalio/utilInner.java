package evvalio;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;

/**
 * Implementazione delle funzioni di utilita' (file, stream, digest, esadecimale,
 * messaggi di errore) esposte da evvalio.util, che delega a questa classe.
 * Gli algoritmi di digest sono indicati per nome ("SHA1", "SHA256", ...).
 */
public class utilInner {

	/**
	 * Estrae il corpo base64 da un PEM: scarta le righe -----BEGIN/END----- e le
	 * righe di intestazione (Proc-Type:, DEK-Info:, ...). Senza -----BEGIN
	 * l'intero input e' considerato corpo. Non controlla che il risultato sia
	 * base64 valido: lo segnala chi lo decodifica.
	 */
	public static ByteArrayOutputStream pemToB64(InputStream is) throws Exception {
		byte[] b = getBytesFromIs(is, 0);
		String testo = new String(b, "ISO-8859-1");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		boolean dentro = testo.indexOf("-----BEGIN") < 0;
		BufferedReader br = new BufferedReader(new StringReader(testo));
		String riga;
		while ((riga = br.readLine()) != null) {
			riga = riga.trim();
			if (riga.startsWith("-----BEGIN")) {
				dentro = true;
				continue;
			}
			if (riga.startsWith("-----END")) {
				break;
			}
			if (dentro && riga.indexOf(':') < 0) {
				bos.write(riga.getBytes("ISO-8859-1"));
			}
		}
		return bos;
	}

	/**
	 * true se i dati contengono solo caratteri base64 (spazi e a capo ammessi),
	 * con il padding '=' solo in fondo e una lunghezza multipla di 4
	 */
	public static final boolean isBase64Encoded(byte[] data) {
		if (data == null)
			return false;
		int count = 0;
		int pad = 0;
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xff;
			if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
				continue;
			if (c == '=') {
				pad++;
				count++;
				continue;
			}
			if (pad > 0)
				return false;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/')
				count++;
			else
				return false;
		}
		return count > 0 && pad <= 2 && count % 4 == 0;
	}

	/**
	 * Copia il file file_source in dir_dest/file_dest
	 */
	public static void fileCopy(String file_source, String file_dest, String dir_dest) throws Exception {
		FileInputStream in = new FileInputStream(file_source);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir_dest, file_dest));
			fromInToOut(in, out, 0);
		} finally {
			in.close();
			if (out != null)
				out.close();
		}
	}

	/**
	 * Scrive il certificato (DER) in dir_dest/file_dest
	 */
	public static void fileCopy(X509Certificate cert, String file_dest, String dir_dest) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir_dest, file_dest));
		try {
			out.write(cert.getEncoded());
		} finally {
			out.close();
		}
	}

	/**
	 * Cancella la cartella ed il suo contenuto (come utils.deleteDirectory)
	 */
	public static boolean deleteDirectory(File path) {
		return utils.deleteDirectory(path);
	}

	/**
	 * Cancella la cartella ed il suo contenuto
	 */
	public static void deleteFolder(File folder) {
		utils.deleteDirectory(folder);
	}

	/**
	 * Cancella il contenuto della cartella, lasciando la cartella
	 */
	public static void deletefilesInDir(String path) {
		File[] files = new File(path).listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				utils.deleteDirectory(files[i]);
			} else {
				files[i].delete();
			}
		}
	}

	public static void writeToFile(byte[] aInput, String aOutputFileName) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(aOutputFileName);
			out.write(aInput);
		} catch (IOException e) {
			utils.writeLog2("Errore nella scrittura del file " + aOutputFileName + ": " + e.getMessage());
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Copia ricorsivamente la cartella srcFolderPath in destFolderPath
	 */
	public static void CopyDirectory(String srcFolderPath, String destFolderPath) {
		File src = new File(srcFolderPath);
		File dest = new File(destFolderPath);
		try {
			if (src.isDirectory()) {
				if (!dest.exists())
					dest.mkdirs();
				String[] nomi = src.list();
				for (int i = 0; i < nomi.length; i++) {
					CopyDirectory(new File(src, nomi[i]).getPath(), new File(dest, nomi[i]).getPath());
				}
			} else {
				fileCopy(srcFolderPath, dest.getName(), dest.getParent());
			}
		} catch (Exception e) {
			utils.writeLog2("Errore nella copia di " + srcFolderPath + " in " + destFolderPath + ": " + e.getMessage());
		}
	}

	public static void scriviSuStream(InputStream is, OutputStream os, int len1) throws Exception {
		fromInToOut(is, os, len1);
	}

	/**
	 * Copia is su os fino alla fine dello stream; buflen e' la dimensione del buffer (0 = 2048)
	 */
	public static void fromInToOut(InputStream is, OutputStream os, int buflen) throws IOException {
		byte[] buffer = new byte[buflen > 0 ? buflen : 2048];
		int read;
		while ((read = is.read(buffer)) >= 0) {
			os.write(buffer, 0, read);
		}
		os.flush();
	}

	public static byte[] digest(byte[] message, String algoDI) throws Exception {
		MessageDigest md = MessageDigest.getInstance(algoDI);
		return md.digest(message);
	}

	public static byte[] digest(String message, String algoDI) {
		try {
			return digest(message.getBytes(), algoDI);
		} catch (Exception e) {
			utils.writeLog2("Errore nel calcolo del digest " + algoDI + ": " + e.getMessage());
			return null;
		}
	}

	/**
	 * Digest del contenuto del file; null in caso di errore
	 */
	public static byte[] streamDigest(String filename, String algo) {
		FileInputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algo);
			in = new FileInputStream(filename);
			byte[] buffer = new byte[2048];
			int read;
			while ((read = in.read(buffer)) >= 0) {
				md.update(buffer, 0, read);
			}
			return md.digest();
		} catch (Exception e) {
			utils.writeLog2("Errore nel calcolo del digest " + algo + " di " + filename + ": " + e.getMessage());
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	public static MessageDigest getDigestInstance(String algo, String providerCode) throws Exception {
		return MessageDigest.getInstance(algo, providerCode);
	}

	/**
	 * SHA-256 dello stream (come Verifyutil.calcola_hash)
	 */
	public static byte[] calcola_hash(InputStream is) throws NoSuchAlgorithmException, IOException {
		return Verifyutil.calcola_hash(is);
	}

	/**
	 * Identificativo univoco: esadecimale del digest della stringa
	 */
	public static String newUniqueId(String issuer, String algorithm) throws Exception {
		return newUniqueId(issuer.getBytes(), algorithm);
	}

	/**
	 * Identificativo univoco: esadecimale del digest dei dati
	 */
	public static String newUniqueId(byte[] buff, String algo) throws Exception {
		return getHexString(digest(buff, algo));
	}

	/**
	 * Identificativo univoco: esadecimale dello SHA1 dei dati
	 */
	public static String newUniqueId(byte[] buff) throws Exception {
		return newUniqueId(buff, "SHA1");
	}

	/**
	 * Contenuto del file; null se il file non esiste
	 */
	public static byte[] getBytesFromFile(String filename) throws IOException {
		return getBytesFromFile(new File(filename));
	}

	/**
	 * Contenuto del file; null se il file non esiste
	 */
	public static byte[] getBytesFromFile(File fd) throws IOException {
		if (!fd.exists())
			return null;
		byte[] buffer = new byte[(int) fd.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(fd));
		try {
			in.readFully(buffer);
		} finally {
			in.close();
		}
		return buffer;
	}

	/**
	 * Legge tutto lo stream; dim e' la dimensione del buffer (0 = 2048)
	 */
	public static byte[] getBytesFromIs(InputStream is, int dim) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		fromInToOut(is, baos, dim);
		return baos.toByteArray();
	}

	public static String bytes2Hex(byte[] bh) {
		return getHexString(bh);
	}

	public static String getHexString(byte[] b) {
		return Hex.toHexString(b);
	}

	/**
	 * Confronta array di bytes
	 * return true/false se e' uguale
	 */
	public static boolean confronta(byte[] b1, byte[] b2) {
		return Arrays.equals(b1, b2);
	}

	public static String getMessage(int errorCode) {
		return ReadErrors.getMessage(errorCode, false);
	}

	/**
	 * Scrive nel log tutti i codici di errore con la loro descrizione
	 */
	public static void printCodiciErroriEDescrizione() {
		ReadErrors.getMessage(0, true);
	}

}
