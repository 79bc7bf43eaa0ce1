/*
 * Checks the integrity of every certificate store folder found under a base directory. main loads
 * the environment from the second argument and the providers, then loads the policy file and its
 * stores, and passes the first argument to print. print goes through each subfolder of <base>/CA,
 * finds the loaded store by the folder's uppercase name, and logs OK when checkIntegrityCartella
 * returns 0 and KO otherwise.
 */
package batch;

import certstore.CertStorePool;
import certstore.CertsStore;

import evvalio.initEnv;
import evvalio.utils;

import java.io.File;

public class CheckIntegrityCertStore 
{
	public static void main(String[] args) throws Exception
	{
    	CheckIntegrityCertStore eseguiCertStore = new CheckIntegrityCertStore();
		initEnv CT = new initEnv();
		System.out.println("Initializing environment....");
		
		// inizializza l'ambiente
		initEnv.loadEnv(args[1]); 
		// load dei provider
		initEnv.loadProvider();

		try
		{
			// load del certstore
			CertStorePool.load(args[3], args[2], false); 
			print(args[0]);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("ERROR WHILE INITIALIZING CERTSTORE");
		}
		
	}


  
	public static void print(String certstore) throws Exception
	// certstore = cartella base dei certstore
	{
		
		File fd = new File(certstore + "/CA");
		String[] filenames = fd.list(); 
		// File.list returns null when the path is not a readable directory.
		if (filenames == null)
		{
			utils.writeLog2(certstore + "/CA is empty");
			return;
		}
		int size = filenames.length;
		CertsStore cs = null;
		for (int i=0; i<size; i++)
		{
			File fd2 = new File(certstore + "/CA/" + filenames[i]);
			String[] files_in_certstore = fd2.list();
			if (files_in_certstore == null)
				continue; // non e' una cartella
			String file_name = fd2.getName().toUpperCase();
			System.out.print("Checking " + file_name + "....");
			
			if (files_in_certstore.length > 0)
			{
				// This lookup only matches a store whose policy key is exactly the folder name in
				// uppercase; otherwise the folder is logged as not expected.
				cs = CertStorePool.getCertStore(fd2.getName().toUpperCase());
			
				if (cs != null)
				{
					int ret = cs.checkIntegrityCartella();
					if (ret == 0)
						utils.writeLog2("OK");
					else
						utils.writeLog2("KO");
				} 
				else
					utils.writeLog2(file_name + " not expected");
			}
			else
				System.out.println("EMPTY DIRECTORY");
		}
	
		utils.writeLog3("");
	}
		
}
