/*
 * Validates a certificate by matching its fingerprint against fixed values instead of running the
 * usual checks. Check compares the fingerprint with two accepted values and stores the outcome
 * codes in the VerifyChecks of the results. getCertificateFormatErrors later reads that code back
 * and turns code 90 into an error, so Check must run first on the same results object. The
 * integrity, format and revocation checks do nothing, and the key-usage check returns false. A
 * static helper compares a signer certificate with a single expected value.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class DIGITPA extends Certificato {
	 public DIGITPA( X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		 super(_certificato, _cartella,_check_crl);
	 }
	 
		/**
	   * Confronta il fingerprint del certificato del firmatario con quello atteso.
	   * 
	   * @return vero se il fingerprint coincide, falso altrimenti o se non leggibile
	   */
	  public static boolean ChekFingerprintSigner( X509Certificate signer) throws Exception {
	    
	    boolean iret=true;
	    String fingerprint;
	    try
	    {
	      // If the fingerprint cannot be computed, the method returns false before any comparison
	      // or logging.
	      fingerprint= CertificateParse.getFingerprintAsString(signer);
	    } catch(Exception e)
	    {
	      return false;
	    }
	    String s="6b1103d8f8f8899b938c5e080053240a6b19fd21";
	        utils.writeLog2("fingerprint found: "+fingerprint);
	        utils.writeLog2("fingerprint to compare: "+s);
	    
	    // The comparison is exact and case-sensitive, so only a fingerprint in the same lowercase
	    // hex form without separators can match.
	    if (fingerprint.equals(s))
	      iret =true;
	    else
	       iret = false;

	    return iret;
	  }

	  public boolean Check(Risultati risultati) throws Exception {
	    // The cast requires risultati to be a RisultatiVerifica; any other Risultati makes this
	    // throw ClassCastException.
	    VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
	    boolean iret=true;
	    String fingerprint;
	    try
	    {
	      fingerprint= CertificateParse.getFingerprintAsString(cert);
	    } catch(Exception e)
	    {
	      // Returning here leaves the fingerprint codes in vc unchanged, so
	      // getCertificateFormatErrors sees whatever code was there before.
	      return false;
	    }

	    String s1 = "20ea4fb83593db5c4407a538c920ebc3c5b1559c";
	    String s2 = "6664799c0483e62fa7c347156835797ddca4c9ee";

	    utils.writeLog3("fingerprint found: "+fingerprint);
	    utils.writeLog3("expected: "+s1+" or "+s2);
	    
	    // Either accepted value sets both codes to 0; any other fingerprint sets check 1 and code
	    // 90, which getCertificateFormatErrors reports as an error.
	    if (fingerprint.equals(s1))
	    {
	      vc.setFingerprintCheck(0);
	      vc.setFingerprintCodeCheck(0);
	      iret=true;
	    }else if (fingerprint.equals(s2))
	    {
	      iret=true;
	      vc.setFingerprintCheck(0);
	      vc.setFingerprintCodeCheck(0);
	    }else
	    {
	      iret=false;
	      vc.setFingerprintCheck(1);
	      vc.setFingerprintCodeCheck(90);
	    }
	      

	    return iret;
	  }
	    
	 public  String leggiIDSigner(){
		 return null;
	 }
	 
	    
	 /** 
	  * Controllo dei key usage non applicato: ritorna sempre false.
	  */
	 public boolean KUCheck(Risultati risultati) throws Exception  {
		 return false;
	 }
	 
	 public String[] leggiNome() {
	  return null;
	 }
	  
	  public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
	    // The parent's vectors run in parallel: v[0] holds messages and v[1] holds the codes at
	    // the same index.
	    Vector[] v=super.getCertificateFormatErrors(risultati);
	    String err="";
	    VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
      int code=vc.getFingerprintCodeCheck();
      // Only code 90 produces an error entry; codes 0, 19, 37 and any other value are only logged.
      switch (code){
      case 0:
        utils.writeLog3("Fingerprint verificato correttamente");
        break;
      case 19:
      case 37:
        utils.writeLog4("Fingerprint non valutato");
        break;
      case 90:
          err="Fingerprint non verificato";
          break;
      default:
        utils.writeLog3("*Fingerprint non valutato*");
        break;
      }
      if (!err.equals("")){
        v[0].add(err);
        v[1].add(new Integer(code));
        utils.writeLog2(err);
      }
	    
	    return v;
	  }
	   
	  public  Vector[] getErrors(Risultati risultati) throws Exception  {
		     return super.getErrors(risultati);
	  }
	  
	  public void verificaIntegrita(Risultati risultati) throws Exception{
          // NON SI EFFETTUA LA VERIFICA
	  }
	  public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception{
		// NON SI EFFETTUA LA VERIFICA

	  }
	  /**
	   * Returns 0 without reading the CRL, the reference date or is_valid.
	   */
	  public int certificateStatus(X509Certificate cert,X509CRL crl,Risultati risultati,Date datarif, boolean is_valid) throws Exception{
		// NON SI EFFETTUA LA VERIFICA
          return 0;

	  }
	  
}
