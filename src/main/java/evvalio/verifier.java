package evvalio;

import exceptions.MalformedDataException;
import exceptions.NoSignaturesException;
import exceptions.WrongDateException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

/**
 * These are static entry points for unwrapping and verifying CAdES envelopes. The desecure
 * overloads load the whole object as CMSSignedData and support nested envelopes and Base64 input.
 * The streamDesecure overloads use a sequential CMSSignedDataParser and handle one level only. All
 * of them append verification results to a PilaRisultatiVerifica.
 */
public class verifier {


	/**
	 * Internal method.
	 *
	 * Get CADES signed data BC object from inputstream.
	 *
	 * @param is an InputStream containing ONLY the CADESignedData object in DER format
	 * @param controlla_b64 is set to true allows the method to try to
	 * convert data to Base64 in the last possible step.
	 * @return CMSSignedData - CADESignedData
	 *
	 * @throws Exception Throws Exception if something goes wrong, for example:
	 * if the data cannot be parsed as a CMS signed data.
	 *
	 */
	public static CMSSignedData getCMSSigneDataDERFormat(InputStream is, boolean controlla_b64) throws Exception {

		CMSSignedData sig = null;
		byte[] buffer = null;

		if(controlla_b64) {

			// The whole input is read into memory so the same bytes can be tried twice: first as
			// DER, then as PEM/Base64 text. A stream cannot be rewound for the second attempt.
			byte[] b = util.getBytesFromIs(is, 0);

			//L'asn1
			try {
				// This is the first attempt, with the raw bytes taken as a DER-encoded CMS signed
				// data. Any failure here falls through to the Base64 attempt instead of being
				// reported.
				sig = new CMSSignedData(b);
			} catch(Exception e) {
				//tento di convertire l'input in base64
				ByteArrayInputStream bis = new ByteArrayInputStream(b);
				// On the second attempt the original bytes go through utilInner.pemToB64, and its
				// output is decoded as Base64 before parsing again.
				ByteArrayOutputStream bos = utilInner.pemToB64(bis);

				Base64 com_b64 = new Base64();
				try {
					buffer = com_b64.decode(bos.toByteArray());
				} catch (Exception e2) {
					// Both failure paths of the fallback end in MalformedDataException. The
					// nested-signature loop relies on this type to detect that the content is no
					// longer a signed data.
					throw new MalformedDataException("Formato di firma non riconosciuto", e2);
				}

				try {
					sig = new CMSSignedData(buffer);
				} catch (Exception e1) {
					throw new MalformedDataException("Formato di firma non riconosciuto: " + e1.getMessage());
				}
			}
		} else {

			try {
				// Without the Base64 option the stream is parsed directly. Both exception types
				// are mapped to MalformedDataException, so callers see one type for input that is
				// not a CMS signed data.
				sig = new CMSSignedData(is);
			}catch (ClassCastException cce) {
				throw new MalformedDataException("Expected a CMS Signed Data", cce);
			} catch (CMSException e1) {
				throw new MalformedDataException("Formato di firma non riconosciuto: " + e1.getMessage());
			}
		}

		return sig;
	}





	/**
	 * Internal method.
	 *
	 * Check Signer Information.
	 *
	 * @param sig CADESignedData
	 * @throws NoSignaturesException if there is no signers (null store)
	 * @throws Exception if something else goes wrong
	 */
	public static void checkSignerInformation(CMSSignedData sig) throws Exception {

		Collection coll = null;
		SignerInformationStore store = null;

		//estraggo la lista dei firmatari
		store = sig.getSignerInfos();

		// A missing signer store raises NoSignaturesException. A null or empty signer collection
		// raises a plain Exception, so callers catching only NoSignaturesException do not see
		// those cases.
		if(store == null) {
			utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
			throw new NoSignaturesException("Numero di firmatari 0");
		}


		coll = store.getSigners();

		if(coll == null) {
			utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
			throw new Exception("Numero di firmatari 0");
		}

		Iterator it = coll.iterator();

		// An envelope whose signer list is empty is rejected, as with a missing store.
		if(it.hasNext() == false) {
			utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
			throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
		}
	}



