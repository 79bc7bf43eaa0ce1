/*
 * Command-line batch that loads a trusted list, checks its Italian signature, extracts its CNS
 * certificates into a folder and merges them into a named certificate store. Arguments are
 * positional: args[0] is the list path, args[1] the store folder name (upper-cased for lookup),
 * args[2] the extraction folder and args[3] the properties file. args[4] and args[5] go to
 * CertStorePool.load, and args[5] is also given to Save. The steps run in a fixed order: load
 * list, load environment, verify, extract, load pool, merge, save. Load, verification and lookup
 * failures print a message and return instead of throwing.
 */
package tsl.batch;

import certstore.CertStorePool;
import certstore.CertsStore;
import certstore.IndexTable;

import evvalio.initEnv;
import evvalio.parameters;

import etsi.tsl.GestTSL;
import etsi.tsl.Parameters;
import etsi.tsl.TSLroot;

import exceptions.SchemaValidationException;

import java.io.File;
import java.security.Provider;
import java.util.Iterator;
import java.util.Vector;

public class AggiornaCNSdaTSL extends TSLroot {


	public static void main(String[] args) throws Exception {

		AggiornaCNSdaTSL aggiornaCNSdaTSL = new AggiornaCNSdaTSL();
		GestTSL tsl = null;
		int ret = 0;
		String err = "";
		File fd=null;

		Provider provider = aggiornaCNSdaTSL.getProvider();
	
		// Loading failures split into schema-validation errors, reported with the document path,
		// and any other exception, reported with its message; both end the run.
		try{
			tsl =  GestTSL.getInstance(args[0]
					                  ,provider); 
		 }catch(SchemaValidationException e){
			err= "ERRORE DI VALIDAZIONE DEL DOCUMENTO " + args[0];
			System.out.println(err);
			return;
		}catch(Exception e){
			err= "SI E' VERIFICATA LA SEGUENTE ECCEZIONE " + e.getMessage();
			System.out.println(err);
			return;
		}
	
		initEnv ie = new initEnv();
	
		// The properties file is mandatory
		initEnv.loadEnv(args[3]);
		// Zero means verified. A nonzero code not listed below keeps the 00 text, but the ret != 0
		// check still stops the run.
		ret = tsl.verifyITSignature();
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
		} // switch
		System.out.println(err);
		if (ret != 0) {
			return ;
		}


		fd= new File(args[2]);
	
		// mkdir creates only the last level, so the parent of args[2] must already exist; an
		// existing folder is reused with whatever files it already holds.
		if (!fd.exists()){
			fd.mkdir();	
		}
	
		err= "Estrazione dei certificati dalla TSL in corso....";
		System.out.println(err);
		tsl.printInfoandSaveCertificates(args[2], "CNS");
		CertsStore c = null;
		// The pool must be loaded before getCertStore, which yields null for a folder name that
		// the loaded policy does not declare.
		CertStorePool.load(args[5], args[4], false);


		err= "Aggiornamento di " + parameters.PAR_CERTSSTORE + "/CA/" + args[1]+ " in corso a partire dai certificati in "+args[2] + "............................";
		System.out.println(err);
	
		c = CertStorePool.getCertStore(args[1].toUpperCase());
	
		if (c==null){
			err= "Cartella del Certstore " + args[1].toUpperCase() + " non prevista nel file Policy.properties";
			System.out.println(err);
			return;
		}

		IndexTable index = c.getIndex() ;
		int count=0;


		// The index reference is read before init; a null index stops the run before any
		// certificate is added.
		c.init();
		if (index == null){
			err= "index null";
			System.out.println(err);
			return;
		}else{
			count = index.getSize();
		}

		err= "Numero di elementi in " + c.getCartella()+ " prima dell'aggiornamento: " + count;
		System.out.println(err);


		Vector errori = new Vector();
		// A nonzero result prints every message collected in errori; on success the count shown is
		// the index size after the merge.
		ret = c.addAll(args[2], "0", errori);
		index = c.getIndex();
		count = index.getSize();
		if (ret!=0){
			err= "Sono stati riscontrati i seguenti errori: ";
			System.out.println(err);
			Iterator iter = errori.iterator();
			while (iter.hasNext()){			
				err= (String)iter.next();
				System.out.println(err);
			}
		}else{
			err= "Aggiunti " + count + " certificati con successo";
			System.out.println(err);
		}		
		index = c.getIndex();
		count = index.getSize();

		// Save uses args[5], the same value passed as the first argument of CertStorePool.load.
		c.Save("0", args[5]);
		count = index.getSize();

		err= "Numero di elementi in " + c.getCartella()+ " dopo l'aggiornamento: " + count;
		System.out.println(err);
	}


} // end of AggiornaCNSdaTSL
