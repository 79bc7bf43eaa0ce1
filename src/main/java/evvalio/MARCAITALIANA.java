/*
 * Adds the format checks for an Italian time stamp to MARCA. verificaFormato reads the
 * TimeStampToken and SignerInformation from a RisultatiVerificaMarca, records the message imprint
 * and signer digest algorithms, marks whether the format is plain PKCS7, and applies a
 * date-dependent SHA-256 rule. getFormatErrors then reads those codes, plus the signing
 * certificate code, and appends messages and codes to the inherited error vectors. verificaFormato
 * also sets cert to the signer certificate, which changes what later checks on the same object
 * see.
 */
package evvalio;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

import utility.CMSSignedHelperNew;

public class MARCAITALIANA extends MARCA {

	private final static String OID_EKU_TIME_STAMPING = "1.3.6.1.5.5.7.3.8";
	
	public MARCAITALIANA(X509Certificate _certificato,String _cartella,Boolean _check_crl) throws Exception {
		
		super(_certificato,_cartella,_check_crl);
		
	}
	
	
	/**
	 * Appends three checks after MARCA's: the ESSCertID form, the signing certificate (skipped for
	 * plain PKCS7) and the digest algorithm.
	 */
	@Override
	public Vector [] getFormatErrors(Risultati risultati) throws Exception
	{
		Vector [] v=super.getFormatErrors(risultati);
		
		VerifyChecksMarca vc=(VerifyChecksMarca) risultati.getVerifyChecks();
		
		String err="";
		
		int res=risultati.getSignatureFormat();
		int code=vc.getIsCadesCodeCheck();
		
		switch(code)
		{
		//			verificato
		case 0:
			      // For code 0 the signature format picks which ESSCertID version is logged; any
			      // other format logs nothing.
			      switch(res)
			      {
			      case parameters.IS_CADES: utils.writeLog4("Signing Certificate di tipo ESSCERTID V2");break;
			      case parameters.IS_CADES_V1: utils.writeLog4("Signing Certificate di tipo ESSCERTID V1");break;
			      }
			
		        	break;    
		case 26: utils.writeLog4("Formato ESSCERT non valutato");break;

		
		case 302:
		          if(vc.getIsCadesCheck() > 0)
		        	  err="La marca non presenta la struttura esscertid ";
		          break;
		
				  
		default: utils.writeLog2("*Formato ESSCERT non valutato*");break;
		
		}

		if(!err.equals(""))
		{	
			utils.writeLog2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		
		
		
		// Only signing certificate codes 318 and 320 become entries, with their text taken from
		// util.getMessage.
		if (res!=parameters.IS_PKCS7){
			
			code=vc.getSigningCertCodeCheck();
			
			switch(code)
			{
			case 0:utils.writeLog4("Verifica del Signing Certificate eseguita con successo");break;
			case 19:utils.writeLog5("Signing Certificate non valutato");break;
			case 29:utils.writeLog5("Signing Certificate non valutato");break;
			case 318:err=util.getMessage(318);break;
			case 320:err=util.getMessage(320);break;
			default:utils.writeLog2("*Signing Certificate non valutato*");break;
			}
			
			if(!err.equals(""))
			{
				utils.writeLog2("------"+err);
				v[0].add(err);
				v[1].add(new Integer(code));
			}
			
		}
		
		
		err="";
		
		code=risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
		
		switch(code)
		{
		//			verificato
		case 0: utils.writeLog4("Algoritmo di digest "+risultati.getDigestAlgorithm());break;
		//			non verificato
		
		case 1: err=util.getMessage(326)+". L'algoritmo di digest e' "+risultati.getDigestAlgorithm();code=326;break;
		
		case 19: utils.writeLog5("Algoritmo di digest non valutato"); break;
		case 27: utils.writeLog5("Algoritmo di digest non valutato"); break;
		
		
		default: utils.writeLog2("*Algoritmo di digest non valutato*");break;
		}
		
		if(!err.equals(""))
		{
			utils.writeLog2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		
		return v;
	}
	/**
	 * Throws before doing any work if risultati is not a RisultatiVerificaMarca, then runs the
	 * inherited format checks first.
	 */
	@Override
	public void verificaFormato(Risultati risultati, Date datamarca) throws Exception
	{
		
		if (!(risultati instanceof RisultatiVerificaMarca ))
		{
			throw new Exception("la verifica del formato nella classe richiede il tipo risultativerifica");
		}
		super.verificaFormato(risultati,datamarca);
		
		SignerId signer_id = null;
		TimeStampToken tsToken = ((RisultatiVerificaMarca) risultati).getTsToken();
		
		signer_id = tsToken.getSID();
		
		TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();
		// The imprint OID is mapped to a name by CMSSignedHelperNew and resolved through the BC
		// provider. The OID is stored first, so it survives even if getInstance throws for an
		// unknown digest, which stops the rest of this method.
		ASN1ObjectIdentifier ImprintDigestAlgOID = tsInfo.getMessageImprintAlgOID();
		
	    CMSSignedHelperNew helper = new CMSSignedHelperNew();
	    String referenceHashInprintAlgorithm = helper.getDigestAlgName(ImprintDigestAlgOID.getId());

	    ((RisultatiVerificaMarca)risultati).setImprintAlgorithmOid(ImprintDigestAlgOID.getId());
	    
	    MessageDigest sha = MessageDigest.getInstance(referenceHashInprintAlgorithm, "BC");
	    String algorithm = sha.getAlgorithm();
	    
	    ((RisultatiVerificaMarca)risultati).setImprintAlgorithm(algorithm);
		
	    
		
		tsToken.getCertificates();
		String oid_alg="";
		
		SignerInformation si=((RisultatiVerificaMarca) risultati).getSignerInformation();
		// Replaces cert with the signer certificate from the results; later methods on this object
		// that read cert, such as verificaIntegrita and KUCheck, then work on it.
		cert=risultati.getSignerCert();
		
		
		oid_alg=si.getDigestAlgOID();
		
		
		
		risultati.setDigestAlgorithmOid(oid_alg);
		
		String referenceSignatureDigestAlgorithm = helper.getDigestAlgName(oid_alg);
		
	    sha = MessageDigest.getInstance(referenceSignatureDigestAlgorithm, "BC");
	    algorithm = sha.getAlgorithm();
				
	    risultati.setDigestAlgorithm(referenceSignatureDigestAlgorithm);
		
	    int isCADES=risultati.getSignatureFormat();
		
	    
		// A plain PKCS7 format marks IsCades as failed with code 302, which getFormatErrors and
		// MARCA.getWarnings read; any other format sets 0 and 0.
		if(isCADES==parameters.IS_PKCS7)
		{
			risultati.getVerifyChecks().setIsCadesCheck(1);
			risultati.getVerifyChecks().setIsCadesCodeCheck(302);
		}
		else
		{
			risultati.getVerifyChecks().setIsCadesCheck(0);
			risultati.getVerifyChecks().setIsCadesCodeCheck(0);
		}
		utils.writeLog5("Eseguito controllo formato marca");
		
		///CONTROLLO DEL DIGEST SHA256
		if(datamarca.after(parameters.trentunagosto2010.getTime()))
		{
			// After parameters.trentunagosto2010 only the SHA-256 OID passes and anything else
			// sets code 1. Before parameters.primosettembre2010 any digest passes. A datamarca in
			// neither range leaves the digest algorithm checks as they were.
			if(oid_alg.equals(CMSSignedDataGenerator.DIGEST_SHA256))
			{
				risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
				risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
				// OK
			}
			else
			{
				risultati.getVerifyChecks().setDigestAlgorithmOidCheck(1);
				risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(1);
			}
		}
		else
		{
			if(datamarca.before(parameters.primosettembre2010.getTime()))
			{
				risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
				risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
			}
		}
		
		utils.writeLog5("Eseguito controllo algoritmo di digest");
		
	}	
							
}
