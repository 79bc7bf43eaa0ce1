/*
 * Generic certificate variant that passes every check at its own level. Check marks the CAdES
 * check as passed (flag and code 0) and returns true, key usage always passes and no format check
 * is done. Error lists and integrity checking come unchanged from Certificato.
 */
package evvalio;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public class CERTIFICATOBASE extends Certificato {
	
	public CERTIFICATOBASE(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception{
		super(_certificato, _cartella, _check_crl);
	}
	
	
	public boolean Check(Risultati risultati) throws Exception{
		risultati.getVerifyChecks().setIsCadesCodeCheck(0);
		risultati.getVerifyChecks().setIsCadesCheck(0);
		return true;
	     
	}
	
	
	
	public boolean KUCheck(Risultati risultati) throws Exception{
		return true;
	}
	/**
	 * Returns an empty string, so no signer identifier is derived from this certificate.
	 */
	public String leggiIDSigner(){
		return "";
	}

	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception{
		return super.getCertificateFormatErrors(risultati);
	}
	
	public Vector[] getErrors(Risultati risultati) throws Exception{
		Vector[] v = super.getErrors(risultati);
		
		//bisognerebbe mettere anche gli errori specifici
		return v;
	}
	public void verificaIntegrita(Risultati risultati) throws Exception{
		super.verificaIntegrita(risultati);
		
	}
	public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception {
		return;
	}
}
