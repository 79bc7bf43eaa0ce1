/*
 * Verifies a certificate by comparing the fingerprint string from CertificateParse with fixed hex
 * constants instead of running the usual checks. Check compares this certificate and records code
 * 90 on a mismatch. Two static helpers do the same comparison without a results object, the signer
 * one against a different constant. The other inherited steps are overridden to succeed or do
 * nothing: KUCheck is true, certificateStatus is 0, the identifier is empty and both verifica
 * methods are empty.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class SOGEITSL extends Certificato{
	
	public SOGEITSL(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception { 
		super(_certificato, _cartella, _check_crl); 	
	}
	/**
	 * If the fingerprint cannot be computed this returns false instead of throwing. The match is
	 * exact, case-sensitive string equality, so the fingerprint must have the same lowercase,
	 * unseparated form as the constant.
	 */
	public static boolean ChekFingerprintSigner(X509Certificate signer)throws Exception {
		boolean iret=true;
		String fingerprint;
		try {
			fingerprint=CertificateParse.getFingerprintAsString(signer);
		} catch (Exception e) {
			return false;
		}
		
				String s="89a176c273fac69e3c104c0fbffdccc1a95cf0df";
	
		
		
		
		utils.writeLog3("fingerprint found: "+fingerprint);
		utils.writeLog3("fingerprint to compare: " + s);
		if(fingerprint.equals(s)){
			iret=true;
		} else iret=false;
		
		return iret;
	}
	
	/**
	 * If the fingerprint cannot be computed it returns false without setting either fingerprint
	 * field in VerifyChecks.
	 */
	public boolean Check(Risultati risultati) throws Exception 
	{
		VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
		boolean iret=true;
		String fingerprint;
		try {
			fingerprint=CertificateParse.getFingerprintAsString(cert);
		} catch (Exception e) {
			return false;
		}
		String s1="a7338078f9946ad0fde14963d8dc6bc0b365aa2d";
			if(fingerprint.equals(s1)){
			vc.setFingerprintCheck(0);
			vc.setFingerprintCodeCheck(0);
			iret=true;
		} else {
				utils.writeLog2("fingerprint found: "+fingerprint);
				utils.writeLog2("expected: " + s1);
			iret=false;
			vc.setFingerprintCheck(1);	
			vc.setFingerprintCodeCheck(90);
		};
			return iret;
	}
	/**
	 * Uses the same constant as Check but records nothing, so it can be called without an instance
	 * or results object.
	 */
	public static boolean CheckFingerprint(X509Certificate certificato) throws Exception 
	{
		boolean iret=true;
		String fingerprint;
		try {
			fingerprint=CertificateParse.getFingerprintAsString(certificato);
		} catch (Exception e) {
			return false;
		}
		String s1="a7338078f9946ad0fde14963d8dc6bc0b365aa2d";
			if(fingerprint.equals(s1)){
			iret=true;
		} else {
				utils.writeLog2("fingerprint found: "+fingerprint);
				utils.writeLog2("expected: " + s1);
			iret=false;
			
		};
			return iret;
	}

	 public boolean KUCheck(Risultati risultati) throws Exception{
		  return true;
		  }
	public String leggiIDSigner() { 
		return ""; 
	}
	
	  public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {
		  Vector [] v = super.getCertificateFormatErrors(risultati);
		  
		  
		  return v; 
	  }
	  
	  public Vector[] getErrors(Risultati risultati) throws Exception {
		  return super.getErrors(risultati); 
	  }
	  
	public void verificaIntegrita(Risultati risultati) throws Exception{ }
	
	/**
	 * Always 0, whatever the CRL and reference date.
	 */
	public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception {
		return 0;
	}
	
	public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception{}

}
