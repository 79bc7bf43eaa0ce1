/*
 * Downloads every CRL published in the configured LDAP directory through JNDI and stores each one
 * in the certificate store's CRL folder and index. connect fills the shared static context that
 * LDAPGetCRL then searches, so connect must run first; LDAPGetCRL calls it itself. main loads
 * settings from a properties file, loads the CRL index, runs the download and saves the index.
 */
package evvalio;

import certstore.CertsStore;
import certstore.IndexTable;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAP {


	private static String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
	private static String SERVICE = null;
	private static Hashtable env = null;
	private static DirContext ctx = null;

	public static void connect(String ldaphost, String ldapport)
			throws Exception {

		SERVICE = "ldap://";
		SERVICE += ldaphost + ":" + ldapport;

		env = new Hashtable(5, 0.75f);
		// JNDI takes these timeouts as millisecond strings, so a setting of 30 seconds becomes
		// "30000".
		env.put("com.sun.jndi.ldap.connect.timeout", new Integer(parameters.PAR_CONNECTION_TIMEOUT*1000).toString());
		env.put("com.sun.jndi.ldap.read.timeout", new Integer(parameters.PAR_READ_TIMEOUT*1000).toString());
		
		env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);
		
		env.put(Context.PROVIDER_URL, SERVICE);
		ctx = new InitialDirContext(env);
	}
	
	public static int LDAPGetCRL(String searchbase, String filter,
			String attribute) throws Exception {
		int iret = 0;
		connect( parameters.PAR_LDAP_HOST,  parameters.PAR_LDAP_PORT);
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Only the binary CRL attribute is returned, for each matching entry anywhere below the
		// search base.
		ctls.setReturningAttributes(new String[] { "certificaterevocationlist;binary" });
		X509CRL crl = null;
		String caname = "";
		String id = "";
		
		IndexTable crlindex = certstore.CertsStore.getIndexCRL();
		Object[] indvalues = null;
		byte[] arr = null;
		try {
			NamingEnumeration resultEnum = ctx.search(searchbase, filter, ctls);
			while (resultEnum.hasMore()) {
				SearchResult result = (SearchResult) resultEnum.next();

				Attributes attrs = result.getAttributes();
				// An entry without attributes ends the whole run with 1, and later entries are not
				// read.
				if (attrs == null) {

					System.out.println("Nessuna crl trovata");
					return 1;
				} else {
					NamingEnumeration e = attrs.getAll();
					while (e.hasMore()) {
						try {
							Attribute attr = (Attribute) e.next();
							if (attr == null) {
								continue;
							}
							arr = (byte[]) attr.get();
							crl = CRLUtils.makeX509CRL(arr);
							caname = crl.getIssuerDN().toString();
							// Here the id hashes only the issuer DN, so a later CRL from the same
							// issuer overwrites the earlier file.
							id = util.newUniqueId(caname, "SHA1");
							File f = new File(parameters.PAR_CERTSSTORE
									+ "/CRL");
							if (!f.exists()) {
								f.mkdir();
							}
							f = new File(parameters.PAR_CERTSSTORE + "/CRL/" + id
									+ ".crl");
							FileOutputStream os = new FileOutputStream(f);
							// The raw bytes from LDAP are written as received, once parsing has
							// shown they form a CRL.
							os.write(arr);
							os.close();
							Date scadenza =crl.getNextUpdate();
							System.out.println("********************************************");
							System.out.println("SCARICATA LA CRL "+caname+" con id "+id+".crl");
							System.out.println("Scadenza: "+scadenza.toString());
							System.out.println("********************************************");
							indvalues = new Object[2];
							indvalues[0] = caname;
							indvalues[1] = scadenza;
							crlindex.addValues(id, indvalues);

						} catch (Exception e2) {
							if(parameters.PAR_LOG_LEVEL.equals("3")) e2.printStackTrace();
							iret = 1;
						}
					}
				}
			}
			ctx.close();
		} catch (Exception e2) {
			if(parameters.PAR_LOG_LEVEL.equals("3")) e2.printStackTrace();
			iret = 1;
		}
		if(iret==1){
			System.out.println("*************ERRORE*************************");	
		}
		return iret;
	}

	
	public static int LDAPGetCRLs(String searchbase, String filter,
			String attribute) throws Exception {
		int iret = 0;
		return iret;
	}

	public static void main(String args[]) throws Exception {
		LDAP ld = new LDAP();
		// args[0]: file di proprieta' (LDAPHOST, LDAPPORT, LDAPBASE, CERTSSTORE)
		initEnv.loadEnv(args[0]);
		String filter = "(certificaterevocationlist;binary=*)";              
		String attribute = "certificaterevocationlist;binary";
		String searchbase = parameters.PAR_LDAPBASE;
		// The index is loaded before downloading and saved afterwards whatever the result, since
		// LDAPGetCRL does not call saveCRL itself.
		CertsStore.loadCRL();
		int iret=LDAPGetCRL(searchbase, filter, attribute);
		if(iret==0){
			System.out.println("CRL scaricate correttamente");
		}
		CertsStore.saveCRL();


	}

}