	/**
	 *
	 * "Unwrap" a CADES Signed Data. Return a BouncyCastle object that
	 * represents the signed data.
	 *
	 * @param in The InputStream contaning a CADES signed data object
	 * @param controlla_b64 Set to true if the input data is encoded in base64
	 *
	 * @return CMSSignedData The BouncyCastle object that represents the signed data.
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedData sbusta(InputStream in, boolean controlla_b64) throws Exception {

		CMSSignedData sig = null;

		sig = getCMSSigneDataDERFormat(in, controlla_b64);

		// The signed data is parsed first and must then have at least one signer before it is
		// returned.
		checkSignerInformation(sig);

		return sig;
	}




	/**
	 * Removes the outer signature of a CADES Signed Data. The unsigned data is
	 * written into the OutputStream passed as parameter, it can be specified as null
	 * if needed.
	 * No policy check will be performed.
	 *
	 * @param in The InputStream contaning a CADES signed data object.
	 * @param out The stream to write to.
	 * @param controlla_b64 Set to true if the input data is encoded in base64.
	 *
	 * @return CMSSignedData The CMSSignedData of the signed document.
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedData desecure(InputStream in, OutputStream out, boolean controlla_b64)
	throws Exception {

		CMSSignedData sig = sbusta(in, controlla_b64);
		CMSProcessable sc = null;

		//Gestisco il signed content
		if (out != null) {

			//Estraggo il CMSProcessableByteArray dell'oggetto sbustato
			sc = sig.getSignedContent();

			if(sc != null) {
				if (out != null) {
					try {
						// Content is written only when the envelope carries it. A detached
						// signature has no signed content and only produces the log line at 204.
						out.write((byte[])sc.getContent());
						out.flush();
						// The output stream passed in is closed here, so a caller cannot write
						// more to it after this call. Closing a ByteArrayOutputStream has no
						// effect, which is why the nested mode can still read its buffer
						// afterwards. Write errors are only logged and do not stop the
						// verification.
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
						utils.writeLog2("ERROR WHILE EXTRACTIG DATA CONTENT FROM THE SIGNED FILE");
					}
				}
			} else {
				utils.writeLog2("THE SIGNED FILE DOESN'T CONTAIN ANY DATA");
			}

		}
		return sig;

	}





	/**
	 * Removes the outer signature of a CADES Signed Data. The unsigned data is
	 * written into the output file.
	 *
	 * Will use all default values for the verification.
	 * Will return the CMSSignedData object.
	 *
	 *
	 * @param file_firmato The path of a file, containing CADES signed data.
	 * @param file_sbustato The path the output file
	 * @param risultati An object to collect the results of the verification
	 *
	 * @return CMSSignedData The CMSSignedData of the signed document.
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedData desecure(String file_firmato, String file_sbustato,
			PilaRisultatiVerifica risultati)
			throws Exception {

		OutputStream out = null;

		FileInputStream in = new FileInputStream(file_firmato);
		out = new FileOutputStream(file_sbustato);

		// The default configuration is used. Each flag is true only when its parameter string is
		// exactly "1". The reference date is null, so the future-date check is skipped, and the
		// signing time is null.
		CMSSignedData signature = desecure(in, out, risultati,
				parameters.PAR_POLICY_FIRMA,
				parameters.PAR_POLICY_MARCA,
				null,
				parameters.SYSTEM_DATE,
				parameters.PAR_CHECKNESTEDSIGNATURES.equals("1") ? true : false,
				parameters.PAR_ENABLECRLCHECK.equals("1") ? true : false,
				parameters.PAR_CERTIFICATECHECK.equals("1") ? true : false,
				parameters.PAR_BASE64ALLOWED.equals("1") ? true : false,
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,
				parameters.PAR_FORMATCHECK.equals("1") ? true : false,
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT,
				null);

		try {
			if (out != null) out.close();
		} catch (Exception e) {
		}
		try {
			if (in != null) in.close();
		} catch (Exception e) {
		}

		return signature;
	}








	/**
	 * Removes the outer signature of a CADES Signed Data. The unsigned data is
	 * written into the output file.
	 *
	 * @param signedFile The path of a file, containing CADES signed data.
	 * @param originalFile The path the output file
	 * @param risultati An object to collect the results of the verification
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param trova_firme_annidate true to verify also nested signatures.
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato defines the verification type.
	 * @param b64 Set to true if the input data is encoded in base64.
	 * @param verify_times defines the time stamps verification type (bit shifted) (See ArgsNms static options).
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 * @param signingtime if not null the signing time to check against becomes signingtime
	 * (see ArgsNms.PARAM_SIGNINGTIME_PARAM_NULL,
	 * ArgsNms.PARAM_SIGNINGTIME_FROM_TIMESTAMP,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_MANDATORY,
	 * )
	 *
	 *
	 * @return CMSSignedData The CMSSignedData of the signed document.
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedData desecure(String signedFile, String originalFile,
			PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, Date data, int rif_date,
			boolean trova_firme_annidate, boolean check_crl, boolean controlla_certificato,
			boolean b64, int verify_times, boolean checkCadesFormat, int SigningTimeMustBePresent,
			Date signingtime
	) throws Exception {

		// This one-element array is used as an out-parameter for the unrecognized-CA flag. Its
		// value is not returned by this overload.
		boolean[] ca_non_attendibile = new boolean[1];

		return desecure(signedFile,
				originalFile,
				risultati, pol_firma, pol_marca, data, rif_date,
				trova_firme_annidate, check_crl, controlla_certificato,
				b64, verify_times, checkCadesFormat,SigningTimeMustBePresent,
				signingtime, ca_non_attendibile);
	}




	/**
	 * Removes the outer signature of a CADES Signed Data. The unsigned data is
	 * written into the output file.
	 *
	 * @param signedFile The path of a file, containing CADES signed data.
	 * @param originalFile The path the output file
	 * @param risultati An object to collect the results of the verification
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param trova_firme_annidate true to verify also nested signatures.
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato defines the verification type.
	 * @param b64 Set to true if the input data is encoded in base64.
	 * @param verify_times defines the time stamps verification type (bit shifted) (See ArgsNms static options).
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 * @param signingtime if not null the signing time to check against becomes signingtime
	 * (see ArgsNms.PARAM_SIGNINGTIME_PARAM_NULL,
	 * ArgsNms.PARAM_SIGNINGTIME_FROM_TIMESTAMP,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_MANDATORY,
	 * )
	 * @param ca_non_attendibile boolean buffer that will be set to true if one CA is not recognized.
	 *
	 *
	 * @return CMSSignedData The CMSSignedData of the signed document.
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedData desecure(String signedFile, String originalFile, PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, Date data, int rif_date,
			boolean trova_firme_annidate, boolean check_crl, boolean controlla_certificato,
			boolean b64, int verify_times, boolean checkCadesFormat,
			int SigningTimeMustBePresent, Date signingtime,
			boolean[] ca_non_attendibile
	) throws Exception {


		// A null signature policy is replaced with the configured default, not left null.
		if(pol_firma == null)
			pol_firma = parameters.PAR_POLICY_FIRMA;

		FileInputStream in = new FileInputStream(signedFile);
		FileOutputStream out = new FileOutputStream(originalFile);

		CMSSignedData signature = desecure(in, out,
				risultati, pol_firma, pol_marca, data, rif_date,
				trova_firme_annidate, check_crl, controlla_certificato,
				b64, verify_times, checkCadesFormat,
				SigningTimeMustBePresent, signingtime,ca_non_attendibile);

		try{
			if (out != null) {
				out.close();
			}
			if (in != null) {
				in.close();
			}
		}
		catch (Exception e) {
		}

		return signature;

	}





	/**
	 * Removes the outer signature of a CADES Signed Data.
	 * The unsigned data is written into the output file.
	 *
	 * @param signed_file_name The path of a file, containing CADES signed data.
	 * @param original_file_name The path the output file
	 * @param risultati An object to collect the results of the verification
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato defines the verification type.
	 * @param timestamp_must_be_present TimeStamp presence check (see ArgsNms static parameters)
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 * @param signingtime if not null the signing time to check against becomes signingtime
	 * (see ArgsNms.PARAM_SIGNINGTIME_PARAM_NULL,
	 * ArgsNms.PARAM_SIGNINGTIME_FROM_TIMESTAMP,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_MANDATORY,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_OPTIONAL)
	 */
	public static CMSSignedDataParser streamDesecure(String signed_file_name,
			String original_file_name,
			PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, 
			Date data,
			int rif_date,
			boolean check_crl, boolean controlla_certificato,
			int timestamp_must_be_present, 
			boolean checkCadesFormat,
			int SigningTimeMustBePresent,
			Date signingtime,
			ArrayList<Long>br,
			boolean verifica_cades_consentita,
			boolean isPdf) throws Exception {

		FileInputStream in  = new FileInputStream(signed_file_name);
		// The output file is created, or truncated, before any parsing. It exists even if the
		// signed file turns out to be invalid.
		FileOutputStream out = new FileOutputStream(original_file_name);

		FileInputStream in2 = null;
		CMSSignedDataParser parser = null;

		try {

			parser = streamDesecure(in, out, risultati,
					pol_firma, pol_marca, data, rif_date, check_crl, controlla_certificato,
					timestamp_must_be_present, checkCadesFormat,
					SigningTimeMustBePresent,signingtime,
					br, verifica_cades_consentita, isPdf);

			if(original_file_name != null) {
				in2 = new FileInputStream(signed_file_name);
				new CMSSignedDataParser
						(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), in2);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			utils.writeLog2("Errore scrittura contenuto documento sbustato: ");
		}
		finally {
			try{ if(out != null){out.close();} }catch (Exception e) {}
			try{ if(in != null){in.close();} }catch (Exception e) {}
			try{ if(in2 != null){in2.close();} }catch (Exception e) {}
		}

		return parser;
	}






