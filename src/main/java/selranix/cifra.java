/*
 * Encrypts data for one or more X.509 recipients as CMS EnvelopedData through the BouncyCastle
 * "BC" provider, using triple-DES in CBC mode for the content. The file, stream, String and
 * byte-array overloads all read their input fully into memory, build a generator with
 * getCMSEnvelopedDataGenerator and end in encrypt(byte[], generator), which returns the encoded
 * envelope. Certificates can be given as objects or as file paths, which mkCertificates loads from
 * binary or Base64 encodings.
 */
package selranix;

import evvalio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.util.encoders.Base64;

public class cifra 
{
	public static void encrypt(String inputFile,String encryptedfile, X509Certificate[] certificates) throws Exception	
	{
		FileInputStream in 	= 	new FileInputStream(inputFile);
		// The output file is created or emptied before the input is read, and the stream overload
		// writes only after encrypting, so a failed encryption leaves it empty.
		FileOutputStream out = 	new FileOutputStream(encryptedfile);
		encrypt(in, out, certificates);
		in.close();
		out.close();
	}	

	public static void encrypt(String data, OutputStream out, X509Certificate[] certificates ) throws Exception
	{
	
		byte[] buffer 			= null;
		CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);

		// getBytes uses the platform default charset, so the decrypted bytes match the text only
		// when decoded with that same charset.
		buffer = encrypt(data.getBytes(), envGen);
		out.write(buffer);
	}

	public static byte[] encrypt(byte[] data, X509Certificate[] certificates) throws Exception
	{
		byte[] buffer 			= null;
		CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);

		buffer = encrypt(data,envGen);
		return buffer;
	}
		
	public static byte[] encrypt(byte[] data, String[] pathcerts) throws Exception
	{
		byte[] buffer 			= null;
		X509Certificate[] certificates = mkCertificates(pathcerts);
		CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);

		buffer = encrypt(data,envGen);
		return buffer;

	}
	
	public static void encrypt(InputStream in, OutputStream out, X509Certificate[] certificates) throws Exception
	{
		byte[] buffer 			= null;

		// The generator is built before the stream is read, so a certificate list unfit for
		// encryption fails without consuming any input.
		CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
		buffer = null;
		try
		{
			// Read and write failures are replaced by exceptions with fixed messages.
			buffer			 = getBytesFromIs(in,0);
       	 }catch( Exception e){ throw new Exception("ERRORE lettura byte da cifrare");}

		buffer = encrypt(buffer,envGen);
		try
		{	
	    		out.write(buffer);
		}catch(Exception e) { throw new Exception("ERRORE scrittura dati cifrati");}
	}

	/**
	 * Aggiunge come destinatari i soli certificati abilitati al keyEncipherment
	 */
	public static CMSEnvelopedDataGenerator getCMSEnvelopedDataGenerator(X509Certificate[] certificates) throws Exception
	{
		CMSEnvelopedDataGenerator envGen 	= new CMSEnvelopedDataGenerator();
	        String dn = "";
		boolean[] ku;
		boolean trovato=false;
		int i=0;
		for (i=0;i<certificates.length;i++)
		{
		     // Null slots, such as those mkCertificates leaves for missing files, are skipped.
		     if(certificates[i] != null)
		     {	
			     ku = certificates[i].getKeyUsage();
			     dn = certificates[i].getSubjectDN().getName();
		     	     // Element 2 of the KeyUsage array is keyEncipherment in X.509 bit order, and
		     	     // a certificate without a KeyUsage extension returns null and is also
		     	     // rejected. Example: {encipherment cert, null, signing-only cert} adds one
		     	     // recipient and succeeds.
		     	     if(ku != null && ku[2])	
		     	     {
				 utils.writeLog4("cifra in corso per il certificato: "+dn);
			       	envGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificates[i]).setProvider("BC"));
				dn = certificates[i].getSubjectDN().toString();
				trovato=true;
   		     	}
		     	else 
		     	{
			   	utils.writeLog3("Certificato non adeguato per la cifra");						
		    	}
		     }
	         }
		if(!trovato)
		throw new Exception("I certificati specificati non sono adeguati per la cifra");

		return envGen;		
	}

	public static byte[] encrypt(byte[] data, CMSEnvelopedDataGenerator envGen) throws Exception
	{
		CMSTypedData envContent = null;
		CMSEnvelopedData 		envData		= 	null;
	    byte[] buffer = null;
		envContent = new CMSProcessableByteArray(data);
		// Each call generates a fresh content key, which is wrapped for every recipient added to
		// the generator.
		envData = envGen.generate(envContent,new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build());			
		buffer = envData.getEncoded();
		return buffer;
	}	

	public static void encrypt(String inputFile,String encryptedfile, String[] pathcerts) throws Exception	
	{
		X509Certificate[] certificates 	= mkCertificates(pathcerts);
		encrypt(inputFile, encryptedfile, certificates);
	}	

	public static X509Certificate makeX509Cert(String certpath) throws Exception
	{
		// Returns null only when the file does not exist; parse errors propagate from the
		// byte-array overload.
		byte[] cert = getBytesFromFile(certpath);
		if(cert	==	null)
		{
			utils.writeLog3("Lettura del certificato "+certpath+" FALLITA");
			return null;
		}
		return makeX509Cert(cert);
	}

	/**
	 * Prova prima il certificato in binario, poi la sua decodifica Base64
	 */
	public static X509Certificate makeX509Cert(byte[] cert) throws Exception
	{
        CertificateFactory cf 	= 	CertificateFactory.getInstance("X.509","BC");
        X509Certificate certificate		=	null;
		try
		{
			// First parses the bytes as a binary certificate. On an exception or a null result it
			// decodes them as Base64 and parses again, and a second failure propagates.
			certificate	=	(X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert));
			if(certificate==null)
			{
				byte[] buffer = new Base64().decode(cert);
				certificate	= (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(buffer));
			}
		}catch(Exception e){
			byte[] data = new Base64().decode(cert);
			certificate	=	(X509Certificate)cf.generateCertificate(new ByteArrayInputStream(data));
		}
		return certificate;
	}

	/**
	 * Returns an array parallel to pathcerts in which a slot stays null when its file is missing
	 * or yields no certificate; it throws only when every slot is null. Example: {"a.cer",
	 * "missing.cer"} gives {certificate, null}.
	 */
	public static X509Certificate[] mkCertificates(String[] pathcerts) throws Exception
	{
		int len					= 	pathcerts.length;
		X509Certificate[] certificates 			=	new X509Certificate[len];
		File file ;
		boolean trovato=false;
		for(int i=0; i<len ; i++)
		{
    			file= new File(pathcerts[i]);
    			if(file.exists())
    			{
		            	certificates[i] 	= 	makeX509Cert(pathcerts[i]);	
			    	if(certificates[i]==null)
		    	 	{
					utils.writeLog3("ERRORE: il file "+pathcerts[i]+" non e' un certificato");
				}
				else
					trovato=true;						
			}
		}
		if(!trovato)
			 throw new Exception("Impossibile trovare i certificati specificati");

		return certificates;
	}

	/**
	 * Legge tutto lo stream; len e' la dimensione del buffer (0 = 2048)
	 */
	public static byte[] getBytesFromIs(InputStream is, int len) throws Exception
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = null;
		if(len==0)
			buffer = new byte[2048];
		else
			buffer = new byte[len];
		int read=0;
		// Copies until read returns -1. The stream is not closed here, so the caller still owns
		// it.
		while ((read=is.read(buffer)) >=0 )
		baos.write(buffer, 0, read);
		baos.close();
		return baos.toByteArray();
	}
		
	public static byte[] getBytesFromFile(String filename) throws Exception
	{
		File f = new File(filename); 
		byte[] buffer = null;
		if( f.exists() )
		{
		 	// The length is cast to int, so the file must fit in one array (under 2 GiB);
		 	// readFully throws if the file ends sooner than that length.
		 	buffer = new byte[(int)f.length()];
		   DataInputStream in = new DataInputStream(new FileInputStream(f)); 
		   in.readFully(buffer);
			in.close();
			return buffer;
		 }
		// Null signals a missing file, which makeX509Cert turns into a logged null result.
		return null;
	}

}
