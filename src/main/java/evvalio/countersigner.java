/*
 * Counter-signature operations on CMS PKCS#7 signed data, exposed as static methods that each
 * forward their arguments unchanged to countersignerutil and return its result. The provider name
 * and vault are held in static state both here and in countersignerutil, so setProviderName and
 * setVault should run before any signing call. The public overloads accept either a file name or
 * an already-parsed CMSSignedData, and saveCounterSign writes a modified structure to a file.
 */
package evvalio;

import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * This class implements a tool for counter signatures on CMS PKCS#7 files.
 * All operations are delegated to countersignerutil.
 */

public class countersigner {
	final static boolean DEBUG=false;
	private static Vault _vault = null;
	private static String providerName = "";
	private static final int SMARTCARD = 0;
	private static final int P12 = 1;
	/**
	 * The storage kind starts as SMARTCARD (0), and P12 (1) is the other value.
	 */
	private static int REPOSITORY = SMARTCARD;
	/**
	 * ADD (10) and REMOVE (11) are the action values that modificaControfirma receives: ADD adds a
	 * counter signature, with or without replacing it, and REMOVE removes it.
	 */
	private static final int ADD =10;
	private static final int REMOVE=11;
	
	/*
	 * Sets the provider name, here and in countersignerutil
	 */
	public static void setProviderName(String providername)
	{
		providerName=providername;
		// Forwarding keeps the two classes on one provider, because countersignerutil does the
		// work and reads its own copy.
		countersignerutil.setProviderName(providername);
	}
	
	/*
	 * Sets the vault, here and in countersignerutil
	 */
	public static void setVault(Vault vault)
	{
		_vault=vault;
		// The vault is forwarded for the same reason, so countersignerutil works with the vault
		// set here.
		countersignerutil.setVault(vault);
	}
	
	private static SignerInformation InserisciControfirma(SignerInformation padre, SignerInformationStore controfirma) throws Exception
    {
		return countersignerutil.InserisciControfirma(padre, controfirma);
    }
	
	public static CMSSignedData RimuoviControfirma (String cmsfilename,X509Certificate certificato,byte[] firma) throws Exception
	{
		return countersignerutil.RimuoviControfirma(cmsfilename, certificato, firma);
	}
	
	private static SignerInformation RimuoviControfirma(SignerInformation padre,byte[] firma) throws Exception
    {
		return countersignerutil.RimuoviControfirma(padre, firma);
    }
	   
	private static SignerInformation SostituisciControfirma(SignerInformation padre,SignerInformation figlio,byte[] firma) throws Exception
    {
		return countersignerutil.SostituisciControfirma(padre, figlio, firma);
    }
	
	private static SignerInformationStore CounterSign(SignerInformation si,Vault[] vaults, X509Certificate[] signer_cert) throws Exception
	{
		return countersignerutil.CounterSign(si, vaults,signer_cert);
	}
	
    /*
     * Funzione utilizzata per AGGIUNGERE/SOSTITUIRE/RIMUOVERE
     * una controfirma: action == ADD per aggiungere con o senza sostituzione della stessa,
     * action == REMOVE per rimuoverla
     * 
     */
	private static SignerInformation modificaControfirma(CMSSignedData signedData,SignerInformation padre,byte[] firma,int action,int ciclo, Vault[] vaults, X509Certificate[] signer_cert) throws Exception
	{
		// The arguments, including ciclo, pass through unchanged.
		return countersignerutil.modificaControfirma(signedData, padre, firma, action, ciclo,vaults, signer_cert);
	}
	
	/**
	 * This method implements the Counter Signature.
	 * In the ASN1 structure the SignerInformation contains the counter signing under unsignedAttributes
	 */
	
	public static void addCounterSignature(String cmsfilename,String cmsfilenamecountersigned,X509Certificate certificato,byte[] firma, Vault[] vaults) throws Exception
	{
		// This overload writes its result to cmsfilenamecountersigned and returns nothing.
		countersignerutil.addCounterSignature(cmsfilename, cmsfilenamecountersigned, certificato, firma,vaults);
	}
	
	public static void saveCounterSign(CMSSignedData signedData,String cmsfilenamecountersigned) throws Exception
	{
		countersignerutil.saveCounterSign(signedData, cmsfilenamecountersigned);
	}
	
	/**
	 * This overload returns the counter-signed data in memory, so the caller saves it, for example
	 * through saveCounterSign.
	 */
	public static CMSSignedData addCounterSignature(String cmsfilename,X509Certificate certificato,byte[] firma,Vault[] vaults) throws Exception
	{
		return countersignerutil.addCounterSignature(cmsfilename,certificato,firma,vaults);	
	}
	
	public static CMSSignedData addCounterSignature(CMSSignedData signedData,X509Certificate certificato,byte[] firma,Vault[] vaults) throws Exception
	{
		return countersignerutil.addCounterSignature(signedData,certificato,firma,vaults);	
	}
	
	public static CMSSignedData RimuoviControfirma(CMSSignedData signedData,X509Certificate certificato,byte[] firma) throws Exception
	{
		return countersignerutil.RimuoviControfirma(signedData, certificato, firma);
	}
	
    
}
