/*
 * Wraps one loaded Italian trusted list and exposes its pointer to the European list and the EU
 * signing certificates it carries. The constructor loads the document once into tsl, and the other
 * instance methods reuse that object. main is a standalone tool that writes a status line and the
 * EU address to a file. leggiUrlTslEuropeaDaTslIT, used by AggiornaCertStore, verifies the
 * signature and throws instead of writing.
 */
package tsl.batch;

import etsi.tsl.GestTSL;
import etsi.tsl.Parameters;
import etsi.tsl.TSLroot;

import exceptions.SchemaValidationException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.Provider;

public class TSLIT extends TSLroot 
{

	/**
	 * Set only by the constructor; package-private, so main reaches it directly.
	 */
	GestTSL tsl = null;

	/**
	 * Both failure kinds print a stack trace and a message, then rethrow, so a TSLIT is never
	 * returned without a loaded list.
	 */
	public TSLIT(final String tsl_it) throws Exception
	{
		try{
			final Provider provider = getProvider();
			tsl =  GestTSL.getInstance(tsl_it
					                  ,provider); 

		}catch(final SchemaValidationException e) {
			e.printStackTrace();
			final String err= "ERRORE DI VALIDAZIONE DEL DOCUMENTO " + tsl_it;
			System.out.println(err);
			throw e;
		}catch(final Exception e){
			e.printStackTrace();
			final String err= "SI E' VERIFICATA LA SEGUENTE ECCEZIONE " + e.getMessage();
			System.out.println(err);
			throw e;
		}
	} // end of TSLIT()

	public static void main(final String[] args) throws Exception 
	{


		String err;
		int ret;
		final String tsleuropea = "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml";

		// Two arguments: the Italian list path and the output file.
		if (args.length < 2) {
			usage();
			return;
		}

		final TSLIT tslit = new TSLIT(args[0]);

		ret = tslit.tsl.verifyITSignature();
		err = "00 Verifica e lettura url tsl italiana OK";
		switch (ret) {
			case Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED:
				err = "01 Firme multiple non ammesse";
				break;

			case Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED:
				err = "02 Certificato di firma non ammesso";
				break;

			case Parameters.ERR_VERIFY_SIGNATURE:
				err = "03 Verifica firma fallita";
				break;
		 
			case Parameters.INTERNAL_ERROR:
				err = "04 Errore interno";
				break;

			default:
				if (ret != 0)
					err = "09 Eccezione: verifica della firma della tsl fallita (" + ret + ")";
		} // switch

		// The pointer is read even when verification failed; together with ret it decides what
		// gets written below.
		final String tsl_urls = tslit.tsl.getPointersToOtherTSL();

		BufferedWriter out=null;
		try {

			out = new BufferedWriter(new FileWriter(args[1]));			

			// A missing pointer writes 04 even when the signature also failed; the address is
			// written only when both checks succeed.
			if (tsl_urls == null || tsl_urls.equals("")){
				out.write("04 Lettura url tsl europea non riuscita");
			} else {
				if (ret != 0) {
					out.write(err);
				} else {
					out.write(err);
					out.newLine();
					out.write(tsl_urls);
					out.newLine();

					System.out.println("Individuata la url della tsl europea: " + tsl_urls);
				}
			}

		} catch (final IOException e1) {
			System.out.println("Exception ");
			err = "09 Eccezione";
			if (out != null) {
				out.write(err);
			}

		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (final Exception e){}

		} // try


	} // end of main


	public static void usage() {
		System.out.println("Errore sintassi: batch.TSLIT tsl_italiana  nome_file_output  ");
	}



	/**
	 * Hands the target folder to the loaded list; AggiornaCertStore later passes the same folder
	 * to leggiUrlTslEuropee for the EU signature check.
	 */
	public void leggiCertsTslEuropeaDaTslIT(final String pathSignCertsTslEu) throws Exception 
	{
		tsl.getCertsTslEuropeaDaTslIT(pathSignCertsTslEu);
	} // end of leggiCertsTslEuropeaDaTslIT()

	/**
	 * Returns the pointer only for a verified list; any status other than 00 is thrown with its
	 * text, e.g. a failed signature throws "03 Verifica firma fallita".
	 */
	public String leggiUrlTslEuropeaDaTslIT() throws Exception 
	{
		String tsleuropea = "";

		final int ret = tsl.verifyITSignature();
		String err = "00 Verifica e lettura url tsl italiana OK";
		switch (ret) {
			case Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED:
				err = "01 Firme multiple non ammesse";
				break;

			case Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED:
				err = "02 Certificato di firma non ammesso";
				break;

			case Parameters.ERR_VERIFY_SIGNATURE:
				err = "03 Verifica firma fallita";
				break;

			case Parameters.INTERNAL_ERROR:
				err = "04 Errore interno";
				break;

			default:
				if (ret != 0)
					err = "09 Eccezione: verifica della firma della tsl fallita (" + ret + ")";
		} // switch

		if (!err.startsWith("00")) {
			throw new Exception(err);
		}

		final String tsl_urls = tsl.getPointersToOtherTSL();
		if (tsl_urls == null || tsl_urls.equals("")) {
			throw new Exception("04 Lettura url tsl europea non riuscita");
		} else {
			tsleuropea = tsl_urls;
		} 

		return tsleuropea;
	}

}
