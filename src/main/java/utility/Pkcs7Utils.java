/*
 * Converts a detached CMS/PKCS#7 signature into an encapsulated one that carries the signed data
 * inside it. The stream overload reads the detached signature and passes its signer infos,
 * certificates and CRLs to a Bouncy Castle streaming generator while copying the original data
 * into it. The two path-based overloads open files, delegate to it, and close what they opened.
 * main signs a file through the signer class and then converts the result, while the deprecated
 * variant builds the same structure by hand at the ASN.1 level.
 */
package utility;

import evvalio.initEnv;
import evvalio.parameters;
import evvalio.signer;
import evvalio.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.util.Store;

public class Pkcs7Utils {

	public static void main(final String[] args) throws Exception {

		final signer pkcs7sign = new signer();
		
		// args[0] names the environment to load, args[2] the file to sign and args[3] the password
		// for the signing environment, so fewer than four arguments fails with an index error.
		final String inputFile = args[2];
		final String password_rep_firma = args[3];
		
		final String outputFile = "test_detached.txt.p7m";
		final String outputFile2 = "test_encapsulated.txt.p7m";
		final boolean encapsulated = false;
		
		FileInputStream is = null;
		FileOutputStream os2 = null;
		FileInputStream is2 = null;
		
		initEnv env = new initEnv();
		
		env.loadEnv(args[0]);

		try {
			
			System.out.println("Inizializzazione dell'ambiente di firma");
			env.loadSignEnv(password_rep_firma);
			utils.writeLog2("ambiente di firma inizializzato");
			signer.streamSign(inputFile, outputFile, encapsulated);
			utils.writeLog2("Firma eseguita");

			is = new FileInputStream(inputFile);
			os2 = new FileOutputStream(outputFile2);
			
			is2 = new FileInputStream(outputFile);
			
			utility.Pkcs7Utils.DetachedToEncapsulated(is, is2, os2);
			
		} catch (Exception e) {
			
			e.printStackTrace();
			// Any failure is only printed, and the finally block still closes os2 before
			// returning.
			return;
			
		} finally {
			if (os2 != null) os2.close();
		}

	}
	
	/**
	 * The caller keeps ownership of firmadetached, so only the two files opened here are closed.
	 */
	public static void DetachedToEncapsulated(String Data, InputStream firmadetached, String encapsulated) throws CMSException, IOException {

		FileInputStream is = new FileInputStream(Data);
		FileOutputStream os_encapsulated = new FileOutputStream(encapsulated);
		try
		{
			DetachedToEncapsulated(is,firmadetached,os_encapsulated);
		}
		finally
		{
			// Close errors are swallowed so they cannot replace an exception thrown by the
			// conversion.
			if (is!=null) { try { is.close(); } catch (Exception e) {} }
			if (os_encapsulated!=null) { try { os_encapsulated.close(); } catch (Exception e) {} }
		}
		
	}//DetachedToEncapsulated
	
	
	public static void DetachedToEncapsulated(String Data, String firmadetached, String encapsulated) throws CMSException, IOException {

		FileInputStream is = new FileInputStream(Data);
		FileInputStream is_detached = new FileInputStream(firmadetached);
		FileOutputStream os_encapsulated = new FileOutputStream(encapsulated);
		try
		{
			DetachedToEncapsulated(is,is_detached,os_encapsulated);
		}
		finally
		{
			if (is!=null) { try { is.close(); } catch (Exception e) {} }
			if (is_detached!=null) { try { is_detached.close(); } catch (Exception e) {} }
			if (os_encapsulated!=null) { try { os_encapsulated.close(); } catch (Exception e) {} }
		}
		
	}//DetachedToEncapsulated
	
	public static void DetachedToEncapsulated(InputStream originalData, InputStream detached, OutputStream encapsulated) throws CMSException, IOException {

		// The signer infos are reused as they are, so the result only verifies if originalData
		// holds exactly the bytes that were originally signed.
		CMSSignedData sd = new CMSSignedData(detached);
		CMSSignedDataStreamGenerator genstream = new CMSSignedDataStreamGenerator();
		
	    genstream.addSigners(sd.getSignerInfos());
	    genstream.addCertificates(sd.getCertificates());
	    
	    Store crlStore = sd.getCRLs();
	    // CRLs are added only when the parsed signature returns a store.
	    if (crlStore!=null) genstream.addCRLs(sd.getCRLs());
	    
	    OutputStream sigOut = null;
	    boolean bEncapsulate = true;
	    
		try {
			
			// Passing true makes the generator embed whatever is written to sigOut as the
			// encapsulated content.
			sigOut = genstream.open(encapsulated,bEncapsulate);
			byte[] data = new byte[parameters.PAR_STREAMBUFFERSIZE];
			int read = 0, totread = 0;
			// Data is copied in chunks of PAR_STREAMBUFFERSIZE bytes, and the loop ends when read
			// returns 0 or -1.
			while ((read=originalData.read(data))>0) {
				totread += read;
				sigOut.write(data,0,read);
			}
			// Empty input is rejected only after the generator has already been opened on the
			// output stream.
			if (totread==0) throw new IOException("InputStream dati e' vuoto");		
			
		} finally {
			// Closing sigOut completes the signed structure; the output is not finished until this
			// runs.
			if (sigOut!=null) sigOut.close();
		}
		
	}//DetachedToEncapsulated
	
	
	
	@SuppressWarnings("unchecked")
	@Deprecated
	public static void DetachedToEncapsulatedOld(InputStream dati, InputStream firmadetached, OutputStream encapsulated) throws Exception {

		ASN1InputStream asn1sdDetached = new ASN1InputStream(firmadetached);
		// The outer ContentInfo sequence is read from the detached signature, and the SignedData
		// inside it is extracted next.
		ASN1Sequence seq = (ASN1Sequence)new ASN1InputStream(firmadetached).readObject();
		ContentInfo contentInfo = ContentInfo.getInstance(seq);
		SignedData sdDetached = SignedData.getInstance((ASN1Sequence)contentInfo.getContent());
		
		//carico in una ByteArrayOutputStream i dati
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// All of the data is buffered in memory before it is wrapped as id-data content.
		byte[] data = new byte[1024];
		int read = 0;
		while((read=dati.read(data))>0) baos.write(data,0,read);
			
		//preparo il file firmato encapsulated
	    ContentInfo encapContentInfo = 
	        new ContentInfo(CMSObjectIdentifiers.data,  //id-data
	                        new BEROctetString(baos.toByteArray()));
		
	    //preparo il contentinfo firmato encapsulated
	    SignedData sdAttached = new SignedData(sdDetached.getDigestAlgorithms(), encapContentInfo, sdDetached.getCertificates(), sdDetached.getCRLs(), sdDetached.getSignerInfos());
	    ContentInfo contentInfoAttached = new ContentInfo(PKCSObjectIdentifiers.signedData, sdAttached);
	    // The result is DER-encoded, and the caller's output stream is then flushed and closed
	    // here.
	    encapsulated.write(contentInfoAttached.getEncoded("DER"));
	    
	    encapsulated.flush();
	    encapsulated.close();
	    

	}//DetachedToEncapsulatedOld
	
}
