/*
 * Verifies a time-stamped data container read by Bouncy Castle's CMSTimeStampedDataParser; each
 * constructor only builds the parser, and the content is read once into a byte array that later
 * calls reuse. validateAllTokens hashes that content with the container's imprint digest, checks
 * every token against it and through verifier.validaMarca, and stores per-token results, file name
 * and media type in the caller's RisultatiVerificaTSD. It then tries to unwrap the content as a
 * signed document with verifier.desecure, keeping the result in doc_senza_firma. getContent
 * returns null until getTimeStamps or validateAllTokens has run.
 */
package tsa;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerificaMarca;
import evvalio.VerifyChecksMarca;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;
import evvalio.verifier;

import exceptions.MalformedDataException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.cms.CMSTimeStampedDataParser;
import org.bouncycastle.tsp.cms.ImprintDigestInvalidException;
import org.bouncycastle.util.io.Streams;

/**
 * TSDVerifier: the class that executes a "detailed verification" of the tsd file
 */
public class TSDVerifier {
	
	CMSTimeStampedDataParser cmsTimeStampedData=null;
	byte[] content=null;// contenuto del tsd senza marche
	ByteArrayOutputStream doc_senza_firma=new ByteArrayOutputStream();
	public TimeStampToken[] getTimeStamps() throws Exception{
		// The content is drained first so the streaming parser has moved past it to the tokens.
		leggiContenuto();
		return cmsTimeStampedData.getTimeStampTokens();	
	}
	
	// il contenuto del parser si legge una volta sola: lo conserva in content
	private void leggiContenuto() throws Exception{
		if(content==null)content=Streams.readAll(cmsTimeStampedData.getContent());
	}
	
	public byte[] getContent(){return content;}
	public ByteArrayOutputStream getDocumentoSenzaFirma(){ return doc_senza_firma;}
	
	public TSDVerifier(String fileInput) throws Exception {
		byte[] baseData=util.getBytesFromFile(fileInput);
		
		cmsTimeStampedData=new CMSTimeStampedDataParser(baseData);
	}
	
	public TSDVerifier(byte[] baseData) throws Exception {
		
		cmsTimeStampedData=new CMSTimeStampedDataParser(baseData);
	}

