/*
 * Verifies a signed archive of certification authorities and ends the process with exit code 0 on
 * success or 1 on any failure. It loads the environment and verification settings from the
 * arguments, then runs verifier.desecure on the first argument, which collects its results in a
 * PilaRisultatiVerifica. Only the first result on top of that stack decides the outcome.
 */
package batch;

import evvalio.CertificateUtils;
import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.VerifyChecks;
import evvalio.initEnv;
import evvalio.parameters;
import evvalio.utils;
import evvalio.verifier;

public class VerificaArchivioCertificatori
{
    public static void main(String[] args)
    {
    	CertificateUtils.installBCProvider();
    	String fileverificato="";
		if(args[0].endsWith(".p7m"))
		{
			fileverificato = args[0].substring(0,(args[0].length()-4));
		}
		else
			fileverificato = args[0] + "_verificato";
		
	    initEnv CT = new initEnv();
	    try
	    {
	    	initEnv.loadEnv(args[1]);
	    	initEnv.loadVerifyEnv(args[3], args[2]);
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	System.exit(1);
	    }
	    PilaRisultatiVerifica pilaRisultati=new PilaRisultatiVerifica();
	    try
	    {
	    	int ind = 0;
	    	// The output name drops the last extension, so "ca.zip.p7m" becomes "ca.zip". A name
	    	// with no dot gives -1, substring throws, and the catch below exits with 1.
	    	ind = args[0].lastIndexOf(".");
	    	String out = args[0].substring(0, ind);
	    	verifier.desecure(
	    			args[0], out, pilaRisultati, "VER_DIGITPA", "VER_MARCATEMPORALE", null, parameters.SYSTEM_DATE, false, true, true, false, 0, false, 2, null);
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    	System.out.println("ERRORE NELLA VERIFICA - "+ex.getMessage());
	    	System.exit(1);
	    }
	    try
	    {
	    	RisultatiVerifica[] ris = pilaRisultati.topRisultati();
	    	VerifyChecks vc = ris[0].getVerifyChecks();
	    	int ret = vc.getFingerprintCheck();
	    	boolean isOK = false;
	    	// The fingerprint check must return exactly 0. The validity and trust codes fail only
	    	// when greater than 0, so 0 or a negative code passes. For example, the codes 0, 0, 0
	    	// succeed, while 0, 2, 0 fail at the validity check.
	    	if (ret == 0)
	    	{	
	    		isOK = true;
	    		ret = ris[0].getVerifyChecks().getCertificateValidityCodeCheck();
	    		if (ret > 0)
	    			isOK = false;
	    		else
	    		{
		    		ret = ris[0].getVerifyChecks().getSignerTrustCodeCheck();
		    		if (ret > 0)
		    			isOK = false;
	    		}
	    	}
	    	if (!isOK)
	    	{	
	    		utils.writeLog2("VERIFICA DI " + args[0] + " FALLITA");
	    		// A nonzero exit code lets a calling script detect the failed verification.
	    		System.exit(1);
	     	}
	    	else
	    	{
	    		utils.writeLog2("\nVerifica di " + args[0] + " terminata con successo\n");
	    	}
	    }
	    catch (Exception er)
	    {
	    	er.printStackTrace();
	    	utils.writeLog2("Verifica di ca33.zip.p7m" + "fallita");
	    	System.exit(1);
	    }
	   System.exit(0);
    }

    
}
