/*
 * Runs the CNS-specific certificate checks on top of BASESSLCLIENT. Check chains the parent
 * checks, the holder-ID check and the policy/user-notice check, writing a flag and a code for each
 * into the VerifyChecks of a RisultatiVerifica and ANDing the results. getCertificateFormatErrors
 * must follow Check, since it only reads those codes back and appends a message per failure to the
 * parent's error vectors. KUCheck requires digitalSignature and rejects several other key-usage
 * bits. CNSLIKE extends this class, reusing Check and the error reporting while replacing the
 * policy rule.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class CNS extends BASESSLCLIENT 
{
	
	private static final String OID_EKU_CLIENT_AUTH="1.3.6.1.5.5.7.3.2";

	public CNS(X509Certificate _certificato,String _cartella,Boolean _check_crl) throws Exception
	{
		super(_certificato,_cartella,_check_crl);
	}	
	
	//identificativo del titolare: parte del CN che precede la '/'
	public String leggiIDSigner()
	{
		int sep=0;
		String codf=null; 
		String DN=cert.getSubjectDN().toString();
		String CF=CertificateParse.getPartFromDN(DN, "cn");
		// A CN of the form "ID/rest" yields "ID". Without a '/', or with '/' as the first
		// character, the result is an empty string, which Check reports as code 150.
		sep=CF.indexOf('/');
		if (sep>0)
		{
			codf=CF.substring(0,sep);
		}
		if (codf!= null && !codf.equals(""))
			return codf;
		else
			return "";
	}
	
	/**
	 * Returns fixed "NULL" placeholders; no name is read from the certificate.
	 */
	public String[] leggiNome()
	{
		String[] arr=new String[2];
		
		arr[0]="NULL";
		arr[1]="NULL";
		
		return arr;
	}

	//check CERTIFICATE POLICY
	public boolean certificatePolicyCheck(Risultati risultati) throws Exception
	{
		boolean flag=true;
		int trovato=0;
		VerifyChecks vc;
		
		vc=((RisultatiVerifica)risultati).getVerifyChecks();
		String[] exts=CertificateParse.getCertificatePolicyId(cert);
		// A missing policy extension fails with code 85 before any OID comparison.
		if (exts!=null)
		{
			vc.setCertificatePolicyCheck(0);
			vc.setCertificatePolicyCodeCheck(0);
			int size=exts.length;
		    String OidCns1="1.3.76.16.2.1"; 
		    String OidCns2="1.3.159.6.1.3.2.10";
		    String OidCns3="1.3.76.12.1.1.10.2.2.10";
		    
	    	int i=0;
		    // Any one of the three OIDs is accepted. trovato records which one matched, but only
		    // whether it is above zero is used. The break keeps i on the matched entry so exts[i]
		    // below is that OID.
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
		    	else
		    		utils.writeLog4("oid non riconosciuto per una cns:"+exts[i]);
		    }
		    if (trovato>0)
		    {
		    	vc.setCertificatePolicyCheck(0);
		    	vc.setCertificatePolicyCodeCheck(0);

		    	String[] oid={exts[i]};
				// A missing notice for the matched OID fails with code 154.
				String notice=CertificateParse.getCertificatePolicyUserNotice(cert,oid);
				if (notice!=null)
				{
					UserNotice un=new UserNotice();
					if (exts.length>0)
						un.setOidPolicyQualifierUN(exts[i]);
					
					un.setUserNoticeText(notice);
					((RisultatiVerifica)risultati).setUserNotice(un);
					
					String noticetrim=notice.trim().toLowerCase();
					// The notice must start with this phrase after trimming and lowercasing;
					// otherwise both the found text and the expected text are logged and code 155
					// is set.
					if (noticetrim.startsWith("identifies x.509 authentication certificates issued for the italian national service card (cns) project in according to the italian regulation"))
					{
				    	vc.setUserNoticeCheck(0);
				    	vc.setUserNoticeCodeCheck(0);
				    	return flag;
					}
					else
					{
						utils.writeLog4("usernotice trovato: "+noticetrim);
						utils.writeLog4("usernotice  atteso: identifies x.509 authentication certificates iissued for the italian national service card (cns) project in according to the italian regulation");
				    	vc.setUserNoticeCheck(1);
				    	vc.setUserNoticeCodeCheck(155);
				    	return flag=false;
					}
				}
				else
				{
			    	vc.setUserNoticeCheck(1);
			    	vc.setUserNoticeCodeCheck(154);
			    	return flag=false;
				}
		    }
		    else
		    {
		    	vc.setCertificatePolicyCheck(1);
		    	vc.setCertificatePolicyCodeCheck(156);
		    	return flag=false;
		    }
		}
		else
		{
	    	vc.setCertificatePolicyCheck(1);
	    	vc.setCertificatePolicyCodeCheck(85);
	    	return flag=false;
		}

	}

	
	public boolean KUCheck(Risultati risultati) throws Exception
	{
		boolean flag=true;
		boolean b=false;
		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();;
		// A missing key-usage extension gives code 165, and a cleared digitalSignature bit (index
		// 0) gives code 163.
		boolean[] flags = cert.getKeyUsage();
		//va segnalata anche l'assenza dell'estensione keyusage nel certificato
		if (flags==null)
		{
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(165);
			flag=false;
		}
		else if (flags[0]==false) 
		{
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(163);
			flag=false;
		}
		else
		{
			// Example: a key usage with digitalSignature and nonRepudiation set makes b true, so
			// the check fails with code 164.
			b=flags[1]||flags[4]||flags[5]||flags[6]||flags[7]||flags[8];
			if (b==true) 
			{
				flag=false;;
				vc.setKeyUsageCodeCheck(164);
				vc.setKeyUsageCheck(1);
			}
			else
			{
				vc.setKeyUsageCodeCheck(0);
				vc.setKeyUsageCheck(0);
				flag=true;
			}
			
		}
		utils.writeLog5("Eseguito il controllo del keyusage");
		return flag;
	}
	
	public boolean Check(Risultati risultati) throws Exception
	{
		boolean flag=true,ret=true;
		String tmp;
		VerifyChecks vc;
		
		// The parent checks run first. Their result is combined with the later ones instead of
		// stopping the sequence.
		flag=super.Check(risultati);
		
		vc=((RisultatiVerifica)risultati).getVerifyChecks();

		tmp=this.leggiIDSigner();
		if (tmp != null)
		{
			if (tmp.length()<1)
			{
				vc.setCFCheck(1);
				vc.setCFCodeCheck(150);
				ret=false;
			}
			else
			{
				vc.setCFCheck(0);
				vc.setCFCodeCheck(0);
				((RisultatiVerifica)risultati).setSignerId(tmp);
			}
		}
		else
		{
			((RisultatiVerifica)risultati).setSignerId(tmp);
			vc.setCFCheck(1);
			vc.setCFCodeCheck(150);
			ret=false;
		}

		utils.writeLog5("Eseguito il controllo della presenza identificativo utente");
		
		flag=flag&&ret;

		// this.certificatePolicyCheck is dynamically dispatched, so on a CNSLIKE instance this
		// same sequence runs the inverted policy rule.
		ret=this.certificatePolicyCheck(risultati);

		utils.writeLog5("Eseguito il controllo della CertificatePolicy");
		
		flag=flag&&ret;

		return flag;
	}
	
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception
	{
		Vector[] v=null;
		
		v=super.getCertificateFormatErrors(risultati);
		String err="";
		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();

		// The code read here is the one left by whichever certificatePolicyCheck ran during Check.
		int code=risultati.getVerifyChecks().getCertificatePolicyCodeCheck();
		err="";
		switch(code)
		{
			case 0:
				utils.writeLog4("L'estensione Certificate Policy contiene il corretto OID");
				break;
				
			case 19: 	
			case 33: 	
				utils.writeLog5("Estensione Certificate Policy non valutata");
				break;

			case 85: 	
				err="Estensione Certificate Policy non presente";
				break;
				
			case 156:
				err="L'estensione Certificate Policy non contiene uno degli OID richiesti";				
				break;
			// Code 167 is set by the CNSLIKE policy check; listing it here gives subclasses a
			// message without overriding this method.
			case 167:
				err="L'estensione Certificate Policy non deve cotenere OID delle CNS";				
				break;

			default:
				utils.writeLog2("*Estensione Certificate Policy non valutata*");
				break;

			
		}
		// Only codes that set err add an entry, keeping v[0] messages and v[1] codes aligned by
		// index.
		if (!err.equals(""))
		{
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2("------"+err);
		}
		
		// The user-notice code is examined only after a passing policy check, since any other
		// policy code means no notice was evaluated.
		if (code == 0)
		{
			
    		code=vc.getUserNoticeCodeCheck();
    		err="";
    		switch(code)
    		{
    			case 0:
    				utils.writeLog4("Usernotice presente e corretto");
    				break;
    				
    			case 19: 	
    			case 34: 	
    				utils.writeLog5("Usernotice non valutato");
    				break;
    			
    			case 154: 	
    				err="Usernotice non presente";
    				break;
    			case 155: 	
    				err="Usernotice non appropriato";
    				break;
    			
    			default:
    				utils.writeLog2("*Usernotice non valutato*");
    				break;
    		}
    		if (!err.equals(""))
    		{
    			v[0].add(err);
    			v[1].add(new Integer(code));
    			utils.writeLog2("------"+err);
    		}
			    		
			
		}	
		// Logs whatever notice certificatePolicyCheck stored, even one that failed the text
		// comparison.
		UserNotice un=((RisultatiVerifica)risultati).getUserNotice();
		if (un!=null)
		{
			utils.writeLog4("Letto usernotice: "+un.getUserNoticeText());
			utils.writeLog4("Oid usernotice: "+un.getOidPolicyQualifierUN());
		}
		
		
		return v;
	}
	
	public Vector[] getErrors(Risultati risultati) throws Exception
	{
		Vector[] v=null;
		
		v=super.getErrors(risultati);

		return v;	
	}
	
	public void verificaIntegrita(Risultati risultati) throws Exception
	{
		super.verificaIntegrita(risultati);
	}		

}
