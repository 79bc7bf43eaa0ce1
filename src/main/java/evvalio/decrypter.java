/*
 * Static facade for decryption in which every method forwards to decrypterutil. The setters push
 * the vault, provider and provider name into decrypterutil, and the vault and name setters also
 * keep a copy in this class's static fields.
 */
package evvalio;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.X509Certificate;

public class decrypter
{	

  static Vault _vault=null;
  static Vault	_vault_verify=null;

  private static final int SMARTCARD=0;
  private static final int P12= 1;

  private static int REPOSITORY=SMARTCARD;
  
  public static String providerName="";

  	/**
  	 * Keeps no local copy of the provider; it is only forwarded.
  	 */
  	public static void setProvider(Provider _provider)
  	{
      decrypterutil.setProvider(_provider);
  	}

  	/**
  	 * The desecure methods still take their vault as an argument and do not read _vault.
  	 */
  	public static void setVault(Vault v)
  	{
  		_vault = v;
      decrypterutil.setVault(v);
  	}

  public static void setProviderName(String provider)
  {
	  providerName = provider;
      decrypterutil.setProviderName(provider);
  }
 
  public static void desecure(String secureFile, String originalFile, Vault vault)throws Exception 
  {
    decrypterutil.desecure(secureFile, originalFile,vault);
  }
  
  public static byte[] desecure(InputStream is, Vault vault) throws Exception 
  {
    return decrypterutil.desecure(is, vault);
  }
  
  public static void desecure(InputStream infile,
          OutputStream outfile,Vault vault, X509Certificate[] cert) throws Exception
  {
    decrypterutil.desecure(infile, outfile, vault, cert);
  }
  
  public static void desecure(String secureFile, String originalFile, Vault vault, X509Certificate[] cert)throws Exception 
  {
    decrypterutil.desecure(secureFile, originalFile,vault, cert);
  } 
  
  /**
   * Passes a null certificate array, so it matches the four-argument stream overload called
   * without certificates.
   */
  public static void desecure(InputStream infile,
          OutputStream outfile,Vault vault) throws Exception
  {
    decrypterutil.desecure(infile, outfile, vault, null);
  }
  
  /**
   * The key comes as a String here and as raw bytes in the next overload; both forward to the
   * matching decrypterutil method.
   */
  public static String doDecipher(String key,String value) 
	{
	  return decrypterutil.doDecipher(key, value);
	}
  
  public static String doDecipher(byte[] key,String value) 
	{
	  return decrypterutil.doDecipher(key, value);
	}
  
  public static void desecureLargeData(InputStream to_decrypt,	OutputStream decrypted, Vault vault, X509Certificate[] cert, int ku) throws Exception
  {  	
  	decrypterutil.desecureLargeData(to_decrypt, decrypted,vault, cert, ku);
  }
  
  public static void desecureLargeData(String to_decrypt,String decrypted, Vault vault,  X509Certificate[] cert, int ku) throws Exception
  {	
  	decrypterutil.desecureLargeData(to_decrypt,decrypted, vault,cert, ku);
  }
  
  /**
   * Fixes ku at 2, while the five-argument overloads let the caller choose it.
   */
  public static void desecureLargeData(String to_decrypt,String decrypted, Vault vault,   X509Certificate[] cert) throws Exception
  {
  	decrypterutil.desecureLargeData(to_decrypt,decrypted,vault, cert, 2);
  }
  
  /**
   * Forwards to decrypterutil's four-argument overload instead of supplying ku, unlike the
   * String-path version above.
   */
  public static void desecureLargeData(InputStream to_decrypt,	OutputStream decrypted, Vault vault, X509Certificate[] cert) throws Exception
  {
  	decrypterutil.desecureLargeData(to_decrypt, decrypted, vault, cert);
  }
}
