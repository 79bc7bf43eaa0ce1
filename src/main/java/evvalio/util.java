/*
 * Static entry points for PEM, Base64, file, directory, stream, digest, hex and unique-id helpers,
 * nearly all forwarded unchanged to utilInner, so their real behaviour lives there. The one method
 * with its own body, streamHTTPdownload, opens an HTTP connection, lets GestoreCRL apply its
 * timeout settings and hands back the response stream, logging through utils. Callers own any
 * stream returned and must close it.
 */
package evvalio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

/**
 * Holds no state: every member is static, so an instance carries nothing.
 */
public class util {

    public util() {
    }



    public static ByteArrayOutputStream pemToB64(InputStream is)
            throws Exception {
        return utilInner.pemToB64(is);
    }

    public static final boolean isBase64Encoded(byte[] data) {
        return utilInner.isBase64Encoded(data);
    }

    public static void fileCopy(String file_source, String file_dest,
                                String dir_dest) throws Exception {
        utilInner.fileCopy(file_source, file_dest, dir_dest);
    }

    public static boolean deleteDirectory(File path) {
        return utilInner.deleteDirectory(path);
    }

    public static void writeToFile(byte[] aInput, String aOutputFileName) {
        utilInner.writeToFile(aInput, aOutputFileName);
    }


    /**
     * Returns the open response body of uri, or null when the URL cannot be parsed, the connection
     * cannot be opened or reading the response fails; callers must test for null before reading.
     */
    public static InputStream streamHTTPdownload(String uri) {
        InputStream stream = null;

        try {
            utils.writeLog3("Downloading ==========> " + uri);
            URL tslurl = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) tslurl.openConnection();
            // Timeouts must be applied before getInputStream, because that call is what actually
            // connects and sends the request.
            GestoreCRL.setTimeOutConnection(connection);
            try {
                // Only a failure here is printed and logged at level 2; failures earlier, such as
                // a malformed URL, fall to the outer catch and return null without any log line.
                stream = connection.getInputStream();
            } catch (Exception e) {
                e.printStackTrace();
                utils.writeLog2("Il documento  " + uri +
                                " non e' stato scaricato correttamente");
            }

        } catch (Exception E) {

        }

        // On success the stream is still open and tied to the connection, so the caller must close
        // it when done.
        return stream;
    }

    public static void deletefilesInDir(String path) {
        utilInner.deletefilesInDir(path);
    }

    public static void scriviSuStream(InputStream is, OutputStream os, int len1) throws
            Exception {
        utilInner.scriviSuStream(is, os, len1);
    }

    public static void fileCopy(X509Certificate cert, String file_dest,
                                String dir_dest) throws Exception {
        utilInner.fileCopy(cert, file_dest, dir_dest);
    }

    public static void CopyDirectory(String srcFolderPath,
                                     String destFolderPath) {
        utilInner.CopyDirectory(srcFolderPath, destFolderPath);
    }

    public static void deleteFolder(File folder) {
        utilInner.deleteFolder(folder);
    }

    public static byte[] digest(byte[] message, String algoDI) throws Exception {
        return utilInner.digest(message, algoDI);
    }
    /**
     * Unlike the byte[] overload, this String overload declares no checked exception, so callers
     * need no try block.
     */
    public static byte[] digest(String message,String algoDI) {
        return utilInner.digest(message,algoDI);
    }
    
    public static String newUniqueId(byte[] buff, String algo) throws Exception {
        return utilInner.newUniqueId(buff, algo);
    }

    /**
     * Both newUniqueId overloads only forward their input and algorithm name to utilInner, which
     * builds the id.
     */
    public static String newUniqueId(String issuer, String algorithm) throws
            Exception {
        return utilInner.newUniqueId(issuer, algorithm);
    }

    public static byte[] getBytesFromFile(String filename) throws IOException {

        return utilInner.getBytesFromFile(filename);
    }

    public static byte[] getBytesFromFile(File fd) throws IOException {

        return utilInner.getBytesFromFile(fd);
    }

    /**
     * dim is passed through unchanged to utilInner, which decides how it bounds or sizes the read.
     */
    public static byte[] getBytesFromIs(InputStream is, int dim) throws
            IOException {
        return utilInner.getBytesFromIs(is, dim);
    }

    public static String bytes2Hex(byte[] bh) {
        return utilInner.bytes2Hex(bh);
    }


    public static String getMessage(int errorCode) {
        return utilInner.getMessage(errorCode);
    }


    /**
     * Confronta array di bytes
     * return true/false se e' uguale
     */
    public static boolean confronta(byte[] b1, byte[] b2) {
        return utilInner.confronta(b1, b2);
    }



    public static MessageDigest getDigestInstance(String algo,
            String providerCode) throws Exception {
        return utilInner.getDigestInstance(algo, providerCode);
    }

    /**
     * buflen is forwarded unchanged; any IOException from the copy reaches the caller.
     */
    public static void fromInToOut(InputStream is, OutputStream os, int buflen)
            throws IOException {
        utilInner.fromInToOut(is, os, buflen);
    }

    public static byte[] streamDigest(String filename, String algo) {
        return utilInner.streamDigest(filename, algo);
    }

    public static String getHexString(byte[] b) {
        return utilInner.getHexString(b);
    }

}
