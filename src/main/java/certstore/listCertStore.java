/*
 * Command-line tool that loads the certificate store pool, picks one store directory and logs
 * every CA certificate in it. The arguments are the store directory name, the store password, the
 * Evvalio properties file and the policy properties file.
 */
package certstore;

import evvalio.initEnv;

import java.util.Vector;

public class listCertStore 
{
	
	public static void main(String[] args) throws Exception
	{
		if (args.length<4)
		{
			System.out.println("wrong number of parameters. Correct syntax: ");
			System.out.println("listcertstore DIR_CERTS_TO_LIST PASSWORD_CERTSTORE PATH_Evvalio.properties PATH_POLICY.PROPERTIES");
			System.out.println("example: listcertstore ARCHIVIOESEMPIO 1234 conf/Evvalio.properties conf/Policy.properties ");
			return;
		}
			
		initEnv ie = new initEnv();
		ie.loadEnv(args[2]);
		CertsStore cs=null;
		// The pool is loaded with the password and policy file before any lookup, and the
		// directory is looked up by its upper-cased name.
		CertStorePool.load(args[1], args[3], false);
		cs = CertStorePool.getCertStore(args[0].toUpperCase());
		if (cs==null)
		{
			System.out.println("DIRECTORY NOT CORRECTLY SETUP");
			return;	
		}
		IndexTable index = cs.getIndex();
		int cont =0;
		if(index==null)
			System.out.println("NO CERTIFICATES IN DIRECTORY "+cs.getCartella());
		cs.init();

		//Attiva il CA store
		cs.loadCA(args[1]);
		// The index is fetched again after loadCA; the earlier reference served only the null
		// check above.
		index = cs.getIndex();
		cont = index.getSize();
		String filtro ="";
		System.out.println("\n****************CERTIFICATES IN DIRECTORY "+cs.getCartella()+"***************\n");
		// An empty filter matches and logs every entry.
		index.list(filtro);
	}
}
