/*
 * Base for classes that need the BouncyCastle provider installed and an XML signature provider
 * obtained at construction time.
 */
package etsi.tsl;

import evvalio.CertificateUtils;

import java.security.Provider;

import dortarex.Environment;

public abstract class TSLroot {

	   private Provider provider = null;
	   
	   public TSLroot() {
		   
		   CertificateUtils.installBCProvider();
		   
		   // Stores the provider that getProvider later returns.
		   provider = Environment.setXmlProvider("XMLDSig");
		   
	   }
	   
       public Provider getProvider() {
		
		  return provider;
	   }
	   

	      
}
