/*
 * Wraps a Java KeyStore, either a keystore file or a PKCS11 token reached through a supplied
 * Provider, and answers lookups of aliases, certificates and keys against it. A constructor
 * records the path and kind of repository; Open then loads the keystore and stores the password,
 * which every later getKey call reuses, so Open must run before any lookup. Loading also passes a
 * provider name (BC for files, the token provider's name otherwise) to signer, countersigner and
 * decrypter. Key-usage lookups scan aliases for key entries whose certificate has the requested
 * key-usage bit set, while cambioPassword and copiaKs re-protect or copy key entries and write a
 * keystore file.
 */
package evvalio;

import exceptions.RepositoryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class vaultutil 
{
	private KeyStore keystore = null;
	/**
	 * Static, so it is shared by every instance: the four-argument constructor and setProvider
	 * overwrite it for all of them.
	 */
	private static Provider provider = null;
	private String providername = null;
	private String keystorepath = null;
	private String password = null;
	private int keyusageflag = 1;
	private PrivateKey privateKey = null;
	private X509Certificate certificate = null;
	/**
	 * One of the parameters.TIPOVAULT_* values; loadCryptographyEnv treats PKCS12 and KS the same
	 * way (file loaded as type tipoKs) and anything else as a PKCS11 token.
	 */
	private int tipo = 0;
	private String tipoKs = "";
	private String KsproviderName="";
	
	public vaultutil(String ks,String tipo_ks,String provider_name, Provider p)
	{
		keystorepath = ks;
		// Only the literal path "smartcard", in any case, selects the token branch; every other
		// path is loaded as a file of type tipo_ks, with no extension check here.
		if (ks.equalsIgnoreCase("smartcard")) tipo = parameters.TIPOVAULT_SMARTCARD;
		else  tipo = parameters.TIPOVAULT_KS;
		KsproviderName=provider_name;
		tipoKs =tipo_ks;
		provider=p;

	}
	

    public vaultutil(String ks)
    {
        // Example: "firma.P12" lowercases to end in "p12", giving TIPOVAULT_PKCS12, while
        // "store.jks" gives TIPOVAULT_KS; either way tipoKs is fixed to "PKCS12" below, so both
        // are loaded as PKCS12.
        if (ks.equalsIgnoreCase("smartcard")) tipo = parameters.TIPOVAULT_SMARTCARD;
        else
          if (ks.toLowerCase().endsWith("p12") ||
              ks.toLowerCase().endsWith("pfx")  ||
              ks.toLowerCase().endsWith("pkcs12") )  tipo = parameters.TIPOVAULT_PKCS12;
          else
            tipo = parameters.TIPOVAULT_KS;

        keystorepath = ks;
        tipoKs ="PKCS12";

    }
    
    /**
     * Same classification as the one-argument constructor, but the keystore type passed to
     * KeyStore.getInstance comes from the caller.
     */
    public vaultutil(String ks,String tipo_ks)
    {
        if (ks.equalsIgnoreCase("smartcard")) tipo = parameters.TIPOVAULT_SMARTCARD;
        else
          if (ks.toLowerCase().endsWith("p12") ||
              ks.toLowerCase().endsWith("pfx")  ||
              ks.toLowerCase().endsWith("pkcs12") )  tipo = parameters.TIPOVAULT_PKCS12;
          else
            tipo = parameters.TIPOVAULT_KS;

        keystorepath = ks;
        tipoKs =tipo_ks;

    }


   

	public void Open(String pwd) throws Exception
	{
        // The password is stored before loading because loadCryptographyEnv reads it from the
        // field; if loading throws, keystore keeps its previous value.
        password = pwd;
        keystore = loadCryptographyEnv();
	}

    private KeyStore loadCryptographyEnv()
                   throws Exception
    {
        KeyStore ks = null;
        if ((tipo==parameters.TIPOVAULT_PKCS12)||(tipo==parameters.TIPOVAULT_KS))
        { // soft token
            // Existence and readability are checked before any stream is opened, so a missing file
            // raises code 1 and an unreadable one code 2.
            File fd = new File(keystorepath);
            if( fd.exists() == false ) throw new RepositoryException("Il repository di firma " + keystorepath + " non e' presente", 1);
            if( fd.canRead() == false ) throw new RepositoryException("Il repository di firma " + keystorepath + " non puo' essere letto", 2);

            FileInputStream fis=null;
            try {
                fis = new FileInputStream(keystorepath);

                // The one- and two-argument constructors leave KsproviderName empty, so only the
                // four-argument one forces a specific provider for the keystore type.
                if (KsproviderName.equals("")){
                   ks = KeyStore.getInstance(tipoKs);
                }else {
                	ks = KeyStore.getInstance(tipoKs,KsproviderName);
                }


                ks.load(fis, password.toCharArray());

                utils.writeLog4("Keystore aperto correttamente");
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                utils.writeLog2("ERRORE: " + ioe.getMessage());
		    	// An IOException whose message ends in "illegal key size" maps to code 2; every
		    	// other IOException, including a wrong password, maps to code 3.
		    	if (ioe.getMessage().toLowerCase().endsWith("illegal key size")) throw new RepositoryException("JCE Policy Files non installate", 2);
                else throw new RepositoryException("Password errata o formato del repository non riconosciuto o provider non corretto", 3);
            } finally {
                try{
                    fis.close();
                }
                catch(Exception e){
                }
           }
           fis.close();

           signer.setProviderName("BC");
           countersigner.setProviderName("BC");
           decrypter.setProviderName("BC");
       }
       else {  // smartcard
           // The token keystore comes from the static provider and is loaded with no stream, the
           // password acting as the PIN.
           ks = KeyStore.getInstance("PKCS11",provider);

           ks.load(null, password.toCharArray());
           signer.setProviderName(provider.getName());
           countersigner.setProviderName(provider.getName());
           decrypter.setProviderName(provider.getName());
           utils.writeLog4(ks.toString());
        }
        return ks;
    }
    
  //solo per cambiare il pwd di un keystore esitente
    public void cambioPassword(String keyStorePassword) throws Exception{
    	// Does nothing until Open has loaded a keystore. The loop reads each key with the old
    	// password still held in the field, so the field may only be replaced afterwards; later
    	// getKey calls then use the new value, and the whole keystore is rewritten to keystorepath
    	// under it.
    	FileOutputStream keyStoreOutputStream =null;
    	 if (keystore!=null)
         {
           // le chiavi del keystore PKCS12 della JDK restano protette con la vecchia password: le si riprotegge con la nuova
           Enumeration en = keystore.aliases();
           while (en.hasMoreElements()) {
             String alias = (String) en.nextElement();
             if (keystore.isKeyEntry(alias))
               keystore.setKeyEntry(alias, keystore.getKey(alias, password.toCharArray()), keyStorePassword.toCharArray(), keystore.getCertificateChain(alias));
           }
           password = keyStorePassword;
           keyStoreOutputStream = new FileOutputStream(keystorepath);
           keystore.store(keyStoreOutputStream, keyStorePassword.toCharArray());
           keyStoreOutputStream.close();
         }
    	
    }
    
    
  //copia le chiavi del keystore aperto nel keystore keystorepath (creato se non esiste), protette con pin
    public void copiaKs(String pin, String keystorepath, String kstipo)throws Exception{
    	// An empty provider name means KeyStore.getInstance picks the default provider for kstipo.
    	copiaKs(pin, keystorepath, kstipo, "");
    }
    
    /**
     * The keystorepath and provider parameters shadow the fields: the target file is the argument,
     * not the opened repository, and provider is a provider name, not the static Provider.
     */
    public void copiaKs(String pin, String keystorepath, String kstipo, String provider)throws Exception{
    	
    	FileInputStream fis2 = null;
    	 FileOutputStream fos = null;
    	 X509Certificate cert = null;
    	 KeyStore keystore_nuovo = null;
        
    	 if (provider.equals("")){
    		 keystore_nuovo = KeyStore.getInstance(kstipo);
         }else {
         keystore_nuovo = KeyStore.getInstance(kstipo,provider);
         }
    
         try{
             File fd = new File(keystorepath);
             // An existing target must open with pin; otherwise an empty keystore is created. Load
             // failures are printed and rethrown unchanged.
             if (fd.exists()){ 
                 fis2 = new FileInputStream(keystorepath); 
                 keystore_nuovo.load(fis2, pin.toCharArray()); 
 
             }else{
            	 keystore_nuovo.load(null, null); // Crea un nuovo keystore
             }
             
         }catch(Exception e)
         {
                 e.printStackTrace();
                 if (e.getMessage().toLowerCase().endsWith("illegal key size")) System.out.println("JCE Policy Files non installate");
                 else System.out.println("Password errata o formato del repository non riconosciuto");
                 throw e;
         }
         
	     // Only key entries of the opened keystore are copied, each read with the source password
	     // and stored under pin with a chain cut down to its single leaf certificate.
	     Enumeration enumer =keystore.aliases();
	     while (enumer.hasMoreElements()) { // go down alias list
	     String alias = (String) enumer.nextElement();
       
	     if (keystore.isKeyEntry(alias)) {                
	         System.out.println("Selezionato certificato relativo all'alias \"" + alias  + "\"");
         
	         cert = (X509Certificate) keystore.getCertificate(alias);
	        
	        if (cert == null){
	        	throw new Exception("Certificato relativo all'alias " + alias+" non trovato");
	        }
	        
	    
	        Key selectedSignatureKey =  keystore.getKey(alias, password.toCharArray());
	        
	        if (selectedSignatureKey == null){
	        	throw new Exception("chiave relativa all'alias " + alias + " non trovata");
	        }
	        
	        X509Certificate[] certs= new X509Certificate[1];
	        certs[0]=cert;
	        
	        if (selectedSignatureKey!=null){
	           // Deleting first lets an alias already present in the target be replaced by the
	           // copied entry.
	           keystore_nuovo.deleteEntry(alias);
	           keystore_nuovo.setKeyEntry(alias, selectedSignatureKey,pin.toCharArray(),new Certificate[]{cert});
	           utils.writeLog3("Aggiunta chiave relativa all'alias \"" + alias  + "\"");
	        }
	    }
	}
	    
	  // The target is written once, after every entry is copied, so an exception in the loop
	  // leaves the file as it was.
	  fos = new FileOutputStream(keystorepath);
	  keystore_nuovo.store(fos, pin.toCharArray());
	  fos.close();
	  utils.writeLog3("Il keystore "+keystorepath+" è stato creato");

		 
    }

	public void Open(String repos, KeyStore ks, String pwd) throws Exception
	{
		// Loads the caller's KeyStore in place instead of creating one; only the exact uppercase
		// "SMARTCARD" takes the token path, and no provider name is passed to signer,
		// countersigner or decrypter.
		keystore = ks;
		password = pwd;

		FileInputStream fis=null;

		if (repos.equals("SMARTCARD"))
		{
           ks.load(null, pwd.toCharArray());

		}
		else
		{
			File fd = new File(repos);
			if( fd.exists() == false ) throw new RepositoryException("Il repository di firma " + repos + " non e' presente", 1);
			if( fd.canRead() == false ) throw new RepositoryException("Il repository di firma " + repos + " non e' presente", 2);
		   fis = new FileInputStream(repos);
           try {
             ks.load(fis, pwd.toCharArray());
           }
           catch (IOException ioe) {
             ioe.printStackTrace();
             // Any IOException here, whatever its message, is reported as code 3.
             throw new RepositoryException("La password specificata potrebbe non essere corretta", 3);
          }

          fis.close();
		}
	}

    /**
        Get List of the available certificates
    */
	public X509Certificate [] getCertificates() throws Exception
		{
        try{

          Vector certList = new Vector();
          Enumeration aliasesEnum = keystore.aliases();
          // filter Aliases
          int numcerts = 0;
          while (aliasesEnum.hasMoreElements()) {
              // numcerts counts every alias, not only key entries: an empty keystore raises the
              // exception, while one holding only trusted certificates returns null.
              numcerts++;


              String alias = (String) aliasesEnum.nextElement();
              if (keystore.isKeyEntry(alias)) {
                   X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

                   certList.add(cert);

              } // ifKeyEntry

          } // go down alias list

          if (numcerts==0) throw new Exception("No Encryption Certificate found");
          if (certList.isEmpty()) return null;
          return (X509Certificate[]) certList.toArray(new X509Certificate[]{});

        }catch(Throwable t){

            // Every Throwable, checked or not, reaches the caller wrapped in a plain Exception.
            throw new Exception(t);
        }

	}

    /**
     * Ritorna il certificato con prima Key Usage = ku
     */
    public X509Certificate getCertificate(int ku) throws Exception {

        // getAliasPrivateKey throws unless some key entry's certificate has bit ku set.
        String s = getAliasPrivateKey(ku);
        X509Certificate cert = (X509Certificate)keystore.getCertificate(s);

        return cert;
    }
    
    public X509Certificate getCertificate(int ku, String alias) throws Exception {

        X509Certificate cert=null;

        
        // A null or empty alias falls back to the key-usage lookup; any other alias is used
        // directly.
        if (alias!=null){
        	if (!alias.equals(""))
           cert = (X509Certificate)keystore.getCertificate(alias);
           else
        	 cert = getCertificate(ku);	
        }else{
        	cert = getCertificate(ku);
        }
     

        return cert;
    }

    /**
     * Ritorna i certificati con key Usage = ku
     */
    public CertsAndAliases[] getCertificateByKU(int ku) throws Exception
    {
        // One element per matching alias, so no match yields an empty array rather than null.
        String[] s = getAliasesPrivateKey(ku);
        int len = s.length;
        CertsAndAliases[] certsanaliases = new CertsAndAliases[len];
        X509Certificate cert = null;
        X509Certificate [] certs = null;

        if (len>0){
         certs = new X509Certificate[len];
         for(int i = 0; i < len; i++){

                cert = (X509Certificate)keystore.getCertificate(s[i]);
                certsanaliases[i]= new CertsAndAliases(s[i],cert);

            }
             return certsanaliases;
        }

    return certsanaliases;


    }

	public static void setProvider(Provider prov)
	{
		provider = prov;
	}

	public static Provider getProvider() throws Exception
	{
		return provider;
	}

	public PrivateKey getPrivateKey(int ku) throws Exception {

        String s = getAliasPrivateKey(ku);
        X509Certificate cert = (X509Certificate)keystore.getCertificate(s);
        // ku only chooses the alias; the key is unlocked with the password given to Open.
        return (PrivateKey)keystore.getKey(s, password.toCharArray());
    }
    
    public PrivateKey getPrivateKey(int ku, String alias) throws Exception {

        X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
        return (PrivateKey)keystore.getKey(alias, password.toCharArray());

    }

	public PublicKey getPublicKey(int ku) throws Exception
	{
        String alias = getAliasPrivateKey(ku);
        X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
		// The public key is read from the certificate of the alias chosen by key usage, not from
		// the key entry.
		return cert.getPublicKey();
	}
	
    public PublicKey getFirstPrivateKey() throws Exception{
        
    	
        String alias = getAliasFirstPrivateKey();
        X509Certificate cert = (X509Certificate)keystore.getCertificate(alias);
		return cert.getPublicKey();
    }
    
    /**
     * Returns the first key entry whose chain has a leaf certificate, or "" when aliases exist but
     * none qualifies; it throws code 0 only when the keystore has no aliases at all, and more than
     * one alias is just logged.
     */
    public String getAliasFirstPrivateKey() throws Exception{
    	 Enumeration en = keystore.aliases(); 
    	 String ALIAS = "";
         Vector vectaliases = new Vector();
         X509Certificate cert = null;
        
         int k=keystore.size();
         
    
         while (en.hasMoreElements()) {
        	 
        	 vectaliases.add(en.nextElement());
         }
         
         String [] aliases = (String [])vectaliases.toArray(new String [] {});
         
         // go down alias list       
         for (int i=0; i<aliases.length; i++){
        
        	 if (keystore.isKeyEntry(aliases[i])){ // preso il primo alias con keyEntry
        	
        		 Certificate[] certs = keystore.getCertificateChain(aliases[i]);
        		 cert = (certs != null && certs.length > 0) ? (X509Certificate) certs[0] : null;
                 
        		
        		 if (cert!=null){
        			 ALIAS  = aliases[i];
        			 break;
        		 }
        	 }
         }
     
         if(aliases.length == 0)
         {   
             throw new RepositoryException("Il repository non contiene certificati ",0);
         } 
        
         if(aliases.length > 1)
         {
             utils.writeLog2("Il repository contiene >1 certificati");
         }
    	
   	 return ALIAS;
   	 
    }

	/**
	 * ku indexes the X.509 key-usage array (0 digitalSignature, 1 nonRepudiation). The loop stops
	 * at the first match, so count ends as 0 or 1. Example: key entries A with bits [true,false]
	 * and B with [false,true], ku=1: A fails and is logged, B matches, count becomes 1 and "B" is
	 * returned.
	 */
	public String getAliasPrivateKey(int ku) throws Exception
	{
         Enumeration en = keystore.aliases();
         String ALIAS = "";
         Vector vectaliases = new Vector();
         X509Certificate cert = null;
         int count=0;
         int k=keystore.size();
         while (en.hasMoreElements()) {
             vectaliases.add(en.nextElement());
         }
         String [] aliases = (String [])vectaliases.toArray(new String [] {});

         for (int i=0; i<aliases.length; i++)
         {
		     if(keystore.isKeyEntry(aliases[i]) == true) {
                       ALIAS = aliases[i];
                       cert = (X509Certificate)keystore.getCertificate(ALIAS);
                       if (cert!=null){
                           if ((cert.getKeyUsage()!= null) && (cert.getKeyUsage()[ku])){
                                   count++;
                                   break;
                           }
                       }
                       else {

                           utils.writeLog3("Nessun certificato è associato all'alias  "+ALIAS);
                       }

                       utils.writeLog5("Trovato Alias: " + ALIAS);
             }
		 }


         // With no match ALIAS would still hold the last key entry inspected, so the exception
         // keeps it from being returned.
         if(count == 0)
         {  
             throw new RepositoryException("Il repository non contiene certificati per il keyusage specificato: " + ku,0);
         } 
         if(count > 1)
         {
             throw new RepositoryException("Il repository contiene >1 certificati per il keyusage specificato: " + ku,4);
         }

		return ALIAS;
	}


	/**
	 * Unlike getAliasPrivateKey, every matching key entry is collected and no exception is raised
	 * when none matches.
	 */
	public String[] getAliasesPrivateKey(int ku) throws Exception
	{
         Vector aliases_v = new Vector();

         X509Certificate cert = null;

     
        Enumeration en = keystore.aliases();

        while (en.hasMoreElements()) {
            String alias = (String) en.nextElement();
           
            cert = (X509Certificate) keystore.getCertificate(alias);
            if (keystore.isKeyEntry(alias) && (cert != null) && (cert.getKeyUsage()!= null) && (cert.getKeyUsage()[ku]))
                    aliases_v.add(alias);
            
        }
      
         String[] aliases = (String[]) aliases_v.toArray(new String[]{});

		return aliases;
	}

}
