/*
 * Updates a CA certificate store from the command line. main loads the environment properties,
 * then aggiorna makes sure the store folder exists and takes the store from CertStorePool, or
 * creates a new CertsStore when the pool returns null. It initialises the store, loads its
 * certificates with the password, adds either a folder or a single file of certificates, saves
 * with the same password and logs the resulting index size.
 */
package batch;

import certstore.CertStorePool;
import certstore.CertsStore;
import certstore.IndexTable;

import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;

import java.io.File;
import java.util.Vector;

public class AggiornaCertStore 
{ 
	public static void aggiorna(String dir_certstore, String dir_certs_to_add, String password_cs) throws Exception
	{
		initEnv CT = new initEnv();
		CertsStore cs = null;
		
		// With dir_certstore "CNIPA" the folder is PAR_CERTSSTORE + "/CA/CNIPA".
		File f = new File(parameters.PAR_CERTSSTORE + "/CA/" + dir_certstore);
		// se la cartella certstores/CA/dir_certstore non esiste la crea
		  if (!f.exists()) 
		  {
		      f.mkdirs();
		      utils.writeLog3("creata la cartella del CertStore " + parameters.PAR_CERTSSTORE + "/CA/" + dir_certstore);
		  }
		cs = CertStorePool.getCertStore(dir_certstore);
		if (cs == null)
		{
			cs = new CertsStore(dir_certstore);
			utils.writeLog4("Created new CertStore " + cs.getCartella());
		}
		IndexTable index = cs.getIndex();
		int count = 0;
		if (index == null)
			utils.writeLog4("NO CERTIFICATES IN " + cs.getCartella());
		
		cs.init();
		Vector errori = new Vector();
		cs.loadCA(password_cs); // carica i certificati
	    	
	    	// isDirectory is false both for a plain file and for a path that does not exist, so
	    	// either case goes to addFile.
	    	File fdtemp = new File(dir_certs_to_add);
	    	// se cartella in: aggiunge tutti i certificati 
	    	if (fdtemp.isDirectory())
	    	{
	    		utils.writeLog4("\nadding certificates in " + dir_certs_to_add + " to " + dir_certstore + "....");
	    		cs.addAll(dir_certs_to_add, "0", errori);
	    	}
	    	// se certificato: aggiunge il certificato
	    	else
	    	{
	    		utils.writeLog4("\nadding certificate " + dir_certs_to_add + "....");
	    		cs.addFile(dir_certs_to_add, "0");
	    	}
		    cs.Save("0", password_cs);
		    // The index is read again after saving, since the one taken before init may have been
		    // null.
		    index = cs.getIndex();
	    	count = index.getSize();
	    	
	    	cs.Save("0", password_cs);
	    	utils.writeLog4("Certstore is updated");
	    	count = index.getSize();
	    	utils.writeLog3(count + " ELEMENTS PRESENT IN " + cs.getCartella());
	    }
	    
	    public static void main(String[] args) throws Exception
	    {
	    	// With fewer than five arguments, main prints the usage and returns without opening
	    	// any store.
	    	if (args.length < 5)
	    	{
	    		System.out.println("wrong number of parameters. Correct syntax: ");
	    		System.out.println("DIR_CERTSTORE DIR_CERTS_TO_ADD PASSWORD_CERTSTORE PATH_EVVALIO.PROPERTIES PATH_POLICY.PROPERTIES");
	    		System.out.println("example:  CNIPA cnipa_tmp 1234 conf/Evvalio.properties conf/Policy.properties ");
	    		return;
	    	}
	    	// The properties are loaded first because aggiorna reads parameters.PAR_CERTSSTORE to
	    	// build the store path.
	    	initEnv.loadEnv(args[3]);
	    	aggiorna(args[0], args[1], args[2]);
	    }
};