	/**
	 * Removes the outer signature of a CADES Signed Data.
	 * This function takes data in input and returns data in output,
	 * suitable for Web Service or network applications.
	 *
	 * Will use all default values for the verification.
	 * Will return the CMSSignedDataParser object.
	 *
	 *
	 * @param signeddata data in input
	 * @param contentdata data in output
	 * @param risultati An object to collect the results of the verification
	 *
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedDataParser streamDesecure(InputStream signeddata, OutputStream contentdata, PilaRisultatiVerifica risultati)
	throws Exception {
		
		// These are the default settings. br is null, verifica_cades_consentita is true and isPdf
		// is false.
		CMSSignedDataParser signature = streamDesecure(signeddata, contentdata, risultati,
				parameters.PAR_POLICY_FIRMA,
				parameters.PAR_POLICY_MARCA,
				null,
				parameters.SYSTEM_DATE,
				parameters.PAR_ENABLECRLCHECK.equals("1") ? true : false,
				parameters.PAR_CERTIFICATECHECK.equals("1") ? true : false,
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,
				parameters.PAR_FORMATCHECK.equals("1") ? true : false,
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT,
				null,
				null,
				true,
				false
				);

		return signature;
	}






	/**
	 * "Unwrap" a CADES Signed Data. The unsigned data is
	 * written into the output file.
	 *
	 * Will use all default values for the verification.
	 *
	 * @param filefirmato Path of the input file.
	 * @param documentosbustato Path of the output file.
	 * @param risultati An object to collect the results of the verification
	 *
	 * @return CMSSignedDataParser A parser for this file.
	 *
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedDataParser streamDesecure(String filefirmato, String documentosbustato, PilaRisultatiVerifica risultati)
	throws Exception {

		FileInputStream in  = new FileInputStream(filefirmato);
		FileOutputStream out = new FileOutputStream(documentosbustato);

		CMSSignedDataParser parser = streamDesecure(in, out, risultati,
				parameters.PAR_POLICY_FIRMA,
				parameters.PAR_POLICY_MARCA,
				null,
				parameters.SYSTEM_DATE,
				parameters.PAR_ENABLECRLCHECK.equals("1") ? true : false,
				parameters.PAR_CERTIFICATECHECK.equals("1") ? true : false,
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,
				parameters.PAR_FORMATCHECK.equals("1") ? true : false,
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT,
				null,
				null,
				true,
				false
				);
		try{
			if (in != null) {in.close();}
			if(out != null) {out.close();}
		}
		catch (Exception e) {
		}

		return parser;
	}







	public static CMSSignedDataParser sbustaOneSigner(InputStream in) throws Exception
	{

		// This is a streaming parse that only checks that at least one signer is present. No
		// verification result is recorded.
		CMSSignedDataParser sig = new CMSSignedDataParser(
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(),
				new BufferedInputStream(in, parameters.PAR_STREAMBUFFERSIZE));
		// The content must be drained before getSignerInfos. The parser reads sequentially and the
		// signer infos come after the content in the encoding.
		sig.getSignedContent().drain();



		Collection coll = null;
		SignerInformationStore store = null;

		//estraggo la lista dei firmatari
		store = sig.getSignerInfos();

		if(store == null) {
			utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
			throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
		}

		coll = store.getSigners();

		if(coll == null) {
			utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
			throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
		}

		Iterator it = coll.iterator();

		if(it.hasNext() == false) {
			utils.writeLog2("Errore sulla struttura del file firmato: numero di firmatari 0");
			throw new Exception("Errore sulla struttura del file firmato: numero di firmatari 0");
		}

		return sig;
	}

	/**
	 * "Unwrap" a CADES Signed Data. The unsigned data is
	 * written into the OutputStream passed as parameter, it can be specified as null
	 * if needed.
	 *
	 * @param in InputStream of the input file.
	 * @param out OutputStream of the output file.
	 * @param risultati An object to collect the results of the verification
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato defines the verification type.
	 * @param timestamp_must_be_present TimeStamp presence check (see ArgsNms static parameters)
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 * @param signingtime if not null the signing time to check against becomes signingtime
	 * (see ArgsNms.PARAM_SIGNINGTIME_PARAM_NULL,
	 * ArgsNms.PARAM_SIGNINGTIME_FROM_TIMESTAMP,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_MANDATORY,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_OPTIONAL)
	 */
	public static CMSSignedDataParser streamDesecure(InputStream in, OutputStream out,
			PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, Date data,
			int rif_date,
			boolean check_crl, boolean controlla_certificato,
			int timestamp_must_be_present,  boolean checkCadesFormat,
			int SigningTimeMustBePresent,
			Date signingtime,
			ArrayList<Long>br,
			boolean verifica_cades_consentita,
			boolean isPdf)
	throws Exception {

		if(pol_firma == null)
			pol_firma = parameters.PAR_POLICY_FIRMA;

		if(pol_marca == null)
			pol_marca = parameters.PAR_POLICY_MARCA;

		// The streaming path buffers the input with PAR_STREAMBUFFERSIZE and never loads the whole
		// object. It handles one envelope level only, with no nested or Base64 handling.
		BufferedInputStream bis = new BufferedInputStream(in, parameters.PAR_STREAMBUFFERSIZE);

		CMSSignedDataParser parser = new CMSSignedDataParser
		(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), bis);

