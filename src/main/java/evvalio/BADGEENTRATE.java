/*
 * Specializes the SSL client certificate checks for badge certificates. Its extended key usage
 * test accepts either of two purposes found anywhere in the list. A separate key usage test
 * accepts digital signature and forbids most other usages. Check runs the parent's Check, which
 * calls getExtKUClientAuthentication through dynamic dispatch and so reaches the override here.
 * Outcomes are recorded as a flag and a numeric code in the VerifyChecks of the passed
 * RisultatiVerifica.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class BADGEENTRATE extends BASESSLCLIENT {
	
	private static final String OID_EKU_CLIENT_AUTH="1.3.6.1.5.5.7.3.2";
	private static final String OID_SMARTCARD_LOGON="1.3.6.1.4.1.311.20.2.2";
	
	public BADGEENTRATE(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception{
		super(_certificato, _cartella, _check_crl);
	}
	
	/**
	 * Returns the CN part of the subject DN, as extracted by CertificateParse.getPartFromDN.
	 */
	public String leggiIDSigner(){
		String DN = cert.getSubjectDN().toString();
		String CN=CertificateParse.getPartFromDN(DN, "cn");
		return CN;
	}
	
	/**
	 * No name is read from a badge; both slots hold the literal "NULL".
	 */
	public String[] leggiNome(){
		String[] arr = new String[2];
		arr[0]="NULL";
		arr[1]="NULL";
		return arr;
	}
	
	/**
	 * Scans every EKU OID, unlike the parent, which looks only at the first one. For example, a
	 * list whose second entry is the smartcard logon OID passes here but fails in the parent. A
	 * missing EKU extension (null list) or an empty list finds neither OID and fails with flag 1
	 * and code 151.
	 */
	public boolean getExtKUClientAuthentication(Risultati risultati) throws Exception{
		VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
		List list = cert.getExtendedKeyUsage();
		boolean trovato_client_auth = false;
		boolean trovato_smartcard_logon=false;
		if (list != null){
			int count = list.size();
			for (int i=0;i<count;i++){
				if (list.get(i).equals(OID_EKU_CLIENT_AUTH))
					trovato_client_auth=true;
				else if(list.get(i).equals(OID_SMARTCARD_LOGON))
					trovato_smartcard_logon=true;
			}
		}
		if (!(trovato_smartcard_logon || trovato_client_auth)){
			vc.setExtendedKeyUsageCheck(1);
			vc.setExtendedKeyUsageCodeCheck(151);
			return false;
		}
		vc.setExtendedKeyUsageCheck(0);
        vc.setExtendedKeyUsageCodeCheck(0);
		return true;
	}
	
	/**
	 * Indexes follow the X509Certificate.getKeyUsage order: 0 is digitalSignature, 1
	 * nonRepudiation, 2 keyEncipherment. The code is 165 when the extension is absent and 163 when
	 * digitalSignature is off. It is 164 when bit 1 or any of bits 3 to 8 is on. keyEncipherment
	 * alongside digitalSignature is accepted with code 0.
	 */
	public boolean KUCheck(Risultati risultati) throws Exception{
		boolean flag=true;
		VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
		 boolean[] flags = cert.getKeyUsage();
	       if (flags==null) {
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(165);
				flag=false;
		   }else if (!flags[0]){
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(163);
				 flag=false;
		   }else{
			   boolean otherku = false;
			   otherku = flags[1]||flags[3]|| flags[4]|| 
			   			 flags[5]|| flags[6]|| flags[7]||
			   			 flags[8] ;
			   if (otherku){
				   flag=false;
				   vc.setKeyUsageCodeCheck(164);
		           vc.setKeyUsageCheck(1);
		            
			   }
		        else{
		        	vc.setKeyUsageCodeCheck(0);
		            vc.setKeyUsageCheck(0);
		            flag=true;
		        }
		        
		   }
		return flag;
	}
	
	/**
	 * The result and the recorded codes come entirely from the parent Check, which reaches the
	 * getExtKUClientAuthentication override above.
	 */
	public boolean Check(Risultati risultati) throws Exception{
		boolean flag=true;
		//controllo sulle extended Key Usages
		flag=super.Check(risultati);
		
		VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
		
		return flag;
	}
	
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception{
		return super.getCertificateFormatErrors(risultati);
	}
	
	public Vector[] getErrors(Risultati risultati) throws Exception{
		Vector[] v = super.getErrors(risultati);
		
		
		//bisognerebbe mettere anche gli errori specifici
		
		return v;
	}
	
	public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception {
		//nessun controllo speciale
	}
}
