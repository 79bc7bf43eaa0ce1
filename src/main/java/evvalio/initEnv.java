package evvalio;

import crl.GestioneAccessoCRL;

import java.security.KeyStore;
import java.security.Provider;

/**
 * 
 * Interfaccia principale a EvvaLio
 * 
 *
 */

public class initEnv {
	
	private static initEnvutil ie = null;
	
	/**
	 * Costruttore per la classe <i>initEnv</i>. <br>
	 */

	public initEnv() {

		//	creo l'oggetto di servizio
		ie = new initEnvutil();

	}

	public static void setSystemProperties() throws Exception {
    	initEnvutil.setSystemProperties();
    }

    public static void loadEnv(String properties) throws Exception {
    	initEnvutil.loadEnv(properties);
    }
    
    public static void loadUserEnv (String properties) throws Exception {
    	initEnvutil.loadUserEnv(properties);
    }
    
    public static void loadProvider() throws Exception {
    	initEnvutil.loadProvider();
    }
    
    public static KeyStore loadCryptographyEnv(String keyStoreFileName, String password, int TipoVault ) throws Exception {
    	return initEnvutil.loadCryptographyEnv(keyStoreFileName, password, TipoVault);
    }
    
    @Deprecated
    
    public static Vault loadSignEnv(Property prop) throws Exception {
    	return loadSignEnv(prop.get_signature_RepositoryPath(),
    					   prop.get_signature_SignaturePassword(),
    					   prop.get_signature_TipoVault());
    }
    
	/**
	 * si può utilizzare per caricare l'environment di firma
	 * 
	 * @param keyStoreFileName
	 * @param password
	 * @param TipoVault
	 * @throws Exception
	 */

    @Deprecated

	public static Vault loadSignEnv(String keyStoreFileName, String password, int TipoVault) throws Exception {
		return initEnvutil.loadSignEnv(keyStoreFileName, password, TipoVault);
	}

	/**
	 * si può utilizzare per caricare l'environment di firma
	 * 
	 * @param keyStoreFileName
	 * @param password
	 * @throws Exception
	 */

    @Deprecated
    
    public static Vault loadSignEnv(String keyStoreFileName, String password) throws Exception {
    	return initEnvutil.loadSignEnv(keyStoreFileName, password);
    }

	/**
	 * si può utilizzare per caricare l'environment di firma
	 * 
	 * @param password
	 * @throws Exception
	 */

    public static Vault loadSignEnv(String password) throws Exception {
    	return initEnvutil.loadSignEnv(password);
    }

	/**
	 * si può utilizzare per caricare l'environment di firma
	 * 
	 * @param keyStoreFileName 
	 * @param password 
	 * @param TipoVault 
	 * @param providername
	 * @param XMLProvider
	 * @throws Exception
	 */

    public static Vault loadSignEnv(String keyStoreFileName, String password, String TipoVault, String providername,
			Provider XMLProvider) throws Exception {
    	return initEnvutil.loadSignEnv(keyStoreFileName, password, TipoVault, providername, XMLProvider);
    }

    /**
     * 
     * @param repos_pwd
     * @param properties
     * @throws Exception
     */
    
	public static void loadVerifyEnv(String repos_pwd, String properties) throws Exception {
		initEnvutil.loadVerifyEnv(repos_pwd, properties);
	}

    /**
     * 
     * @param repos_pwd
     * @param properties
     * @param policy
     * @throws Exception
     */
    
	public static void loadVerifyEnv(String repos_pwd, String properties, String policy) throws Exception {
		initEnvutil.loadVerifyEnv(repos_pwd, properties, policy);
	}

    /**
     * 
     * @param keyStoreFileName
     * @param password
     * @param TipoVault
     * @param providername
     * @param XMLProvider 
     * @throws Exception
     */
    
    public static Vault loadDecryptEnv(String keyStoreFileName, String password, String TipoVault, String providername,
			Provider XMLProvider) throws Exception {
    	return initEnvutil.loadDecryptEnv(keyStoreFileName, password, TipoVault, providername, XMLProvider);
    }
    
	public static Vault makeVault(String password, String keyStoreFileName, int TipoVault) throws Exception {
		return initEnvutil.makeVault(password, keyStoreFileName, TipoVault);
	}

	public static void leggiProperties(String ParametersFile) throws Exception {
		initEnvutil.leggiProperties(ParametersFile);
	}

    public static GestioneAccessoCRL getCRLAcc() {
    	return initEnvutil.getCRLAcc();
    }
    
    public void printParameters() {
    	initEnvutil.printParameters();
    }

}
