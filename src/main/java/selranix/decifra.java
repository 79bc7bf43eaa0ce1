/*
 * Reverses cifra's CMS enveloping: it parses EnvelopedData, tries each key-transport recipient
 * with the given private key and returns the first content it can unwrap. The file and stream
 * overloads read the whole input into memory through cifra.getBytesFromIs and write the decrypted
 * bytes out in one piece.
 */
package selranix;

import evvalio.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;

public class decifra
{
	/**
	 * Decrypts secureFile into originalFile
	 */
	public static void desecure(String secureFile, String originalFile, PrivateKey privatekey) throws Exception
	{
			FileInputStream in = new FileInputStream(secureFile); 
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				desecure(in, bos, privatekey);
			} finally {
				in.close();
			}
	 		// Decryption finishes in memory before the output file is opened, so a wrong key or
	 		// corrupt input leaves originalFile untouched.
	 		FileOutputStream out = new FileOutputStream(originalFile);			
			out.write(bos.toByteArray());
			out.close();
	}
	
	public static byte[] desecure(byte[] pkcs7envelopedData, PrivateKey	prik) throws Exception
	{
		// A null key is rejected before the envelope is parsed.
		if(prik==null)
			throw new Exception("Chiave di cifra non impostata");
		CMSEnvelopedData 		ced		= 	new CMSEnvelopedData(pkcs7envelopedData);
	   	Collection 				recip 	= 	(ced.getRecipientInfos()).getRecipients();
        	Iterator 				it 		= 	recip.iterator();
        	KeyTransRecipientInformation   	rinfo 	=	null;
        	byte[] 					contents= 	null;
        	boolean trovato=false;
        	// prova i destinatari finche' la chiave non ne decifra uno
        	while (it.hasNext())
	       	{
			rinfo=(KeyTransRecipientInformation)it.next();
			try{
                		contents=rinfo.getContent(new JceKeyTransEnvelopedRecipient(prik));
				utils.writeLog4("Decifratura riuscita per "+rinfo.getRID());
				trovato=true;
				break;
			}catch(Exception e){}
	         }
        	if(!trovato)
            		throw new Exception("Chiave di decifratura errata");
		return contents;
	}	
	/**
	 * Decrypting InputStream to OutputStream
	 */
	public static void desecure(InputStream infile,OutputStream outfile, PrivateKey	prik) throws Exception
	{
		   	byte[] pkcs7envelopedData 		= null;
			byte[] decryptedData	 		= null;
			// The input stream is read to its end but is not closed here.
			pkcs7envelopedData				= cifra.getBytesFromIs(infile,0);
			decryptedData 					= desecure(pkcs7envelopedData,prik);
			outfile.write(decryptedData);	
	}
}
