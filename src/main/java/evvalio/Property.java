/*
 * Wraps the static settings held in the parameters class behind setters and getters, so callers
 * configure signing, decryption, CRL checking and logging through one object. The constructor
 * writes default values into those shared fields, so setters must be called after construction to
 * take effect. Only the vault type is kept per instance; every other value is shared by all code
 * reading parameters.
 */
package evvalio;

public class Property 
{
	/**
	 * Per-instance, unlike the other settings; it stays 0 until set_signature_TipoVault is called.
	 */
	private int SIGNATURE_TIPO_VAULT;
	
	public Property()
	{
	    // Writes into shared static fields, so constructing another Property later resets these
	    // flags and discards values stored by earlier setter calls. Most flags are digit strings,
	    // while the CRL proxy and log4j switches are ints.
	    parameters.PAR_USECRLPROXY=0;
	    parameters.PAR_ENABLECRLCHECK="0";
	    parameters.PAR_KEYUSAGEALLOWED="0";
	    parameters.PAR_SHAALGORITHM="1";
	    parameters.PAR_FORMATCHECK="0";
	    parameters.PAR_CERTIFICATECHECK="1";
	    parameters.PAR_FIRMASCADUTO="0";
	    parameters.PAR_SIGNASCADES="0";
	    parameters.PAR_LOG_LEVEL="3";
	    parameters.PAR_ENABLE_LOG4J_SETTINGS = 0;
	    parameters.PAR_ENABLE_LOG4J_LOGGING = 0;
	}
	
	public void set_enable_log4j_settings(int value)
	{
	    parameters.PAR_ENABLE_LOG4J_SETTINGS = value;
	}
	public void set_enable_log4j_logging(int value)
    {
        parameters.PAR_ENABLE_LOG4J_LOGGING = value;
    }
	
	public int get_enable_log4j_settings()
	{
	    return parameters.PAR_ENABLE_LOG4J_SETTINGS;
	}
	public int get_enable_log4j_logging()
    {
        return parameters.PAR_ENABLE_LOG4J_LOGGING;
    }
	
	public String get_signature_RepositoryPath()
	{
		return parameters.PAR_SIGNKEY;
	}
	public String get_decryption_RepositoryPath()
	{
		return parameters.PAR_DECRYPTKEY;
	}
	public String get_decryption_certstorePath()
	{
		return parameters.PAR_CERTSTOREKEY;
	}

	/**
	 * Reads the instance field, so a value set on one Property is not seen through another
	 * instance.
	 */
	public int get_signature_TipoVault()
	{
		return SIGNATURE_TIPO_VAULT;
	}
	public String get_signature_SignAsCades()
	{
		return parameters.PAR_SIGNASCADES;
	}
	
	public void set_CRL_HASHING(int crl_hashing)
	{
	    parameters.PAR_CRL_HASHING = crl_hashing;
	}
	public void set_MAX_CRL_ENTRY(int max_crl_entry)
	{
	    parameters.PAR_MAX_CRL_ENTRY = max_crl_entry;
	}
	public void set_MIN_CRL_DIM(int min_crl_dim)
	{
	    parameters.PAR_MIN_CRL_DIM = min_crl_dim;
	}
	public void set_NestedSignature(String check)
	{
	    parameters.PAR_CHECKNESTEDSIGNATURES = check;
	}
	public void set_Base64Allowed(String b64)
	{
	    parameters.PAR_BASE64ALLOWED = b64;
	}	
	
	
	public void set_signature_FirmaScaduto(String id)
	{
		parameters.PAR_FIRMASCADUTO = id;
	}
	public void set_signature_RepositoryPath(String repositoryPath)
	{
		parameters.PAR_SIGNKEY  = repositoryPath;
	}
	public void set_decryption_RepositoryPath(String repositoryPath)
	{
		parameters.PAR_DECRYPTKEY = repositoryPath;
	}
	/**
	 * Writes PAR_CERTSSTORE, a different field from PAR_CERTSTOREKEY, which
	 * get_decryption_certstorePath returns.
	 */
	public void set_certstorePath(String certstorePath)
	{
		parameters.PAR_CERTSSTORE = certstorePath;
	}
	public void set_decryption_certstorePath(String decryp_certstorePath)
	{
		parameters.PAR_CERTSTOREKEY = decryp_certstorePath;
	}
	public void set_signature_FormatCheck(String val)
	{
	    parameters.PAR_FORMATCHECK = val;
	}
	public void set_signature_SignAsCades(String mustbecades)
	{
		parameters.PAR_SIGNASCADES = mustbecades;
	}
	public void set_certificate_Check(String val)
	{
	    parameters.PAR_CERTIFICATECHECK = val;
	}
	public void set_signature_SignatureKU(String ku)
	{
	    parameters.PAR_KEYUSAGEALLOWED = ku;

	}
	public void set_signature_ShaAlgorithm(String id)
	{
	    	parameters.PAR_SHAALGORITHM = id;
	}
	public void set_signature_SignaturePassword(String password)
	{
		// The password is kept in the shared parameters field and handed back unchanged by
		// get_signature_SignaturePassword.
		parameters.PAR_SIGNATURE_PWD = password;
	}
	public String get_signature_SignaturePassword()
	{
		return parameters.PAR_SIGNATURE_PWD;
	}
	/**
	 * The argument is not used; the current shared value is returned.
	 */
	public String get_certificate_Check(String val)
	{
	    return parameters.PAR_CERTIFICATECHECK;
	}
	public void set_signature_TipoVault(int tipo_vault)
	{
	    SIGNATURE_TIPO_VAULT = tipo_vault;
	}
	public void set_Log_Leve(String value)
	{
	    // Replaces the level "3" that the constructor sets.
	    parameters.PAR_LOG_LEVEL = value;
	}
}
