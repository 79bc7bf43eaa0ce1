/*
 * Reads the signer identifier for a customs telematic certificate from its subject CN and adds
 * nothing to the inherited TELEMATICO check beyond always reporting success.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;

public class DOGANE  extends TELEMATICO {
	  public DOGANE(X509Certificate _certificato,  String _cartella,Boolean _check_crl) throws Exception {
		  super(_certificato, _cartella,_check_crl);
	  }

	  @Override
	public String leggiIDSigner()
	  {
	    int sep=0;
	     String codf=null;
	     String DN = cert.getSubjectDN().toString();
	    
	      // ricerca codice fiscale 
	     String CF = CertificateParse.getPartFromDN(DN, "cn");
	    String codice =CF;
	    // For a CN "ABC-123", lastIndexOf gives 3 and the ID is "ABC"; with no hyphen, or one only
	    // at index 0, the result is null.
	    sep=CF.lastIndexOf('-');
	    if(sep>0)  codf=CF.substring(0, sep);
	    return codf;
	  }
	  
	  public boolean Check(Risultati risultati) throws Exception
	  {
	    // The parent check records its results; this method returns true whatever it returns.
	    super.Check((RisultatiVerifica)risultati);
	    String DN = cert.getSubjectDN().toString();
	   VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();

	    int ind=DN.toLowerCase().indexOf("o=agenzia delle dogane");
	    return true;
	  }

}