		return streamDesecure(parser, out,
				risultati, pol_firma, pol_marca, data, rif_date,
				check_crl,  controlla_certificato,
				timestamp_must_be_present,
				checkCadesFormat, SigningTimeMustBePresent,
				signingtime,
				br,
				verifica_cades_consentita,
				isPdf);
	}


	/**
	 * Executes a Cades signature checking and data un-enveloping.<br>
	 *
	 * @param parser Cades CMSSignedDataParser Object
	 * @param contentdata output data stream
	 * @param risultati object where to write the signature checking report
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato defines the verification type.
	 * @param timestamp_must_be_present TimeStamp presence check (see ArgsNms static parameters)
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 * @param signingtime if not null the signing time to check against becomes signingtime
	 * (see ArgsNms.PARAM_SIGNINGTIME_PARAM_NULL,
	 * ArgsNms.PARAM_SIGNINGTIME_FROM_TIMESTAMP,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_MANDATORY,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_OPTIONAL)
	 *
	 * @return the CMSSignedDataParser object passed in
	 * @throws Exception In case of generic errors.
	 */
	private static CMSSignedDataParser streamDesecure(CMSSignedDataParser parser, OutputStream contentdata, PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, Date data,
			int rif_date,
			boolean check_crl, boolean controlla_certificato,
			int timestamp_must_be_present, boolean checkCadesFormat,
			int SigningTimeMustBePresent,
			Date signingtime,
			ArrayList<Long>br,
			boolean verifica_cades_consentita,
			boolean isPdf) throws Exception

			{

		// The streaming parser reads the encoding in order, and the signer infos follow the
		// content. The content must therefore be fully consumed, either copied out or drained,
		// before the certificates and signer infos are read at 749 and 751.
		InputStream ins = parser.getSignedContent().getContentStream();

		if (contentdata != null) {
			try {
				byte[] buffer = new byte[parameters.PAR_STREAMBUFFERSIZE];

				int len = ins.read(buffer);
				while (len != -1) {
					contentdata.write(buffer, 0, len);
					len = ins.read(buffer);
				}
				// The caller's output stream is closed after the copy. Read errors are logged, and
				// verification of the signers still goes ahead.
				contentdata.close();
			} catch (Exception e) {
				e.printStackTrace();
				utils.writeLog2("Errore di lettura dei dati dal file firmato");
			}
		} else {
			// With no output stream the content is still drained, so the parser can reach the
			// signer infos. For a detached signature this is where the separately supplied data
			// stream is read through.
			parser.getSignedContent().drain();
		}

		Store certstore = parser.getCertificates();

		SignerInformationStore signers = parser.getSignerInfos();

		Collection cs = signers.getSigners();

		Iterator it = cs.iterator();

		int size = cs.size();

		// There is one result per signer, in iterator order. The whole array is pushed as a single
		// entry at 790, so all signers of one envelope stay together on the stack.
		RisultatiVerifica risultativerifica[] = new RisultatiVerifica[size];

		SignerInformation signer;

		int i = 0;
		
		while (it.hasNext()) {
			signer = (SignerInformation) it.next();

			risultativerifica[i] = new RisultatiVerifica();

			risultativerifica[i].setSignerInformation(signer);
			
			// These options are applied only when set. A null byte range or a false flag leaves
			// the result object's own initial value in place.
			if(isPdf)
				risultativerifica[i].setIsPdf(true);

			if(br != null)
				risultativerifica[i].setByteRange(br);

			// The result is marked with verification type 1 when CAdES verification is not
			// allowed.
			if(verifica_cades_consentita == false)
				risultativerifica[i].setTipoVerifica(1);

			Verifyutil.LeggiRisultati(signer, risultativerifica[i], certstore, data,
					rif_date, pol_firma, pol_marca,
					check_crl,  controlla_certificato,
					timestamp_must_be_present, checkCadesFormat, SigningTimeMustBePresent,
					signingtime);

			i++;
		}

		risultati.pushRisultati(risultativerifica);

		return parser;
			}


	public static CMSSignedDataParser streamDetachedDesecure(String signed_file_name,
			String original_file_name,
			PilaRisultatiVerifica risultati,
			boolean verifica_tipo_cades,
			boolean isPdf) throws Exception {

		CMSSignedDataParser signature = streamDetachedDesecure(signed_file_name,
				original_file_name,
				risultati,
				parameters.PAR_POLICY_FIRMA,
				parameters.PAR_POLICY_MARCA,
				null,
				parameters.SYSTEM_DATE,
				parameters.PAR_ENABLECRLCHECK.equals("1") ? true : false,
				parameters.PAR_CERTIFICATECHECK.equals("1") ? true : false,
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,
				parameters.PAR_FORMATCHECK.equals("1") ? true : false,
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT,
				null,
				null,
				verifica_tipo_cades,
				isPdf);

		return signature;
	}



	/**
	 * Executes a Detached Cades signature checking.<br>
	 *
	 * @param signed_file_name input signed file
	 * @param original_file_name the file originally signed (no containing signatures)
	 * @param risultati object where to write the signature checking report
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato defines the verification type.
	 * @param timestamp_must_be_present TimeStamp presence check (see ArgsNms static parameters)
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 * @param signingtime if not null the signing time to check against becomes signingtime
	 * (see ArgsNms.PARAM_SIGNINGTIME_PARAM_NULL,
	 * ArgsNms.PARAM_SIGNINGTIME_FROM_TIMESTAMP,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_MANDATORY,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_OPTIONAL)
	 *
	 * @return CMSSignedDataParser object, null if the parser could not be created or the signatures could not be checked
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedDataParser streamDetachedDesecure(String signed_file_name,
			String original_file_name,
			PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, Date data,
			int rif_date,
			boolean check_crl, boolean controlla_certificato,
			int timestamp_must_be_present, boolean checkCadesFormat,
			int SigningTimeMustBePresent,
			Date signingtime,
			ArrayList<Long>br,
			boolean verifica_cades_consentita,
			boolean isPdf)
	throws Exception {

		CMSSignedDataParser parser = null;
		InputStream signed_stream = null;
		InputStream data_stream = null;

		try {
			signed_stream = new FileInputStream(signed_file_name);
			data_stream = new FileInputStream(original_file_name);

			parser = streamDetachedDesecure(signed_stream, data_stream, 
					risultati, pol_firma, pol_marca, data,
					rif_date, check_crl, controlla_certificato,
					timestamp_must_be_present, checkCadesFormat,
					SigningTimeMustBePresent, signingtime,
					br, verifica_cades_consentita, isPdf);

		}
		catch (Exception e) {
			// Exceptions from the stream overload are printed and swallowed, so the caller sees a
			// null parser instead of an exception.
			e.printStackTrace();
		}
		finally {
			try{ if (data_stream != null) data_stream.close(); if (signed_stream != null) signed_stream.close(); } catch(Exception ee) {}
		}

		return parser;
	}


	/**
	 * Executes a Detached Cades signature checking.<br>
	 *
	 * @param signed_stream starting signed stream
	 * @param data_stream datainput stream
	 * @param risultati object where to write the signature checking report
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato defines the verification type.
	 * @param timestamp_must_be_present TimeStamp presence check (see ArgsNms static parameters)
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 * @param signingtime if not null the signing time to check against becomes signingtime
	 * (see ArgsNms.PARAM_SIGNINGTIME_PARAM_NULL,
	 * ArgsNms.PARAM_SIGNINGTIME_FROM_TIMESTAMP,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_MANDATORY,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_OPTIONAL)
	 *
	 * @return CMSSignedDataParser object, null if the parser could not be created or the signatures could not be checked
	 */
	public static CMSSignedDataParser streamDetachedDesecure(InputStream signed_stream,
			InputStream data_stream,
			PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, Date data,
			int rif_date,
			boolean check_crl, boolean controlla_certificato,
			int timestamp_must_be_present, boolean checkCadesFormat,
			int SigningTimeMustBePresent,
			Date signingtime,
			ArrayList<Long>br,
			boolean verifica_cades_consentita,
			boolean isPdf)
	throws Exception {

		CMSSignedDataParser parser = null;

		try {
			BufferedInputStream bis = new BufferedInputStream(signed_stream, parameters.PAR_STREAMBUFFERSIZE);

			// For a detached signature the signed data comes from data_stream, wrapped as the
			// parser's content. The digests are computed over it when it is drained during
			// verification.
			parser = new CMSSignedDataParser(
					new JcaDigestCalculatorProviderBuilder().setProvider("BC").build(), 
					new CMSTypedStream(data_stream), bis);

			streamDesecure(parser, null, 
					risultati, pol_firma, pol_marca, data,
					rif_date, check_crl, controlla_certificato,
					timestamp_must_be_present, checkCadesFormat,
					SigningTimeMustBePresent, signingtime,
					br, verifica_cades_consentita, isPdf);

		}
		catch (Exception e) {
			// On any failure the method returns null and closes both streams. On success the
			// streams are left open for the caller.
			parser = null;
			try{ e.printStackTrace(); if (data_stream != null) data_stream.close(); if (signed_stream != null) signed_stream.close(); } catch(Exception ee) {}
		}

		return parser;
	}











	/**
	 * Removes the outer signature of a CADES Signed Data. The unsigned data is
	 * written into the OutputStream passed as parameter, it can be specified as null
	 * if needed.
	 *
	 * Will use all default values for the verification.
	 *
	 * @param in The InputStream contaning a CADES signed data object.
	 * @param out The stream to write to.
	 * @param risultati An object to collect the results of the verification
	 *
	 * @return CMSSignedData The CMSSignedData of the signed document.
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedData desecure(InputStream in, OutputStream out, PilaRisultatiVerifica risultati)
	throws Exception
	{
		// The configured defaults are used. A flag parameter counts as enabled only when it equals
		// "1". Any other value, including "true", disables it.
		return desecure(in, out, risultati,
				parameters.PAR_POLICY_FIRMA,
				parameters.PAR_POLICY_MARCA,
				null,
				parameters.SYSTEM_DATE,
				parameters.PAR_CHECKNESTEDSIGNATURES.equals("1") ? true : false,
				parameters.PAR_ENABLECRLCHECK.equals("1") ? true : false,
				parameters.PAR_CERTIFICATECHECK.equals("1") ? true : false,
				parameters.PAR_BASE64ALLOWED.equals("1") ? true : false,
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,
				parameters.PAR_FORMATCHECK.equals("1") ? true : false,
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT,
				null);
	}








	/**
	 * Removes the outer signature of a CADES Signed Data. The unsigned data is
	 * written into the OutputStream passed as parameter, it can be specified as null
	 * if needed.
	 *
	 * @param in The InputStream contaning a CADES signed data object.
	 * @param out The stream to write to.
	 * @param risultati An object to collect the results of the verification
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param trova_firme_annidate true to verify also nested signatures.
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato defines the verification type.
	 * @param b64 Set to true if the input data is encoded in base64.
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 *
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 * @param signingtime if not null the signing time to check against becomes signingtime
	 * (see ArgsNms.PARAM_SIGNINGTIME_PARAM_NULL,
	 * ArgsNms.PARAM_SIGNINGTIME_FROM_TIMESTAMP,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_MANDATORY,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_OPTIONAL)
	 *
	 * @return CMSSignedData The CMSSignedData of the signed document.
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedData desecure(InputStream in, OutputStream out, PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, Date data, int rif_date,
			boolean trova_firme_annidate, boolean check_crl, boolean controlla_certificato,
			boolean b64,
			int timestamp_must_be_present,  boolean checkCadesFormat,
			int SigningTimeMustBePresent,
			Date signingtime
	)
	throws Exception
	{
		// This is a scratch flag array. Callers of this overload cannot read whether a CA was
		// unrecognized.
		boolean[] ca_non_ok = new boolean[1];

		return desecure(in, out, risultati, pol_firma, pol_marca, data, rif_date,
				trova_firme_annidate, check_crl, controlla_certificato,
				b64,
				timestamp_must_be_present,  checkCadesFormat,
				SigningTimeMustBePresent,
				signingtime, ca_non_ok);

	}






	/**
	 * Removes the outer signature of a CADES Signed Data. The unsigned data is
	 * written into the OutputStream passed as parameter, it can be specified as null
	 * if needed.
	 *
	 * @param in The InputStream contaning a CADES signed data object.
	 * @param out The stream to write to.
	 * @param risultati An object to collect the results of the verification
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param trova_firme_annidate true to verify also nested signatures.
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato Defines the signature verification type.
	 * @param b64 Set to true if the input data is encoded in base64.
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 * @param ca_non_ok boolean buffer that will be set to true if one CA is not recognized.
	 *
	 * @return CMSSignedData The CMSSignedData of the signed document.
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedData desecure(InputStream in, OutputStream out, PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, Date data, int rif_date,
			boolean trova_firme_annidate, boolean check_crl, boolean controlla_certificato,
			boolean b64,
			int timestamp_must_be_present,  boolean checkCadesFormat,
			int SigningTimeMustBePresent,
			Date signingtime, boolean[] ca_non_ok
	)
	throws Exception
	{
		// A null signature policy is replaced with the configured default before either branch
		// runs.
		if(pol_firma == null)
			pol_firma = parameters.PAR_POLICY_FIRMA;

		ByteArrayOutputStream baos = null;
		CMSSignedData signature = null;

		//caso di firme annidate
		if(trova_firme_annidate) {

			// In nested mode the outermost content is collected in memory, not written to the
			// caller's stream. Later levels may replace it, and only the innermost content reaches
			// out, at 1139.
			baos = new ByteArrayOutputStream();

			signature = desecure(in, baos, b64);

			CMSSignedData c = desecure(signature, baos, risultati,
					pol_firma, pol_marca, data, rif_date,
					trova_firme_annidate, check_crl, controlla_certificato,
					b64,
					timestamp_must_be_present, checkCadesFormat,
					SigningTimeMustBePresent,
					signingtime,
					ca_non_ok);

			if (out != null) {
				// This runs after the nested loop has left the innermost content in baos.
				out.write(baos.toByteArray());
			}

			return c;
		}
		//firme di primo livello
		else {

			// At first level the content goes straight to out, and the unwrap call closes out. The
			// following call then only verifies, because trova_firme_annidate is false.
			signature = desecure(in, out, b64);

			CMSSignedData c = desecure(signature, out, risultati,
					pol_firma, pol_marca, data, rif_date,
					trova_firme_annidate, check_crl, controlla_certificato,
					b64, timestamp_must_be_present, checkCadesFormat,
					SigningTimeMustBePresent,
					signingtime,
					ca_non_ok);

			return c;
		}
	}






	/**
	 * "Unwrap" a CADES Signed Data. The unsigned data is
	 * written into the OutputStream passed as parameter, it can be specified as null
	 * if needed.
	 *
	 * @param signature The CMSSignedData of the signed document.
	 * @param out The stream to write to.
	 * @param risultati An object to collect the results of the verification
	 * @param pol_firma A policy id for signature or null if a policy check is not needed
	 * @param pol_marca A policy id for time stamps or null if a time stamps policy check is not needed
	 * @param data Reference time (verification time)
	 * @param rif_date Can be set to: ArgsNms.RIF_TIME_CURRENT_TIME, ArgsNms.RIF_TIME_DATA_TIMESTAMP or ArgsNms.RIF_TIME_DATA_SIGNINGTIME
	 * @param trova_firme_annidate true to verify also nested signatures.
	 * @param check_crl Check revocation and suspension lists
	 * @param controlla_certificato Defines the signature verification type.
	 * @param b64 Set to true if the input data is encoded in base64.
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 *
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 * @param signingtime if not null the signing time to check against becomes signingtime
	 * (see ArgsNms.PARAM_SIGNINGTIME_PARAM_NULL,
	 * ArgsNms.PARAM_SIGNINGTIME_FROM_TIMESTAMP,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_MANDATORY,
	 * ArgsNms.PARAM_SIGNINGTIME_PARAM_OPTIONAL)
	 * @param ca_non_ok boolean buffer that will be set to true if one CA is not recognized.
	 *
	 * @return CMSSignedData The CMSSignedData of the signed document.
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws WrongDateException If the reference time is in the future.
	 * @throws Exception In case of generic errors.
	 */
	public static CMSSignedData desecure(CMSSignedData signature, OutputStream out, PilaRisultatiVerifica risultati,
			String pol_firma, String pol_marca, Date data, int rif_date,
			boolean trova_firme_annidate, boolean check_crl, boolean controlla_certificato,
			boolean b64,
			int timestamp_must_be_present,  boolean checkCadesFormat,
			int SigningTimeMustBePresent,
			Date signingtime, boolean[] ca_non_ok
	)
	throws Exception {

		ByteArrayOutputStream baos = null;

		byte[] b = null;
		CMSSignedData cms = null;

		//Controllo la data
		if (data != null) {
			//La data non puo' essere futura
			Date oggi_d = new Date();
			long oggi = oggi_d.getTime();

			long current = data.getTime();

			if (current > oggi) {
				utils.writeLog1("Non e' possibile eseguire la verifica ad una data futura: " + data);
				throw new WrongDateException("Data futura non accettata");
			}
		}

		// Null policies are replaced with the configured defaults here as well, because this
		// overload is also public.
		if(pol_firma == null)
			pol_firma = parameters.PAR_POLICY_FIRMA;

		if(pol_marca == null)
			pol_marca = parameters.PAR_POLICY_MARCA;

		// The outermost envelope is verified first, so its results are pushed on the stack before
		// those of any nested level.
		Verifyutil.verifyAndCollectInfo(signature, risultati, data, rif_date, pol_firma, pol_marca,
				check_crl,  controlla_certificato, timestamp_must_be_present, checkCadesFormat,
				SigningTimeMustBePresent, signingtime, ca_non_ok);

		//caso di firme annidate
		if(trova_firme_annidate) {

			// Nested mode has to re-read the unwrapped content as a possible further envelope, so
			// it needs the bytes in memory. That is only possible when the content was collected
			// in a ByteArrayOutputStream.
			if(out instanceof ByteArrayOutputStream == false) {
				throw new Exception("Parametri di verifica errati");
			}

			b = ((ByteArrayOutputStream)out).toByteArray();

			// unwrap nested envelopes until the content is no longer a signed data
			boolean trovato = true;

			// Each pass tries to parse the current bytes as another signed envelope. If that
			// works, its signatures are verified and its content becomes the input for the next
			// pass. The first MalformedDataException means the bytes are no longer a signed data,
			// so they are the innermost content. For example, a document signed and then signed
			// again is unwrapped by the call at 1129's caller, then once here, and the second pass
			// here fails. The loop then ends with the plain document in b and results for both
			// levels on the stack. Any other exception, such as an envelope with no signers,
			// leaves the loop and propagates.
			while(trovato) {

				ByteArrayInputStream bais = new ByteArrayInputStream(b);
				baos = new ByteArrayOutputStream();

				try {
					cms = desecure(bais, baos, b64);

					//verifico le sue firme
					Verifyutil.verifyAndCollectInfo(cms, risultati, data, rif_date, pol_firma, pol_marca,
							check_crl,  controlla_certificato, timestamp_must_be_present, checkCadesFormat,
							SigningTimeMustBePresent, signingtime, ca_non_ok);

					// The content of this level becomes the candidate envelope for the next pass.
					b = baos.toByteArray();

					baos.close();
				}
				catch(MalformedDataException e) {
					trovato = false;

					if (out != null) {
						((ByteArrayOutputStream)out).reset();
						// The buffer still holds the outermost content written by the first
						// unwrap, so it is cleared and refilled with the innermost content. The
						// caller at 1139 copies that content to the real output stream.
						out.write(b);
					}
				}
			}

			// The outermost signed data is returned, not the innermost one found by the loop.
			return signature;
		}
		return signature;
	}







	/**
	 * Replace the last result of verification perfomed whit the new parameters passed.
	 *
	 * @param signed CADES signed data, it must have been already checked for its pilaRisultati.
	 * @param pilaRisultati object where the collection result of previous verification is stored
	 * @param data the new reference time for the verification.
	 * @param verify_time reference time type:
	 * (ArgsNms.RIF_TIME_CURRENT_TIME,
	 * ArgsNms.RIF_TIME_DATA_TIMESTAMP,
	 * ArgsNms.RIF_TIME_DATA_SIGNINGTIME).
	 *
	 * @param controlla_certificato Defines the signature verification type.
	 * @param timestamp_must_be_present test for timestamp presence
	 * @param checkCadesFormat Check compliance of the signature to the
	 * European Technical Standard ETSI TS 101 733 (CAdES),
	 * pades and/or tsadigitalsignature TS 101 733 v 1.7.4.
	 * For real CAdES signatures set this to true.
	 * An Exception is thrown if the check fails.
	 * User must resolve this exception by setting this parameter to false,
	 * and interpreting the resuls accordingly.
	 *
	 * @param SigningTimeMustBePresent signingTime presence check (see ArgsNms static parameters)
	 *
	 * @throws Exception if generic error occurs
	 */
	public static void replaceLastResult(
			CMSSignedData signed,
			PilaRisultatiVerifica pilaRisultati,
			Date data,
			int verify_time,
			String pol_firma, String pol_marca,
			boolean check_crl, boolean controlla_certificato, int timestamp_must_be_present, boolean checkCadesFormat,
			int SigningTimeMustBePresent) throws Exception
	{
		if(pol_firma == null)
			pol_firma = parameters.PAR_POLICY_FIRMA;

		// The new verification goes into a fresh stack. Only its top entry is copied into the
		// caller's stack, as a replacement for the first entry.
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();

		boolean[] ca_non_ok = new boolean[1];

		Verifyutil.verifyAndCollectInfo(signed, pila, data, verify_time, pol_firma, pol_marca,
				check_crl,  controlla_certificato, timestamp_must_be_present, checkCadesFormat,
				SigningTimeMustBePresent, null, ca_non_ok);

		RisultatiVerifica[] ris = pila.topRisultati();

		RisultatiVerifica[] ris2 = null;

		// If the new verification produced no results, the caller's stack is left unchanged.
		if(ris == null)
			ris2 = pilaRisultati.headRisultati();
		else
			pilaRisultati.replaceFirst(ris);

		utils.writeLog4("Elenco firme dopo modifica");

		// This prints the freshly computed stack, not the caller's modified one.
		pila.print();
	}





	/**
	 * Time Stamp verification
	 *
	 * @param secureFile file containing data with time stamp
	 * to be validated
	 * @param risultatiMarca object for recording the results of the verification
	 * @param controlla_certificato signature checcking parameter,
	 * see args
	 *
	 * @return TimeStampToken object containing the RFC 3161 TimeStampResponse object that has been generated
	 *
	 * @throws Exception
	 *
	 */
	public static TimeStampToken validaMarca(String secureFile, RisultatiVerificaMarca risultatiMarca,
			boolean controlla_certificato, boolean crlcheck) throws Exception {
		return validaMarca(secureFile, risultatiMarca, parameters.PAR_POLICY_MARCA,
				parameters.PAR_FORMATCHECK.equals("1") ? true : false,
						controlla_certificato, crlcheck);
	}


	/**
	 * Time Stamp verification.
	 *
	 * @param secureFile file containing data with time stamp
	 * to be validated
	 * @param risultatiMarca object for recording the results of
	 * this verification
	 * @param pol_marca policy to match with the timestamp policy
	 * @param formatcheck set to true to check format
	 * @param controlla_certificato verify certificate integrity
	 * @param crlcheck verify certificate suspension/revocation
	 * @return TimeStampToken object containing the RFC 3161 TimeStampResponse object that has been generated
	 *
	 * @throws Exception
	 *
	 */
	public static TimeStampToken validaMarca(String secureFile, RisultatiVerificaMarca risultatiMarca,
			String pol_marca, boolean formatcheck,
			boolean controlla_certificato, boolean crlcheck) throws Exception {
		// This overload passes pol_marca through without substituting a default for null.
		return Verifyutil.validaMarca(secureFile, risultatiMarca, pol_marca,
				formatcheck,
				controlla_certificato,
				crlcheck);
	}


	/**
	 * Time Stamp verification
	 *
	 * @param inresp Contains data with time stamp
	 * to be validated
	 * @param risultatiMarca object holds the results of the verification
	 * @param controlla_certificato signature checcking parameter,
	 * see args
	 *
	 * @return TimeStampToken object containing the RFC 3161 TimeStampResponse object that has been generated
	 *
	 * @throws Exception
	 *
	 */
	public static TimeStampToken validaMarca(InputStream inresp, RisultatiVerificaMarca risultatiMarca,
			boolean controlla_certificato, boolean crlcheck) throws Exception {
		return validaMarca(inresp, risultatiMarca, parameters.PAR_POLICY_MARCA,
				parameters.PAR_FORMATCHECK.equals("1") ? true : false,
						controlla_certificato, crlcheck);
	}


	/**
	 * Time Stamp verification.
	 *
	 * @param inresp contains data with time stamp
	 * to be validated
	 * @param risultatiMarca object holds the results of the verification
	 * @param pol_marca policy to match with the timestamp policy,
	 * leave null to use the default policy
	 * @param formatcheck set to true to check format
	 * @param controlla_certificato verify certificate integrity
	 * @param crlcheck verify certificate suspension/revocation
	 * @return TimeStampToken object containing the RFC 3161 TimeStampResponse object that has been generated
	 *
	 * @throws Exception
	 *
	 */
	public static TimeStampToken validaMarca(InputStream inresp, RisultatiVerificaMarca risultatiMarca,
			String pol_marca, boolean formatcheck, boolean controlla_certificato, boolean crlcheck) throws Exception {

		// A null time-stamp policy is replaced with the default here. The file-path overload at
		// 1397 passes pol_marca through unchanged.
		if(pol_marca == null)
			pol_marca = parameters.PAR_POLICY_MARCA;
		return Verifyutil.validaMarca(inresp, risultatiMarca,
				pol_marca,
				formatcheck, controlla_certificato, crlcheck);
	}




	/**
	 * Verify hash file matching using the stored digest value in the timestamp response token object.
	 * @param documento byte array containing the time stamped data
	 * @param risultati object holds the results of the verification
	 * @param tsToken TimeStampToken containing the time stamp response
	 * @param is_hash boolean value set to true if document is an hash of the original data
	 *
	 * @throws Exception
	 *
	 */
	public static void verificaCorrispondenzaMarca(byte[] documento, RisultatiVerificaMarca risultati,
			TimeStampToken tsToken, boolean is_hash) throws Exception {
		Verifyutil.verificaCorrispondenzaMarca(documento, risultati, tsToken, is_hash);
	}


	/**
	 * Verify hash file matching using the stored digest value in the timestamp response token object.
	 * @param is InputStream containing the time stamped data
	 * @param risultati object holds the results of the verification
	 * @param tsToken TimeStampToken containing the time stamp response
	 * @param is_hash boolean value set to true if document is an hash of the original data
	 *
	 * @throws Exception
	 *
	 */
	public static void verificaCorrispondenzaMarca(InputStream is, RisultatiVerificaMarca risultati,
			TimeStampToken tsToken, boolean is_hash) throws Exception {
		Verifyutil.verificaCorrispondenzaMarca(is, risultati, tsToken, is_hash);
	}


	/**
	 * Verify hash file matching using the stored digest value in the timestamp response token object.
	 * @param documento String containing the filename of the document to possibly match with the time stamp.
	 * @param risultati object holds the results of the verification
	 * @param tsToken TimeStampToken containing the time stamp response
	 * @param is_hash boolean value set to true if document is an hash of the original data
	 *
	 * @throws Exception
	 *
	 */
	public static void verificaCorrispondenzaMarca(String documento, RisultatiVerificaMarca risultati,
			TimeStampToken tsToken, boolean is_hash) throws Exception {
		Verifyutil.verificaCorrispondenzaMarca(documento, risultati, tsToken, is_hash);
	}



	/**
	 * Verifies a CADES Signed Data file, without writing out the unsigned data.
	 *
	 * Will use all default values for the verification.
	 *
	 * @param file_firmato Path of the input file.
	 * @param pilaRisultati An object to collect the results of the verification
	 *
	 * @throws MalformedDataException If the data is not valid.
	 * @throws Exception In case of generic errors.
	 */
	public static void desecure(String file_firmato, PilaRisultatiVerifica pilaRisultati) throws Exception {

		FileInputStream is = new FileInputStream(file_firmato);

		// The output is null, so the unwrapped content is not written anywhere. In nested mode it
		// is only held in memory.
		desecure(is, null, pilaRisultati,
				parameters.PAR_POLICY_FIRMA,
				parameters.PAR_POLICY_MARCA,
				null,
				parameters.SYSTEM_DATE,
				parameters.PAR_CHECKNESTEDSIGNATURES.equals("1") ? true : false,
				parameters.PAR_ENABLECRLCHECK.equals("1") ? true : false,
				parameters.PAR_CERTIFICATECHECK.equals("1") ? true : false,
				parameters.PAR_BASE64ALLOWED.equals("1") ? true : false,
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT,
				parameters.PAR_FORMATCHECK.equals("1") ? true : false,
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT,
				null);

		is.close();
	}


	/**
	 * This passes through to Verifyutil after filling in the default signature policy.
	 */
	public static void verifyAndCollectInfo(CMSSignedData signature, PilaRisultatiVerifica pilaRisultati,
			Date data, int verify_time, String pol_firma,
			String pol_marca, boolean check_crl, boolean controlla_certificato,
			int timestamp_must_be_present, boolean checkCadesFormat, int SigningTimeMustBePresent,
			Date signingtime, boolean[] ca_non_ok) throws Exception {

		// Only the signature policy gets a default. pol_marca is passed through as given.
		if(pol_firma == null)
			pol_firma = parameters.PAR_POLICY_FIRMA;

		Verifyutil.verifyAndCollectInfo(signature, pilaRisultati, 
				data, verify_time, pol_firma, pol_marca, 
				check_crl,  controlla_certificato,
				timestamp_must_be_present, checkCadesFormat,  
				SigningTimeMustBePresent, 
				signingtime, ca_non_ok);

	}


}