	public TSDVerifier(InputStream baseData) throws Exception {
		
		cmsTimeStampedData=new CMSTimeStampedDataParser(baseData);
	}

	
	public void validateAllTokens(RisultatiVerificaTSD risultati,ByteArrayOutputStream baos) throws Exception {
		// Null policies fall back to the defaults in parameters, and the CRL check is on.
		validateAllTokens(risultati,null,null,true,baos);
	}
	public void validateAllTokens(RisultatiVerificaTSD risultati,String pol_firma,String pol_marca,boolean crlcheck, ByteArrayOutputStream baos) throws Exception {
		
		DigestCalculatorProvider digestCalculatorProvider = new BcDigestCalculatorProvider();

		leggiContenuto();
		
		DigestCalculator imprintCalculator = cmsTimeStampedData.getMessageImprintDigestCalculator(digestCalculatorProvider);

		// The digest covers the whole stored content, the same bytes each token's imprint must
		// match.
		Streams.pipeAll(new ByteArrayInputStream(content), imprintCalculator.getOutputStream());
		
		byte[] digest = imprintCalculator.getDigest();

		//process time-stamps
		TimeStampToken[] tokens = cmsTimeStampedData.getTimeStampTokens();
		// Throws before any field of risultati is touched, so an empty container leaves the
		// results as given.
		if (tokens.length==0) {throw new MalformedDataException("tsd senza timestamptoken");}
		
		// restituirà i verify check di ogni timestamp
		RisultatiVerificaMarca[] verificamarca=new RisultatiVerificaMarca[tokens.length];
		
		// setto a default i valori degli errori a 0
		risultati.getVerifyChecksTSD().setIntegrityCheck(0);
		// Both start at 0 and any token failing with a non-digest error sets them to 1; later
		// tokens never reset them.
		risultati.getVerifyChecksTSD().setIntegrityCodeCheck(0);	
		
			
		String info = null;
		// processa i TimeStamp
		for (int i = 0; i != tokens.length; i++)
		{
			RisultatiVerificaMarca risultatimarca=new RisultatiVerificaMarca();
			try {
				// Throws ImprintDigestInvalidException when the token's imprint differs from the
				// digest, which skips validaMarca for that token.
				cmsTimeStampedData.validate(digestCalculatorProvider, digest, tokens[i]);	
				ByteArrayInputStream origStream = new ByteArrayInputStream(tokens[i].getEncoded());
				
	
				// Runs only when the imprint matched, so the correspondence fields it filled are
				// then forced to 0. A null policy uses the parameters default; the flags are on
				// when the setting is "1".
				verifier.validaMarca(origStream, risultatimarca, (pol_marca==null?parameters.PAR_POLICY_MARCA:pol_marca), parameters.PAR_FORMATCHECK.equalsIgnoreCase("1"), parameters.PAR_CERTIFICATECHECK.equalsIgnoreCase("1"), crlcheck);
				
				// resetto a default i valori dei marche correpondece
				((VerifyChecksMarca)risultatimarca.getVerifyChecks()).setDocumentCorrespondenceCheck(0);	
				((VerifyChecksMarca)risultatimarca.getVerifyChecks()).setDocumentCorrespondenceCodeCheck(0);	
			}
			catch (ImprintDigestInvalidException e2) {
				((VerifyChecksMarca)risultatimarca.getVerifyChecks()).setDocumentCorrespondenceCheck(1);	
				((VerifyChecksMarca)risultatimarca.getVerifyChecks()).setDocumentCorrespondenceCodeCheck(parameters.DOCUMENT_CORRISPONDENCE_NOT_VERIFIED);		
			}
			catch (CMSException e) {
				e.printStackTrace();
				// A CMS error marks the whole container's integrity as failed and keeps the
				// message; the loop goes on with the next token.
				risultati.getVerifyChecksTSD().setIntegrityCheck(1);
				risultati.getVerifyChecksTSD().setIntegrityCodeCheck(parameters.TSD_OTHER_FORMAT_ERRORS);
				risultati.getVerifyChecksTSD().setOtherFormatCheck(e.getMessage());
			}
			catch (Exception e) {
				e.printStackTrace();
				risultati.getVerifyChecksTSD().setIntegrityCheck(1);
				risultati.getVerifyChecksTSD().setIntegrityCodeCheck(parameters.TSD_OTHER_FORMAT_ERRORS);
				risultati.getVerifyChecksTSD().setOtherFormatCheck(e.getMessage());
			}	
			// Filled on every path, so the array holds one result per token, in token order.
			verificamarca[i]=risultatimarca;
		}
		risultati.setRisultatiVerificaMarca(verificamarca);
		
		info=cmsTimeStampedData.getFileName();
		risultati.setFileName(info);
		utils.writeLog3("Nome file tsd: "+info);
		
		// info keeps the media type, which decides the label chosen if the content turns out
		// unsigned.
		info=cmsTimeStampedData.getMediaType();
		risultati.setMimeType(info);
		utils.writeLog3("Mime type file tsd: "+info);
		
		PilaRisultatiVerifica pila = new PilaRisultatiVerifica();
		
		//-------------------------------verifica firma ------------------------------------------------	
		try {
			ByteArrayInputStream bIn=new ByteArrayInputStream(content);
			// Reset so a repeated call does not append to the previous output.
			doc_senza_firma.reset();
			// A MalformedDataException from here is taken to mean the content is not a signed
			// file.
			verifier.desecure(bIn, doc_senza_firma, pila, (pol_firma==null?parameters.PAR_POLICY_FIRMA:pol_firma), (pol_marca==null?parameters.PAR_POLICY_MARCA:pol_marca), null, parameters.SYSTEM_DATE, parameters.PAR_CHECKNESTEDSIGNATURES.equals("1"), parameters.PAR_ENABLECRLCHECK.equals("1"), parameters.PAR_CERTIFICATECHECK.equals("1"), parameters.PAR_BASE64ALLOWED.equals("1"), parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, parameters.PAR_FORMATCHECK.equals("1"), parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT, null);
	
			if(baos!=null)doc_senza_firma.writeTo(baos);
			System.out.println("Verifica eseguita");
			risultati.setDocumento_con_firma(true);
			// Replaces the media type set earlier with a fixed label for signed content.
			risultati.setMimeType("file firmato pkcs7");
		} catch (exceptions.MalformedDataException e) {
			utils.writeLog4("\nIL FILE NON E' UN FILE FIRMATO");
			// Only when the container gave no media type; otherwise its own type stays.
			if(info==null)risultati.setMimeType("Documento non firmato. Tipo sconosciuto");
		}
		// Set on both paths, so an unsigned document leaves an empty signature stack.
		risultati.setRisultatiVerificaFirma(pila);
	}

}
