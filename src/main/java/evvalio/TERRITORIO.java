/*
 * Certificate type whose signer identifier is the part of the subject CN before its last hyphen.
 * Check delegates to TELEMATICO.Check, which stores that identifier.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;

public class TERRITORIO extends TELEMATICO{
	
	
	public TERRITORIO(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception { 
		super(_certificato, _cartella, _check_crl); 	
	}
	 /**
	  * Example: CN "ABC-123" gives sep 3 and returns "ABC". With no hyphen, or one only at index
	  * 0, it returns null, which the base Check treats as a failure.
	  */
	 public String leggiIDSigner() { 
		  	int sep = 0;
		  	String codf = null;
		  	String DN = cert.getSubjectDN().toString(); 
		  	String CF = CertificateParse.getPartFromDN(DN,"cn"); 
		  	String codice = CF;
		  	sep = CF.lastIndexOf('-');
		  	if (sep > 0) codf = CF.substring(0, sep);
		  	return codf;
		}
	 /**
	  * The result is the base check's flag alone; nothing below changes it.
	  */
	 public boolean Check(Risultati risultati) throws Exception {
		 boolean flag=super.Check((RisultatiVerifica)risultati);
		 String DN = cert.getSubjectDN().toString(); 
		 VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
		 DN.toLowerCase().indexOf("o=agenzia del territorio");

		    return flag;
	 }
	 
}
