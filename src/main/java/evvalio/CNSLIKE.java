/*
 * Treats a certificate as CNS-like: it reuses the CNS Check flow and error reporting but inverts
 * the policy rule, failing whenever a CNS policy OID is present. It also disables verificaFormato.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class CNSLIKE extends CNS 
{
	
	private static final String OID_EKU_CLIENT_AUTH="1.3.6.1.5.5.7.3.2";

	public CNSLIKE(X509Certificate _certificato,String _cartella,Boolean _check_crl) throws Exception
	{
		super(_certificato,_cartella,_check_crl);
	}	
	
	public String[] leggiNome()
	{
		String[] arr=new String[2];
		
		arr[0]="NULL";
		arr[1]="NULL";
		
		return arr;
	}

	//check CERTIFICATE POLICY: il certificato non deve contenere OID delle CNS
	public boolean certificatePolicyCheck(Risultati risultati) throws Exception
	{
		boolean flag=true;
		int trovato=0;
		
		String classe=getClass().getName();
		int ind=classe.lastIndexOf('.');
		if (ind>0) classe=classe.substring(ind+1);
		
		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();

    	// The check is set to pass first, so a certificate with no policy extension, or with no
    	// CNS OID, passes with code 0.
    	vc.setCertificatePolicyCheck(0);
    	vc.setCertificatePolicyCodeCheck(0);


    	String[] exts=CertificateParse.getCertificatePolicyId(cert);


		if (exts!=null)
		{
			int size=exts.length;
		    String OidCns1="1.3.76.16.2.1"; 
		    String OidCns2="1.3.159.6.1.3.2.10";
		    String OidCns3="1.3.76.12.1.1.10.2.2.10";
		    
	    	int i=0;
		    // Stops at the first CNS OID found; any one of the three fails the check with code
		    // 167, which the inherited getCertificateFormatErrors turns into its own message.
		    for (i=0;i<size;i++)
		    {
		    	if (exts[i].trim().equals(OidCns1)) 
		    	{
		    		trovato=1;
		    		flag=true;
		    	}
		    	else if (exts[i].trim().equals(OidCns2)) 
		    	{
		    		trovato=2;
		    		flag=true;
		    	}
		    	else if (exts[i].trim().equals(OidCns3)) 
		    	{
		    		trovato=3;
		    		flag=true;
		    	}
		    	if (trovato>0) break;
		    }
		    if (trovato>0)
		    {
		    	vc.setCertificatePolicyCheck(1);
		    	vc.setCertificatePolicyCodeCheck(167);
		    	flag=false;
		    }
      	
		}
		
		return flag;
	}
	
	public boolean Check(Risultati risultati) throws Exception
	{
		boolean flag=true;
		
		flag=super.Check(risultati);

		return flag;
	}
	
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception 
	{
		Vector[] v=null;
		
		v=super.getCertificateFormatErrors(risultati);
		return v;
	}
	
	public Vector[] getErrors(Risultati risultati) throws Exception
	{
		Vector[] v=null;
		
		v=super.getErrors(risultati);

		return v;	
	}
	
	
	
	/**
	 * The empty body means calling verificaFormato on this class performs no format verification
	 * and records nothing.
	 */
	public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception {}
}
