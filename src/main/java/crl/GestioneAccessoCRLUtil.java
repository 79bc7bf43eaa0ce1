package crl;

import certificateinfo.CertificateParse;

import certstore.CertsStore;

import evvalio.CRLUtils;
import evvalio.GestoreCRL;
import evvalio.parameters;
import evvalio.utils;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 *   Classe per gestire l'accesso alla CRL permette di controllare se esiste o meno
 *   una crl presente (in linea di massima x bocca del sottoscrittore).
 *   Nel caso di presenza e' in grado di valutarene lo stato.
 *   Nel caso di assenza e' in grado di andarla a scaricare da internet.
 *    
 */


abstract public class GestioneAccessoCRLUtil {

	String policy="";

	public GestioneAccessoCRLUtil(String _policy) throws Exception {
		this.policy=_policy;
	}
	
	public GestioneAccessoCRLUtil() throws Exception {
	}

	/**
	 * Tramite questo check si verifica la presenza di uno dei cdp del certificato
	 * nello stesso formato del nome nell'IDP.
	 * @param crl
	 * @param name
	 * @param cert
	 * @return
	 * @throws Exception
	 */
	public static int crlValidationIDP2(X509CRL crl,String name, X509Certificate cert) throws Exception {
		
		// Passes when the CRL has no IDP. Otherwise the IDP must equal one of the certificate's
		// distribution points, ignoring case. The log shows the last one compared.
		int iret=0;
		Object[] uri=GestoreCRL.GetCRLDP(cert);
		String idp_name=CertificateParse.getIDP(crl);
		String cdp="";
		boolean trovato=false;
		if(idp_name!=null){
			
			for(int i=0;i<uri.length;i++){
				cdp=(String)uri[i];
				if(idp_name.toLowerCase().equals(cdp.toLowerCase())) { trovato=true; break; }
				
			}
			if(!trovato) {
				iret=parameters.CRL_IDP_NOT_EXPECTED;
				utils.writeLog2("IDP2 check fallito per crl "+name+", IDP: "+idp_name+", cdp: "+cdp);
				return iret;
			}
			utils.writeLog4("IDP2 check OK FOR crl "+name);
			return iret;
		}
		utils.writeLog3("IDP2 check non eseguito: IDP non presente ");
		return iret;
	}

	
	
	
	
	/**
	 *  Verifico che l'IDP ovverosia il Distribution point 
	 *  punto di distribuzione della crl combaci con il cdp
	 *  contenuto nel certificato.
	 *  Se l'idp o il cdp non sono presenti non lo verifica.
	 * @param crl
	 * @param name
	 * @param cdp
	 * @return
	 * @throws Exception
	 */
	public static int crlValidationIDP(X509CRL crl,String name, String cdp) throws Exception {
		
		// Passes when either the IDP or cdp is null. Otherwise the whole string must match,
		// ignoring case.
		int iret=0;
		String idp_name=CertificateParse.getIDP(crl);
		boolean trovato=false;
		if(idp_name!=null){
			if(cdp!=null){
				if(idp_name.toLowerCase().equals(cdp.toLowerCase())) trovato=true;
				if(!trovato) {
					iret=parameters.CRL_IDP_NOT_EXPECTED;
					utils.writeLog2("IDP check fallito per crl "+name+", IDP: "+idp_name+", cdp: "+cdp);
				}
				else utils.writeLog4("IDP check OK FOR crl "+name);
			}
		}
		else utils.writeLog3("IDP check non eseguito: IDP non presente ");
		return iret;
	}


	public static int crlValidationIssuerDN(X509CRL crl,String name, X509Certificate cert) {
		
		int iret=0;
		X500Principal principal_crl=crl.getIssuerX500Principal();
		X500Principal principal_cert=cert.getIssuerX500Principal();
		
		// X500Principal.equals compares canonical forms, so differences only in case or spacing of
		// attribute values still match.
		if(!principal_crl.equals(principal_cert)) {
			iret=parameters.CRL_ISSUER_MISMATCH;
			utils.writeLog2("crl's issuer check failed: crl's issuer: "+principal_crl+", certificates's issuer: "+principal_cert+" - id "+name);
		}
		else  utils.writeLog4("crl's issuer check OK - id "+name);
		return iret;
	}
	
	
	/**
	 *  Ottiene dalla cache se possibile una crl valida 
	 *  @param cert
	 *  @param authority
	 *  @param crl
	 *  @param crlname
	 *  @param data
	 *  @param cs
	 *  @param cdp
	 *  @param is_subca
	 *  @return
	 *  @throws Exception */
	public static int getValidCRLFromCache(X509Certificate cert,X509Certificate authority,X509CRL[] crl,String crlname,Date data, CertsStore cs,String cdp,boolean is_subca) throws Exception {
		int iret=0;
		
		String path_crl=parameters.PAR_CERTSSTORE+"/CRL/"+crlname+".crl";
		
		crl[0]=null;
		try {
			// A parse failure is treated the same as a missing file and returns CRL_NULL.
			crl[0]=CRLUtils.makeX509CRL(path_crl);
		}catch(Exception e) {
			crl[0]=null;
		}
		if(crl[0]==null) return parameters.CRL_NULL; //crl non presente o non leggibile
		
		iret=crlValidation(cert,authority,crl[0],crlname,data,cs,is_subca,cdp);					
		// A CRL that fails validation is never handed back. Only the error code tells the caller
		// why.
		if(iret!=0) {//crl in cache non valida
			crl[0]=null;				
		}
		return iret;
	}
	
	
	
	
	/**
	 *  Verifica che una Crl sia valida
	 *  @throws Exception
	 *  @param name: id
	 *  @param cert, certificato
	 *  @return */
	public static int crlValidation(X509Certificate cert,X509Certificate certAuthority,X509CRL crl,String name,Date data,CertsStore cs,boolean is_subca,String cdp) throws Exception {
		int iret=0;

		CertsStore certsstore=null;
	
		iret=0;
		
		certsstore=cs;
	
		String hex=CRLUtils.getIdCRL(crl);
		
		// Without an authority certificate, trust comes from the store lookup by the CRL id. With
		// no store, this returns 1.
		if(!is_subca && certAuthority==null)
		{
			if(cs!=null)
				iret=CRLUtils.checkCRLStatus(hex,crl,name,cs,data);
			else 
			{
				utils.writeLog2("Non e' stato possibile valutare attendibilita' della crl "+name+": certstore null");
				iret=1;
			}
		} 
		else iret=CRLUtils.checkCRLStatus(cert,certAuthority,crl,name,data,is_subca);
		
		// The IDP check runs only after the status check passes.
		if(iret==0){ 
			iret=GestioneAccessoCRL.crlValidationIDP(crl,name,cdp);
		}
		
		return iret;
	}
	
	
	
}
