package tsl.batch;

import evvalio.util;

import etsi.tsl.GestTSL;
import etsi.tsl.Parameters;
import etsi.tsl.TSLroot;

import exceptions.SchemaValidationException;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileWriter;

/**
 * Command-line entry that checks the signature of a national TSL and saves the CA certificates it
 * lists.
 */
public class TSLStatoEU extends TSLroot {

	
	/**
	 * Arguments are 0 the TSL file, 1 the signing certificate path, 2 the certificate output
	 * directory, 3 the state and 4 the response file. verifyNationSignature takes the state before
	 * the certificate path. With fewer than five arguments only usage is printed and no file is
	 * written.
	 */
	public static void getTSLCertsStatoEU (String args[]) throws Exception
	{ 		
		TSLStatoEU tsleu = new TSLStatoEU();
		
		if (args.length < 5)
		{
			usage();
			return;
		}
		
		GestTSL tsl = null;
		try
		{
			// If the TSL cannot be loaded, only the console gets a message and no response file is
			// created.
			tsl = GestTSL.getInstance(args[0], tsleu.getProvider());
		}
		catch (SchemaValidationException e)
		{
			System.out.println("ERRORE DI VALIDAZIONE DEL DOCUMENTO "+args[0]);
			return;
		}
		catch (Exception e)
		{
			System.out.println("SI E' VERIFICATA LA SEGUENTE ECCEZIONE "+e.getMessage());
			return;
		}
		
		int ret = 0;
		String messaggio = "";
		byte[] buffer = null;
		try
		{
			// The signature is checked on the raw file bytes, which are read apart from the
			// instance parsed above.
			buffer = util.getBytesFromFile(args[0]);
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			// Eseguo la verifica della tsl dello stato
			ret = tsl.verifyNationSignature(bais, args[3], args[1]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception becomes ECCEZIONE so that the switch reports it with its message.
			ret = Parameters.ECCEZIONE;
			messaggio = e.getMessage();
		}
		
		String err = "00 Verifica e lettura url tsl nazione OK";
		switch(ret)
		{
			case Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED : err="01 Firme multiple non ammesse";
			break;
			case Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED : err="02 Certificato di firma non corrispondente";
			break;
			case Parameters.ERR_VERIFY_SIGNATURE : err="03 Verifica firma fallita";
			break;
			case Parameters.ERR_NO_SIGNATURE_IN_TSL : err="04 LaTSL non e' firmata";
			break;
			case Parameters.ECCEZIONE : err="09 Eccezione: verifica della firma della tsl fallita: "+messaggio;
			break;
			// Unknown non-zero results still count as failures and show their number, e.g. a
			// result of 7 prints "... fallita (7)".
			default : if (ret != 0) err="09 Eccezione: verifica della firma della tsl fallita ("+ret+")";
		}

		System.out.println(err);
		
		BufferedWriter out = null;
		try
		{
			//Scrivo il file di risposta
			out = new BufferedWriter(new FileWriter(args[4]));
		
			// On failure the response file holds only the coded error line and no certificates are
			// saved.
			if (ret != 0)
			{
				out.write(err);
				out.newLine();
			}

			// Returning here still runs finally, which closes the file.
			if (ret != 0)
				return;
			
			try
			{				
				tsl.printInfoandSaveCertificates(args[2], null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				String errore = "09 Eccezione: lettura dei certificati della tsl fallita";
				out.write(errore);
				// The file is left with this single error line and no success line follows.
				return;
			}
		
			// This line has no trailing newline, so a successful run gives a one-line file.
			out.write("00 scarico dei certificati delle CA della tsl "+args[0]+" OK");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String errore = "09 Eccezione: lettura dei certificati della tsl fallita";
			// If this write fails too, its IOException leaves the method after finally has run.
			if (out != null)
				out.write(errore);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (Exception e2)
			{
				//ignora
			}
		}
	}

	public static void main(String args[]) throws Exception
	{
		getTSLCertsStatoEU(args);
	}

	
	/**
	 * Utilizzo del programma:  batch.TSLStatoEU tsl_nazione path_certificato_firma_tsl_nazione path_certificati_nazione stato nome_file_output
	 */
	public static void usage()
	{
		System.out.println("batch.TSLStatoEU tsl_nazione path_certificato_firma_tsl_nazione path_certificati_nazione stato nome_file_output");
	}


	
	/**
	 * This follows the command-line flow, but verification failures are thrown as an Exception
	 * carrying the coded message. Load and certificate save failures are only printed. With
	 * esegui_verifica_firma false, certificates are saved with no signature check.
	 */
	public static void getCertsStatoEU(String tsl_path, String stato, String certificati_dir, String ca_dir, boolean esegui_verifica_firma) throws Exception
	{ 		
		TSLStatoEU tsleu = new TSLStatoEU();
		
		GestTSL tsl = null;
		try
		{
			tsl = GestTSL.getInstance(tsl_path, tsleu.getProvider());
		}
		catch (SchemaValidationException e)
		{
			System.out.println("ERRORE DI VALIDAZIONE DEL DOCUMENTO "+tsl_path);
			return;
		}
		catch (Exception e)
		{
			System.out.println("SI E' VERIFICATA LA SEGUENTE ECCEZIONE "+e.getMessage());
			return;
		}
		
		int ret = 0;
		String messaggio = "";
		byte[] buffer = null;
			if (esegui_verifica_firma)
			{
				try
				{
					buffer = util.getBytesFromFile(tsl_path);
					ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
					// Eseguo la verifica della tsl dello stato
					ret = tsl.verifyNationSignature(bais, stato, certificati_dir);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					ret = Parameters.ECCEZIONE;
					messaggio = e.getMessage();
				}
				
				String err = "00 Verifica e lettura url tsl nazione OK";
				switch(ret)
				{
					// Each failure throws instead of breaking, so ret is 0 whenever execution gets
					// past this switch.
					case Parameters.ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED : err="01 Firme multiple non ammesse";
					throw new Exception(err);
					case Parameters.ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED : err="02 Certificato di firma non corrispondente";
					throw new Exception(err);
					case Parameters.ERR_VERIFY_SIGNATURE : err="03 Verifica firma fallita";
					throw new Exception(err);
					case Parameters.ERR_NO_SIGNATURE_IN_TSL : err="04 LaTSL non e' firmata";
					throw new Exception(err);
					case Parameters.ECCEZIONE : err="09 Eccezione: verifica della firma della tsl fallita: "+messaggio;
					throw new Exception(err);
					default : if (ret != 0) throw new Exception("09 Eccezione: verifica della firma della tsl fallita ("+ret+")");
				}
			}//end if 		
			
			try
			{				
				if (ret != 0)
					return;
				tsl.printInfoandSaveCertificates(ca_dir, null);
				System.out.println("00 scarico dei certificati delle CA della tsl "+tsl_path+" OK");				
			}
			catch (Exception e)
			{
				e.printStackTrace();
				String errore = "09 Eccezione: lettura dei certificati della tsl fallita";
				System.out.println(errore);
			}
	}
	
}
