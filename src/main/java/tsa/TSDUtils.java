package tsa;

import evvalio.utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedData;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataGenerator;

/**
 * Utility class for operations on a Time Stamped Data file/object
 *
 *
 *
 */
public class TSDUtils {
	
	/**
	 * Both constants must name the same algorithm: the text name is sent to the TSA and the OID
	 * drives the local digest, so the token's imprint and the recorded imprint only match when
	 * they agree.
	 */
	private static final String digestAlgoID="SHA256";
	private static final String algOID="2.16.840.1.101.3.4.2.1";// sha256 algorithm OID

	/**
	 *
	 * @param infile the input file to be enveloped in a Time Stamped Data
	 * @param TSSurl the remote Timestamping service url to be used in order to get the timetoken
	 * @param outfile the TSD (p7m) outputfile
	 * @throws Exception
	 */
	public static void generate(String infile, String TSSurl, String outfile) throws Exception{
		// The input is closed even when stamping fails; the output file is only opened once the
		// TSD bytes exist.
		FileInputStream fis=new FileInputStream(infile);
		byte[] tsd=null;
		try {
			tsd=generate(fis,TSSurl);
		} finally {
			fis.close();
		}
		FileOutputStream fos=new FileOutputStream(outfile);
		fos.write(tsd);
		fos.flush();
		fos.close();
		return;
	}


