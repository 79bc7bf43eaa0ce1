/*
 * Reads the European list of trusted lists and, only after its signature verifies against a folder
 * of EU signing certificates, extracts the URL and certificates of each national list it points
 * to. main is a standalone tool that writes a status line and then one "state URL" line per nation
 * to a text file. leggiUrlTslEuropee does the same load and check for AggiornaCertStore but throws
 * on failure and returns the table. Status codes: 00 verified, 01 to 03 signature faults, 04 no
 * national URLs, 09 anything else.
 */
package tsl.batch;

import etsi.tsl.GestTSL;
import etsi.tsl.Parameters;
import etsi.tsl.TSLroot;

import exceptions.SchemaValidationException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class TSLEU extends TSLroot {

	public static void main(final String[] args) throws Exception {

		String err;
		int ret;

		// The four arguments are: EU list path, folder for national signing certificates, output
		// file, and EU signing certificate folder.
		if (args.length != 4) {
			usage();
			return;
		}

		final TSLEU tsleu = new TSLEU();
		GestTSL tsl = null;

		try{
			tsl =  GestTSL.getInstance(args[0]
					                  ,tsleu.getProvider()); 

		}catch(final SchemaValidationException e){
			err= "ERRORE DI VALIDAZIONE DEL DOCUMENTO " + args[0];
			System.out.println(err);
			return;
		}catch(final Exception e){
			err= "SI E' VERIFICATA LA SEGUENTE ECCEZIONE " + e.getMessage();
			System.out.println(err);
			return;
		}

		BufferedWriter out=null;
		
		// A nonzero code not matched below becomes a 09 message that carries the raw value.
		ret = tsl.verifyEUSignature(args[3]);
		err = "00 Verifica e lettura url tsl europea OK";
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

			default:
				if (ret != 0)
					err = "09 Eccezione: verifica della firma della tsl fallita (" + ret + ")";
		}

		// url e certificati solo da una tsl europea verificata
		final Hashtable hash_table = (ret == 0 ? tsl.getTSLNazioniUrlandCerts(args[1]) : new Hashtable());
		final Enumeration names = hash_table.keys();

		try {
			out = new BufferedWriter(new FileWriter(args[2]));			

			// The signature result is checked first, so an unverified list writes its error code
			// rather than 04, since its table is empty.
			if (ret != 0) {
				out.write(err);
			} else if (names==null || !names.hasMoreElements()){
				out.write("04 Lettura url tsl nazioni non riuscita");
			} else {
				String[] str = null;


				out.write(err);
				out.newLine();
				// Hashtable enumeration order is unspecified, so the nation lines appear in no
				// fixed order.
				while(names.hasMoreElements()) {
					final Object ob =names.nextElement();
					str = (String[])hash_table.get(ob);
					System.out.println("Letto " +  str[0] + ": " + str[1]);
					out.write(str[0] + " " + str[1]);
					out.newLine();
				} 
				System.out.println("Scritte le url delle tsl delle nazioni sul file " + args[2] + "\n");
			}

		} catch (final IOException e) {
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
		System.out.println("batch.TSLEU tsl_europea path_certificati_firma_tsl_nazioni nome_file_output path_certificati_firma_tsl_europea  ");
	}


	public void getTSLNazioniUrlandCerts(final String certs_dir) {
	}



	/**
	 * Unlike main, each verification failure becomes an exception whose message starts with the
	 * status code, so callers find 01, 02, 03 or 09 in the text.
	 */
	public Hashtable leggiUrlTslEuropee(final String tsl_eu, final String cartellacertificati, final String cartellasigningcertstsleu) throws Exception {

		String err;
		int ret;
		final TSLEU tsleu = new TSLEU();
		GestTSL tsl = null;

		try{
			tsl =  GestTSL.getInstance(tsl_eu
					                  ,tsleu.getProvider()); 
		}catch(final SchemaValidationException e){
			err= "ERRORE DI VALIDAZIONE DEL DOCUMENTO " + tsl_eu;
			System.out.println(err);
			throw e;
		}catch(final Exception e){
			err= "SI E' VERIFICATA LA SEGUENTE ECCEZIONE " + e.getMessage();
			System.out.println(err);
			throw e;
		}

		ret = tsl.verifyEUSignature(cartellasigningcertstsleu);
		err = "00 Verifica e lettura url tsl europea OK";
		switch (ret) {
			case Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED:
				err = "01 Firme multiple non ammesse";
				throw new Exception(err);

			case Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED:
				err = "02 Certificato di firma non ammesso";
				throw new Exception(err);

			case Parameters.ERR_VERIFY_SIGNATURE:
				err = "03 Verifica firma fallita";
				throw new Exception(err);

			default:
				if (ret != 0)
					throw new Exception("09 Eccezione: verifica della firma della tsl fallita (" + ret + ")");
		} 


		return tsl.getTSLNazioniUrlandCerts(cartellacertificati);
	} // end of leggiUrlTslEuropee()

} // end of TSLEU
