/*
 * Verifies the digital signatures embedded in a PDF. The document is loaded into memory with
 * PDFBox, and signature fields are collected from the AcroForm tree, descending into nested
 * fields. For each filled field, the signature blob and the bytes it covers are extracted and
 * handed to verifier.streamDetachedDesecure, along with the caller's shared PilaRisultatiVerifica.
 * The file-name overload only opens a stream and delegates to the stream overload. getRevision and
 * getBytes are byte-copy helpers over ByteRange-style offsets.
 */
package pdfsign;

import evvalio.PilaRisultatiVerifica;
import evvalio.parameters;
import evvalio.utils;
import evvalio.verifier;

import exceptions.MalformedDataException;
import exceptions.NoSignaturesException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSeedValue;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class Verifier {
	/**
	 * Implementazione di decodifica PDF esplicita
	 * 
	 * @param signed_file_name
	 * @param risultati
	 * @param pol_firma
	 * @param data
	 * @param rif_date
	 * @param check_crl
	 * @param controlla_certificato
	 * @param formatcheck
	 * @param SigningTimeMustBePresent
	 * @throws Exception
	 */
	public static void desecure(String signed_file_name, PilaRisultatiVerifica risultati,
			String pol_firma, java.util.Date data, int rif_date, boolean check_crl, boolean controlla_certificato,
			boolean formatcheck, int SigningTimeMustBePresent) throws Exception {
		InputStream signed_stream = null;
		// The stream is opened before the try, so if opening fails there is nothing to close and
		// the exception propagates directly.
		signed_stream = new FileInputStream(signed_file_name);
		try {
			desecure(signed_stream, risultati, pol_firma, data, rif_date, check_crl, controlla_certificato, formatcheck,
					SigningTimeMustBePresent);
		} finally {
			if (signed_stream != null) {
				try {
					// Errors from close are swallowed, so an exception thrown by the verification
					// is the one that reaches the caller.
					signed_stream.close();
				} catch (Exception e) {
				}
				;
			}
		}
	}

	/**
	 * Implementazione di decodifica PDF esplicita
	 * 
	 * @param infile
	 * @param risultati
	 * @param pol_firma
	 * @param data
	 * @param rif_date
	 * @param check_crl
	 * @param controlla_certificato
	 * @param formatcheck
	 * @param SigningTimeMustBePresent
	 * @throws Exception
	 */
	public static void desecure(InputStream infile, PilaRisultatiVerifica risultati,
			String pol_firma, java.util.Date data, int rif_date, boolean check_crl, boolean controlla_certificato,
			boolean formatcheck, int SigningTimeMustBePresent) throws Exception {
		java.io.ByteArrayInputStream bais = null;
		java.io.ByteArrayInputStream bais_signature = null;
		java.io.ByteArrayInputStream bais_content = null;
		String msg = "";
		PDDocument document = null;
		try {
			// The whole PDF must sit in a ByteArrayInputStream because it is read several times:
			// once by PDDocument.load, then twice per signature after reset(). Any other stream is
			// read fully into a new byte array first.
			if (infile instanceof java.io.ByteArrayInputStream) {
				bais = (java.io.ByteArrayInputStream) infile;
			} else if (infile instanceof java.io.InputStream) {
				byte[] buff = evvalio.util.getBytesFromIs(infile, 0);
				bais = new java.io.ByteArrayInputStream(buff);
			} else {
				msg = "InputStream class not supported ";
				msg += infile.getClass().toString();
				throw new Exception(msg);
			}
			// Creiamo un pdf
			try {
				// A parse failure is reported as MalformedDataException, distinct from the
				// NoSignaturesException thrown below for a readable PDF without signature fields.
				document = PDDocument.load(bais);
			} catch (java.io.IOException ioe) {
				throw new MalformedDataException("Formato del documento non riconosciuto");
			}
			// Cerchiamo la firme
			List<PDSignatureField> signatures = findSignatures(document);
			// Numero di firme
			int numsig = signatures.size();
			msg = "Number of Signature Fields: " + numsig;
			utils.writeLog4(msg);
			// The count includes empty signature fields, which are only skipped later. A PDF whose
			// signature fields are all unsigned passes this check and verifies nothing.
			if (numsig == 0) {
				throw new NoSignaturesException("L'elemento selezionato non presenta alcuna firma");
			}
			// Analizziamo ogni singola firma
			for (int k = numsig - 1; k >= 0; k--) {
				PDSignatureField field = signatures.get(k);
				// Recuperiamo i seed
				PDSeedValue seed = field.getSeedValue();
				msg = "Seed: " + seed;
				utils.writeLog4(msg);
				// Recuperiamo il partial name
				String spn = field.getPartialName();
				msg = "Signature Partial Name: " + spn;
				utils.writeLog4(msg);
				// Recuperiamo la firma
				PDSignature signature = field.getSignature();
				if (signature != null) {
					msg = "Found Signature Field with name: " + spn;
					utils.writeLog3(msg);
					String name = signature.getName();
					utils.writeLog3("Name: " + name);
					String filter = signature.getFilter();
					utils.writeLog3("Filter: " + filter);
					String subfilter = signature.getSubFilter();
					utils.writeLog3("Subfilter: " + subfilter);
					String reason = signature.getReason();
					utils.writeLog3("Reason: " + reason);
					// Recuperiamo il ByteRange
					int[] byterange = signature.getByteRange();
					// ByteRange holds offset/length pairs. For [0, 840, 960, 240] the signed bytes
					// are 0..839 and 960..1199, and br receives the four values as Longs. An array
					// of odd length throws ArrayIndexOutOfBoundsException at byterange[j + 1].
					ArrayList<Long> br = new ArrayList<Long>();
					for (int j = 0; j < byterange.length; j += 2) {
						utils.writeLog4("ByteRange: " + byterange[j] + " - " + byterange[j + 1]);
						br.add(new Long(byterange[j]));
						br.add(new Long(byterange[j + 1]));
					}
					// Recuperiamo la firma come p7m
					// Bisogna riportare il buffer all'inizio
					bais.reset();
					byte[] p7m = null;
					try {
						// Any failure reading the contents is logged and rethrown as a generic
						// Exception, which ends the whole method; signatures not yet visited are
						// not checked.
						p7m = signature.getContents(bais);
					} catch (Exception ioe) {
						ioe.printStackTrace();
						utils.writeLog2(ioe.getMessage());
						String errMsg = "Impossibile analizzare la firma: errore nella lettura della firma";
						throw new Exception(errMsg);
					}
					if (p7m == null) {
						String errMsg = "Impossibile analizzare il documento: firma non valorizzata";
						utils.writeLog2(errMsg);
						throw new Exception(errMsg);
					}
					utils.writeLog4("P7m lenght: " + p7m.length);
					bais_signature = new ByteArrayInputStream(p7m);
					// Bisogna riportare il buffer all'inizio
					bais.reset();
					byte[] signed_content = null;
					try {
						signed_content = signature.getSignedContent(bais);
						utils.writeLog4("Signed Content lenght: " + signed_content.length);
					} catch (Exception ioe) {
						utils.writeLog2(ioe.getMessage());
						throw new Exception("Impossibile analizzare la firma: " + ioe.getMessage());
					}
					bais_content = new ByteArrayInputStream(signed_content);
					// Recuperiamo il PAdES
					boolean bCAdES = false;
					// bCAdES is true only for ETSI.CAdES.detached. Every other subfilter, an
					// unknown one or a missing one leaves it false.
					if (subfilter != null) {
						if (subfilter.equalsIgnoreCase(PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName())) {
							utils.writeLog3("Subfilter PAdES: " + PDSignature.SUBFILTER_ETSI_CADES_DETACHED.getName());
							bCAdES = true;
						} else if (subfilter.equalsIgnoreCase(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.getName())) {
							utils.writeLog3("Subfilter PKCS7: " + PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.getName());
							bCAdES = false;
						} else if (subfilter.equalsIgnoreCase(PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.getName())) {
							utils.writeLog3("Subfilter: " + PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.getName());
							bCAdES = false;
						} else if (subfilter.equalsIgnoreCase(PDSignature.SUBFILTER_ADBE_PKCS7_SHA1.getName())) {
							utils.writeLog3("Subfilter: " + PDSignature.SUBFILTER_ADBE_PKCS7_SHA1.getName());
							bCAdES = false;
						} else {
							utils.writeLog3("Unknown Subfilter: " + subfilter);
							bCAdES = false;
						}
					}
					// Controlliamo il signing time
					Calendar signingTime = null;
					Date time = null;
					signingTime = signature.getSignDate();
					// The sign date is optional in the signature dictionary; when it is absent,
					// time stays null and null is passed on.
					if (signingTime != null) {
						time = signingTime.getTime();
						utils.writeLog3("Signing time nel pdf: " + signingTime.getTime());
					}
					// The timestamp policy and the timestamp-required setting come from parameters
					// rather than from the caller. The ByteRange list and the CAdES flag travel
					// with the extracted streams.
					verifier.streamDetachedDesecure(bais_signature, bais_content, risultati, pol_firma,
							parameters.PAR_POLICY_MARCA, data, rif_date, check_crl, controlla_certificato,
							parameters.PAR_TIMESTAMP_MUST_BE_PRESENT, formatcheck, SigningTimeMustBePresent, time, br,
							bCAdES, true);
				} else {
					// Unsigned fields are only logged, and the loop moves on.
					msg = "Found Empty Signature Field with name: " + spn;
					utils.writeLog3(msg);
				}
			}
		} finally {
			// Runs even when verification throws. A ByteArrayInputStream supplied by the caller is
			// closed here too, since bais is that same object.
			if (document != null) {
				document.close();
			}
			if (bais != null) {
				bais.close();
			}
		}
	}

	/**
	 * 
	 * @param signature
	 * @param content
	 * @param risultati
	 * @param pol_firma
	 * @param data
	 * @param check_crl
	 * @param controlla_certificato
	 * @param formatcheck
	 * @param SigningTimeMustBePresent
	 * @param signingtime
	 * @param br
	 * @param verifica_cades_consentita
	 * @throws Exception
	 */
	private static void verify(InputStream signature, InputStream content, PilaRisultatiVerifica risultati,
			String pol_firma, java.util.Date data, boolean check_crl, boolean controlla_certificato,
			boolean formatcheck, int SigningTimeMustBePresent, java.util.Date signingtime, ArrayList<Long> br,
			boolean verifica_cades_consentita) throws Exception {
		// The caller's check_crl and controlla_certificato are reassigned inside the argument list
		// to whether parameters.PAR_ENABLECRLCHECK and PAR_CERTIFICATECHECK equal "1". The
		// timestamp policy is null, the date mode is parameters.SYSTEM_DATE and the timestamp
		// setting is the literal 3.
		verifier.streamDetachedDesecure(signature, content, risultati, pol_firma, null, data, parameters.SYSTEM_DATE,
				check_crl = parameters.PAR_ENABLECRLCHECK.equals("1") ? true : false,
				controlla_certificato = parameters.PAR_CERTIFICATECHECK.equals("1") ? true : false,
				3, formatcheck,
				SigningTimeMustBePresent, signingtime, br, verifica_cades_consentita, true);
	}

	public static void getRevision(byte[] source, ArrayList<Long> byteRange, OutputStream os) throws IOException {
		// Writes each segment of source to os in list order, reading pairs as offset and length to
		// match os.write(buf, off, len). For [0, 840, 960, 240] it writes 840 bytes from 0, then
		// 240 bytes from 960. The list must hold an even count.
		int size = byteRange.size();
		for (int i = 0; i < size; i += 2) {
			int srcBegin = byteRange.get(i).intValue();
			int srcEnd = byteRange.get(i + 1).intValue();
			os.write(source, srcBegin, srcEnd);
		}
	}

	private static void getBytes(byte[] source, int srcBegin, int srcEnd, byte[] destination, int dstBegin) {
		// srcEnd is exclusive: arguments (10, 14) copy the 4 bytes source[10..13] into destination
		// starting at dstBegin.
		System.arraycopy(source, srcBegin, destination, dstBegin, srcEnd - srcBegin);
	}

	/**
	 * 
	 * @param document
	 * @return
	 * @throws IOException
	 */
	private static List<PDSignatureField> findSignatures(PDDocument document) throws IOException {
		List<PDSignatureField> signatures = new ArrayList<PDSignatureField>();
		PDAcroForm acroForm = document.getDocumentCatalog().getAcroForm();
		// Without an AcroForm the empty list is returned, and desecure then raises
		// NoSignaturesException.
		if (acroForm == null) {
			return signatures;
		} else {
			// Top-level signature fields are added directly, and non-terminal fields are searched
			// through the overload. Results are appended in depth-first order, and other terminal
			// fields are only logged.
			for (PDField field : acroForm.getFields()) {
				if (field instanceof PDSignatureField) {
					utils.writeLog3("Adding Acroform Signature");
					signatures.add((PDSignatureField) field);
				} else {
					utils.writeLog3(field.getClass().getName());
					if (field instanceof PDNonTerminalField) {
						PDNonTerminalField nonTerminalField = (PDNonTerminalField) field;
						findSignatures(nonTerminalField, signatures);
					}
				}
			}
			return signatures;
		}
	}

	/**
	 * 
	 * @param field
	 * @param signatures
	 * @throws IOException
	 */
	private static void findSignatures(PDNonTerminalField field, List<PDSignatureField> signatures) throws IOException {
		// Recurses depth-first into nested non-terminal fields, appending to the same list the
		// caller passed in. A null or empty child list adds nothing.
		List<PDField> children = field.getChildren();
		if (children != null && !children.isEmpty()) {
			for (int i = 0; i < children.size(); i++) {
				PDField ch = children.get(i);
				if (ch instanceof PDSignatureField) {
					utils.writeLog3("Adding Acroform Signature from child");
					signatures.add((PDSignatureField) ch);
				} else if (ch instanceof PDNonTerminalField) {
					PDNonTerminalField nnt = (PDNonTerminalField) ch;
					findSignatures(nnt, signatures);
				}
			}
		}
	}
}