	/**
	 *
	 * @param indata the input stream to be enveloped in a Time Stamped Data
	 * @param TSSurl the remote Timestamping service url to be used in order to get the timetoken
	 * @return the byte[] containing the TSD
	 * @throws Exception any exception occurred during the creation
	 */
	public static byte[] generate(InputStream indata, String TSSurl) throws Exception{

		CMSTimeStampedDataGenerator cmsTimeStampedDataGenerator = new CMSTimeStampedDataGenerator();

		ByteArrayOutputStream origStream = new ByteArrayOutputStream();

		// The whole input is buffered in memory, because it is both hashed and embedded as
		// content; empty input still yields a stamped TSD with empty content.
		byte[] inb = new byte[1024];
		int iread = 0;
		// read all
		while((iread = indata.read(inb)) >= 0){
			origStream.write(inb, 0, iread);
		}
		origStream.close();		

		BcDigestCalculatorProvider calculatorProvider = new BcDigestCalculatorProvider();
	    DigestCalculator hashCalculator = calculatorProvider.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(algOID)));

	    // Runs before any content is written, so anything it feeds into the calculator comes
	    // before the content, in the same order a verifier recomputes it.
	    cmsTimeStampedDataGenerator.initialiseMessageImprintDigestCalculator(hashCalculator);

	    //INPUT of the TSA service: the digest
	    byte[] baseData = origStream.toByteArray();
	    hashCalculator.getOutputStream().write(baseData);

	    // The stream is closed before getDigest so the digest covers every byte written.
	    hashCalculator.getOutputStream().close();

		// No credentials, no Base64 transfer encoding and no CA keystore: the TSA is reached with
		// the default connection settings.
		String username=null;
		String password=null;
		boolean useBase64TransferEncoding=false;
		TSASendReceive ts=new TSASendReceive(TSSurl,useBase64TransferEncoding,username,password);
	    // The TSA only receives the digest of baseData, never the data itself.
	    TimeStampToken tst=ts.getTimeStampToken(digestAlgoID, hashCalculator.getDigest());

		CMSTimeStampedData cmsTimeStampedData=cmsTimeStampedDataGenerator.generate(tst, baseData);
		return cmsTimeStampedData.getEncoded();

	}

	/**
	 * Add a new Time Stamp to an existing Time Stamped Data structure
	 * @param infile the container of the current Time Stamped Data structure on wich adding a new Timestamp
	 * @param TSSurl the remote Timestamping service url to be used to get the new Timestamp
	 * @param outfile the outputfile
	 * @param username the username credential for accessing the TSA service (if no credentials needed, put null)
	 * @param password the password credential for accessing the TSA service (if no credentials needed, put null)
	 * @throws Exception any exception occurred during the TS addition
	 */
	public static void addTimeStamp(String infile, String TSSurl, String outfile, String username, String password) throws Exception{
		FileInputStream fis=new FileInputStream(infile);
		byte[] tsd=null;
		try {
			// A null keystore selects the TSASendReceive constructor without a custom CA.
			tsd=addTimeStamp(fis,TSSurl, username, password,null);
		} finally {
			fis.close();
		}
		FileOutputStream fos=new FileOutputStream(outfile);
		fos.write(tsd);
		fos.flush();
		fos.close();
	}

	/**
	 * Add a new Time Stamp to an existing Time Stamped Data structure
	 * @param indata the InputStream of the current Time Stamped Data structure on wich adding a new Timestamp
	 * @param TSSurl the remote Timestamping service url to be used to get the new Timestamp
	 * @param username the username credential for accessing the TSA service (if no credentials needed, put null)
	 * @param password the password credential for accessing the TSA service (if no credentials needed, put null)
	 * @param caks The keystore containing the CA certificate to be used for the TLS (https) connection
	 * @return the new Time Stamped Data with the new timestamp
	 * @throws Exception any exception occurred during the TS addition
	 */
	public static byte[] addTimeStamp(InputStream indata, String TSSurl,String username, String password, KeyStore caks) throws Exception{
		CMSTimeStampedData cmstsd=null;
		cmstsd=new CMSTimeStampedData(indata);
		return addTimeStamp(cmstsd, TSSurl, username, password, caks);
	}

	/**
	 * Add a new Time Stamp to an existing Time Stamped Data structure
	 * @param cmstsd the already loaded Time Stamped Data structure on wich adding a new Timestamp
	 * @param TSSurl the remote Timestamping service url to be used to get the new Timestamp
	 * @param username the username credential for accessing the TSA service (if no credentials needed, put null)
	 * @param password the password credential for accessing the TSA service (if no credentials needed, put null)
	 * @param caks The keystore containing the CA certificate to be used for the TLS (https) connection
	 * @return the new Time Stamped Data with the new timestamp
	 * @throws Exception any exception occurred during the TS addition
	 */
	public static byte[] addTimeStamp(CMSTimeStampedData cmstsd, String TSSurl,String username, String password, KeyStore caks) throws Exception{

		BcDigestCalculatorProvider calculatorProvider = new BcDigestCalculatorProvider();
		DigestCalculator calculator=null;

		calculator= calculatorProvider.get(new AlgorithmIdentifier(new ASN1ObjectIdentifier(algOID)));

		// The calculator is initialised from the existing structure, then used for the next hash,
		// so the new token covers the existing time-stamp evidence and extends the chain rather
		// than re-stamping the content alone.
		cmstsd.initialiseMessageImprintDigestCalculator(calculator);

		byte[] nexthash=cmstsd.calculateNextHash(calculator);

		// With SHA-256 this length is 32.
		utils.writeLog4("HASH len: "+nexthash.length);

		boolean useBase64TransferEncoding=false;

		TSASendReceive ts=null;
		if(caks==null)
			ts=new TSASendReceive(TSSurl,useBase64TransferEncoding,username,password);
		else
			ts=new TSASendReceive(TSSurl,useBase64TransferEncoding,username,password,caks);

		TimeStampToken tst=ts.getTimeStampToken(digestAlgoID, nexthash);
		// The encoded result comes from the returned structure, which carries the added token.
		CMSTimeStampedData newcmstsd=cmstsd.addTimeStamp(tst);

		return newcmstsd.getEncoded();
	}

	/**
	 * Validate the Time Stamped Data.
	 * @param tsdfile, i.e., the name of the container file of the Time Stamped Data
	 * @param contentfile the outputfile where to write the raw content (without time stamps) of the TSD
	 * @throws Exception any exception occurred during the Time Stamped Data validation
	 */
	public static void validateAll(String tsdfile, String contentfile) throws Exception{
		FileInputStream tsddata=new FileInputStream(tsdfile);
		CMSTimeStampedData cmstsd=null;
		try {
			cmstsd=new CMSTimeStampedData(tsddata);
		} finally {
			tsddata.close();
		}
		byte[] con=validateAll(cmstsd);

		FileOutputStream content=new FileOutputStream(contentfile);
		content.write(con);
		content.flush();
		content.close();

		return;
	}

	/**
	 * Validate the Time Stamped Data.
	 * @param tsddata, i.e., the InputStream of the Time Stamped Data
	 * @return the raw content of the Time Stamped Data
	 * @throws Exception any exception occurred during the Time Stamped Data validation
	 */
	public static byte[] validateAll(InputStream tsddata) throws Exception{
		CMSTimeStampedData cmstsd=null;
		cmstsd=new CMSTimeStampedData(tsddata);
		return validateAll(cmstsd);
	}

	/**
	 * Validate the Time Stamped Data.
	 * @param tsddata, i.e., the encoded bytes of the Time Stamped Data
	 * @return the raw content of the Time Stamped Data
	 * @throws Exception any exception occurred during the Time Stamped Data validation
	 */
	public static byte[] validateAll(byte[] tsddata) throws Exception{
		CMSTimeStampedData cmstsd=null;
		cmstsd=new CMSTimeStampedData(tsddata);
		return validateAll(cmstsd);
		
	}

	/**
	 * Validate the Time Stamped Data.
	 * @param cmstsd the already eventually loaded Time Stamped Data structure to be validated
	 * @return the raw content of the Time Stamped Data
	 * @throws Exception any exception occurred during the Time Stamped Data validation
	 */
	public static byte[] validateAll(CMSTimeStampedData cmstsd) throws Exception{

		DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();

		// The digest algorithm comes from the TSD itself, not from algOID, so TSDs built with
		// another imprint algorithm still verify.
		DigestCalculator imprintCalculator = cmstsd.getMessageImprintDigestCalculator(digestCalculatorProvider);

		imprintCalculator.getOutputStream().write(cmstsd.getContent());

		byte[] digest = imprintCalculator.getDigest();

		//process time-stamps
		TimeStampToken[] tokens = cmstsd.getTimeStampTokens();

		// A TSD with no tokens is only logged and its content still returned; no exception is
		// raised.
		if (tokens != null && tokens.length!=0)
		{
			for (int i = 0; i != tokens.length; i++)
			{
				utils.writeLog4("Validating Token "+(i+1));
				// The first token that fails throws, ending the loop and the whole validation.
				cmstsd.validate(digestCalculatorProvider, digest, tokens[i]);
				utils.writeLog4("Validate Token "+(i+1)+" OK!");
			}
		}
		else
		{
			utils.writeLog2("No Timestamp Token(s) found!");
		}

		URI dataURI=cmstsd.getDataUri();
		if(dataURI==null)utils.writeLog2("DATAURI not present");
		else
			utils.writeLog4("DATAURI: "+cmstsd.getDataUri().toString());
		String info=cmstsd.getFileName();
		utils.writeLog4("FILENAME: "+info);
		info=cmstsd.getMediaType();
		utils.writeLog4("MEDIATYPE: "+info);

		// Only the content is returned, without any time-stamp evidence.
		return cmstsd.getContent();
		}

	/**
	 * Returns the encoding of the first token, the one on the document, or null when there is
	 * none.
	 */
	public static byte[] getMarca(CMSTimeStampedData cmstsd) throws Exception
	{
		byte[] marca=null;

		TimeStampToken[] tokens = cmstsd.getTimeStampTokens();
		if (tokens != null && tokens.length!=0)
			marca=tokens[0].getEncoded();// la marca sul documento
		return marca;
	}

	public static byte[] getDocumento(CMSTimeStampedData cmstsd) throws Exception
	{
		return cmstsd.getContent();
	}



}
