/*
 * Base checks for SSL client certificates: key usage is not evaluated, and the check reduces to
 * requiring the client authentication extended key usage. Check calls
 * getExtKUClientAuthentication, which writes its outcome into VerifyChecks.
 * getCertificateFormatErrors later reads that code back and turns code 151 into a message appended
 * to the error vectors built by Certificato. So Check has to run before getCertificateFormatErrors
 * for the code to describe this certificate.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class BASESSLCLIENT extends Certificato {
	
	private static final String OID_EKU_CLIENT_AUTH="1.3.6.1.5.5.7.3.2";
	public BASESSLCLIENT(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception{
		super(_certificato, _cartella, _check_crl);
	}
	
	public String leggiIDSigner(){
	    
	    String codf = null;
	    
	    String DN = cert.getSubjectDN().toString();
	    String CN= CertificateParse.getPartFromDN(DN,"cn");
	    return codf;
		}
	

	  

	/*
	 * Non e'un certificato di firma quindi non ci possono essere alias
	 */
	public String[] leggiNome(){
		String[] arr = new String[2];
		arr[0]="NULL";
		arr[1]="NULL";
		return arr;
	}
	
	/*
	 * Questo certificato non puo'essere di firma, il key usage 
	 * non viene valutato
	 */
	public boolean KUCheck(Risultati risultati) throws Exception{
		boolean flag=true;
		return flag;
	}
	
	/**
	 * Records failure (flag 1, code 151) up front, so every early return leaves it in place. Only
	 * a first EKU equal to the client authentication OID overwrites it with 0/0. For example, a
	 * list with client auth in second position still fails.
	 */
	public boolean getExtKUClientAuthentication(Risultati risultati) throws Exception{
		VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
		
		List list = cert.getExtendedKeyUsage();
		
		vc.setExtendedKeyUsageCheck(1);
		vc.setExtendedKeyUsageCodeCheck(151);
		if (list != null){
			int count = list.size();
			// solo il primo extended key usage viene valutato
			if (count>0){
				if (!list.get(0).equals(OID_EKU_CLIENT_AUTH)){
					utils.writeLog3("EKU Client authentication non presente, trovato: "+list.get(0));
					return false;
				}
				else
				{
					vc.setExtendedKeyUsageCheck(0);
					vc.setExtendedKeyUsageCodeCheck(0);
					return true;
				}
			}else{
				return false;
			}
		}
		return false;
	}
	
	
	/**
	 * Subclasses that override getExtKUClientAuthentication change this check without overriding
	 * Check.
	 */
	public boolean Check(Risultati risultati) throws Exception{
		VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
		//controllo sulle extended Key Usages
		
        
        boolean ret = getExtKUClientAuthentication(risultati);
        
        utils.writeLog5("Eseguito il controllo dell'extended keyusage");
		return ret;
	}
	
	/**
	 * v[0] holds messages and v[1] the matching Integer codes, kept index-aligned. Codes 0, 19, 30
	 * and any unlisted code are only logged; only 151 adds an entry to both vectors.
	 */
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception{
		Vector[] v = super.getCertificateFormatErrors(risultati);
		int code=0;
		String err="";
		
		VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
		
		//gestisce solo gli errori di formato.
		code=vc.getExtendedKeyUsageCodeCheck();
		err="";
		switch(code){
		case 0:
			utils.writeLog4("Extended keyusage Client Authentication presente");
			break;
		case 19:
		case 30:
			utils.writeLog5("Extended keyusage Client Authentication non valutato");
			break;
		case 151:
            err = "Extended keyusage Client Authentication non presente";
            break;
		default:
			utils.writeLog2("*Extended keyusage Client Authentication non valutato*");
			break;
		}
		if (!err.equals("")){
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2("------"+err);
		}
		return v;
	}
	
	public Vector[] getErrors(Risultati risultati) throws Exception{
		Vector[] v = super.getErrors(risultati);
		
		
		//bisognerebbe mettere anche gli errori specifici
		
		return v;
	}
	
	public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception {
		super.verificaFormato(risultati,dataverifica);
	}
}
