/*
 * Models an encryption certificate on top of Certificato, whose constructor and error lists it
 * reuses. KUCheck is its only real check: it accepts a key usage with keyEncipherment set and
 * every other inspected bit clear, and writes a flag and code (165 when the extension is absent,
 * 163 when the bits are wrong, 0 on success) into the RisultatiVerifica verify checks. Check
 * always passes, format errors are always empty, and format verification always throws.
 */
package evvalio;

import exceptions.FormatCheckNotAllowedException;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class CIFRA extends Certificato 
{
	public CIFRA(X509Certificate _certificato,String _cartella,Boolean check_crl) throws Exception
	{
		super(_certificato,_cartella,check_crl);
	}	
	
	public String leggiIDSigner()
	{
		return null;
	}

	public boolean Check(Risultati risultati) throws Exception
	{
		boolean flag=true;
		return flag;
	}
	
	
	//controllo keyUsage: solo "Key encipherment"
	public boolean KUCheck(Risultati risultati) throws Exception
	{
		boolean flag=true;
		// getKeyUsage yields null when the extension is absent; indices follow the X.509 KeyUsage
		// bit order, so index 2 is keyEncipherment.
		boolean flags[]=cert.getKeyUsage(); 
		if (flags==null)
		{
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(165);
			flag=false;
		}
		else if (flags[2]==false) 
			{
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(163);		
			flag=false;
			}
		else
			{
			boolean b=false;
			// Index 3 (dataEncipherment) is not tested, so keyEncipherment together with
			// dataEncipherment still passes.
			b=flags[0]||flags[1]||flags[4]||flags[5]||flags[6]||flags[7]||flags[8];
			if (b==true) 
			{
				flag=false;;
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(163);
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
			}
			else
			{
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(0);
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(0);
				flag=true;
			}
			
			}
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
	
  
	
	public Vector[] getFormatErrors(Risultati risultati) throws Exception
	{
		// Both slots are filled with empty lists rather than left null.
		Vector[] v=new Vector[2];
		
		v[0]=new Vector();
		v[1]=new Vector();
		
		return v;
	}
	
	
	public void verificaFormato(Risultati risultati,Date data) throws Exception
	{
		throw new FormatCheckNotAllowedException("Non e' possibile eseguire la verifica del formato");
	}		
	
}
