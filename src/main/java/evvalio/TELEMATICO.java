/*
 * Abstract base for certificate types whose key usage must be exactly one bit and whose signer id
 * comes from the subclass's leggiIDSigner. KUCheck records its result in VerifyChecks.
 * Check(RisultatiVerifica) only stores the identifier and sets no check fields. The name and
 * warning methods return fixed placeholder values.
 */
package evvalio;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public abstract class TELEMATICO extends Certificato{
	
	
	public TELEMATICO(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception { 
		super(_certificato, _cartella, _check_crl); 	
	}
	
	 /**
	  * Java's getKeyUsage returns null when the extension is absent, giving code 165. Index 1 is
	  * nonRepudiation in X.509 order, and it must be the only bit set among indexes 0 to 8.
	  * Example: only bit 1 set passes; bits 0 and 1 give 163.
	  */
	 public boolean KUCheck(Risultati risultati) throws Exception{
         boolean flag = true;
          VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();

          boolean[] flags = cert.getKeyUsage();
          if (flags==null){
        	  vc.setKeyUsageCheck(1);
        	  vc.setKeyUsageCodeCheck(165);
              flag=false;
          }
          
          else if ((!flags[1])) {
              vc.setKeyUsageCheck(1);
        	  vc.setKeyUsageCodeCheck(163);
              flag=false;
          }

          else{
              boolean otherku = flags[0] || flags[2] || flags[3] || flags[4] || flags[5] || flags[6] ||
                      flags[7] || flags[8];
              if(otherku){
            	  vc.setKeyUsageCodeCheck(163);
            	  risultati.getVerifyChecks().setKeyUsageCheck(1);
            	  flag=false;
              }else{
            	  vc.setKeyUsageCodeCheck(0);
            	  vc.setKeyUsageCheck(0);
            	  flag=true;
              }
          }    
     utils.writeLog5 ("Eseguito il controllo del keyusage");
      return flag;
      }
		/**
		 * Unlike the seal checks, a null or empty identifier only clears the flag and records no
		 * CF code. The log line is written even when no id was stored.
		 */
		public boolean Check(RisultatiVerifica risultati) throws Exception {
			boolean flag=true;
			VerifyChecks vc = risultati.getVerifyChecks();
			String tmp=leggiIDSigner();
			if (tmp!=null) {
				if(tmp.length() < 1){
					flag=false;
				}
				else {
					risultati.setSignerId(tmp);
				}
			}
			else {
				flag=false;
			}
			utils.writeLog5 ("Identificativo utente impostato");
			return flag;
		}
		/**
		 * Returns the literal text "NULL" in both slots, not null references.
		 */
		public String[] leggiNome() { 
		    String[] arr = new String[2];
		    arr[0] = "NULL";
		    arr[1] = "NULL";
			return arr; 
		}
		  public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
			  Vector [] v = super.getCertificateFormatErrors(risultati);
			  
			 
			  return v; 
		  }
		  public Vector[] getErrors(Risultati risultati) throws Exception {
			  return super.getErrors(risultati); 
		  }
		  public Vector[] getWarnings(Risultati risultati) throws Exception {
			  Vector [] v = new Vector[2];
			  v[0]=new Vector();
			  v[1]=new Vector();
			 

			  
			  
			  
			  return v;
		  }
	public void verificaFormato(Risultati risultati, Date dataverifica)throws Exception{
	
	}

}
