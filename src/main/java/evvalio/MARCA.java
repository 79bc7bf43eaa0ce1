/*
 * Checks the certificate that signed a time-stamp token, on top of the inherited Certificato
 * checks. Each outcome is written as a pass/fail flag plus a numeric code into the
 * VerifyChecksMarca held by a Risultati. KUCheck, Check and verificaIntegrita set those codes;
 * getCertificateFormatErrors, getFormatErrors and getWarnings read them back and turn recognised
 * failure codes into messages, so the checks must run before the reports. Every method that casts
 * getVerifyChecks() to VerifyChecksMarca needs results built for a time stamp, or the cast throws.
 * Reports are two parallel vectors, with messages at index 0 and Integer codes at index 1.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

public class MARCA extends Certificato {
	
	/**
	 * Extended key usage OID for time stamping; getExtKUTimeStamping compares it by string
	 * equality against the certificate's first listed purpose.
	 */
	private final static String OID_EKU_TIME_STAMPING = "1.3.6.1.5.5.7.3.8";
	
	public MARCA(X509Certificate _certificato,String _cartella,Boolean _check_crl) throws Exception {
		
		super(_certificato,_cartella,_check_crl);
		
	}
	
	/**
	 * Returns true unconditionally; no certificate data is consulted.
	 */
	public boolean isMarca() throws Exception {
		
		return true;
	}
	
	@Override
	public boolean KUCheck(Risultati risultati) throws Exception {
		
		boolean flag=true;
		
		VerifyChecksMarca vc=(VerifyChecksMarca) risultati.getVerifyChecks();
		
		// getKeyUsage returns null when the certificate has no key usage extension; otherwise
		// index 0 is the digitalSignature bit, the only bit tested here.
		boolean [] flags=cert.getKeyUsage();
		
		
		// A missing extension records code 165, while an extension present with digitalSignature
		// clear records 163, so the two failures stay distinguishable in the results.
		if(flags==null)
		{
			vc.setKeyUsageCheck(1);
			vc.setKeyUsageCodeCheck(165);
			
			flag=false;
		}
		else
		{
			if(flags[0])
			{
				vc.setKeyUsageCodeCheck(0);
				vc.setKeyUsageCheck(0);
				flag=true;
			}
			else
			{
				flag=false;
				vc.setKeyUsageCodeCheck(163);
				vc.setKeyUsageCheck(1);
			}
		}
		
		utils.writeLog5("Eseguito il controllo del keyusage");
		return flag;
	}
	/**
	 * Returns true only when the extended key usage list exists, is non-empty and its first entry
	 * equals the time-stamping OID. Later entries are not examined, so a list holding the OID in
	 * second place yields false, as does a certificate without the extension.
	 */
	public boolean getExtKUTimeStamping() throws Exception{
		List list=cert.getExtendedKeyUsage();
		if(list!=null)
		{
			int count=list.size();
			
			if(count > 0)
			{
				if(!list.get(0).equals(OID_EKU_TIME_STAMPING))
				{
					// Logs the unexpected first purpose OID at level 2 before rejecting.
					utils.writeLog2("OID_EKU_TIME_STAMPING: "+list.get(0));
					return false;
				}
				else
					return true;
			}
			else
				return false;
		}
		return false;
	}
	
	@Override
	public String getCertificatePolicy() throws Exception {
		String CPSuri = "";
		String[] oid = new String[1];
		
		oid[0] = "";
		CPSuri = CertificateParse.getCertificatePolicyCPURI(cert, oid);

		return CPSuri;
	}
		
	
	/**
	 * Runs two independent checks, extended key usage and then certificate policy, writing each
	 * into the VerifyChecksMarca. The returned flag comes from the extended key usage outcome and
	 * is cleared again when the policy URI is empty.
	 */
	@Override
	public boolean Check(Risultati risultati) throws Exception
	{
		
		int AKI=0,SKI=0;
		boolean ret=false,flag=true;
		
		VerifyChecksMarca vc=(VerifyChecksMarca) risultati.getVerifyChecks();
		
		ret=getExtKUTimeStamping();
		
		if(ret)
		{
			vc.setExtendedKeyUsageCheck(0);
			vc.setExtendedKeyUsageCodeCheck(0);
			flag=true;
		}
		else
		{
			vc.setExtendedKeyUsageCheck(1);
			// Code 152 is the one getCertificateFormatErrors turns into the missing timeStamping
			// message.
			vc.setExtendedKeyUsageCodeCheck(152);
			flag=false;
		}
		utils.writeLog5("Eseguito il controllo dell'extended keyusage della marca");
		
		String CPSuri = getCertificatePolicy();
		
		if(CPSuri==null)
		{
			vc.setCertificatePolicyCheck(1);
			vc.setCertificatePolicyCodeCheck(85);
		}
		else {
			// A non-empty URI is stored on risultati so getCertificateFormatErrors can log it when
			// the policy code is 0.
			if(!CPSuri.equals("")) {
				risultati.setCertificatePolicyURI(CPSuri);

				vc.setCertificatePolicyCheck(0);
				vc.setCertificatePolicyCodeCheck(0);
				
			} else {
				vc.setCertificatePolicyCheck(1);
				vc.setCertificatePolicyCodeCheck(85);
				
				flag=false;
			}
				
		}
		
		utils.writeLog5("Eseguito il controllo della certificate policy della marca");
		return flag;
	}
	
	@Override
	public String leggiIDSigner()
	{
		return "";
	}

	public String[] leggiNome()
	{
		String [] s=new String[2];
		s[0]="NULL";
		s[1]="NULL";
		
		return s;
	}
	@Override
	public Vector [] getErrors(Risultati risultati) throws Exception
	{
		Vector [] v=super.getErrors(risultati);
		return v;
	}
	
	/**
	 * Extends the inherited format errors with two checks. Only code 152 for extended key usage
	 * and code 85 for the policy add entries; 0, 19 and 30 (33 for the policy) only log, and any
	 * other code logs at level 2. Each entry adds its message to v[0] and its code to v[1],
	 * keeping both vectors the same length.
	 */
	@Override
	public Vector [] getCertificateFormatErrors(Risultati risultati) throws Exception
	{
		Vector [] v=super.getCertificateFormatErrors(risultati);
		
		VerifyChecksMarca vc=(VerifyChecksMarca) risultati.getVerifyChecks();
		
		String err="";
		// Reads through risultati.getVerifyChecks(), the same object that vc holds.
		int code=risultati.getVerifyChecks().getExtendedKeyUsageCodeCheck();
		
		switch(code)
		{
		//			verificato
		case 0: utils.writeLog4("Extended keyusage keyPurposeId corretto");break;
		case 19: utils.writeLog5("Extended keyusage keyPurposeId non valuatato"); break;
		case 30: utils.writeLog5("Extended keyusage keyPurposeId non valuatato"); break;
			
		case 152: err="extended keyusage keyPurposeId=timeStamping non presente";break;
		
		default: utils.writeLog2("*Extended keyusage keyPurposeId non valuatato*");break;
		}
		if(!err.equals(""))
		{
			utils.writeLog2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		
		code=vc.getCertificatePolicyCodeCheck();
		err="";
		
		switch(code)
		{
		//			verificato
		case 0: utils.writeLog4("CertificatePolicy presente: " + risultati.getCertificatePolicyURI());break;
		
		case 19: utils.writeLog5("CertificatePolicy non valutata"); break;
		case 33: utils.writeLog5("CertificatePolicy non valutata"); break;
		
		case 85: err="CertificatePolicy non presente";break;
		
		default: utils.writeLog2("*CertificatePolicy non valutata*");break;
		}
		if(!err.equals(""))
		{
			utils.writeLog2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}
		return v;
	}
	
	@Override
	public Vector [] getWarnings(Risultati risultati)
	{
		Vector [] v=new Vector[2];
		
		v[0]=new Vector();
		v[1]=new Vector();
		
		VerifyChecksMarca vc=(VerifyChecksMarca) risultati.getVerifyChecks();
		
		String warn="";
		int code=vc.getIsCadesCodeCheck();
		
		switch(code)
		{
		
		case 302:
		          if(vc.getIsCadesCheck()==0)
		        	  warn="La marca non presenta la struttura esscertid ";
		          break;
		
				  
		default: break;
		
		}
		if(!warn.equals(""))
		{
			v[0].add(warn);
			v[1].add(new Integer(code));
		}
		return v;
	}
	@Override
	public void verificaFormato(Risultati risultati, Date datamarca) throws Exception
	{
		super.verificaFormato(risultati, datamarca);
	}
	
	/**
	 * Adds the document correspondence result to the inherited errors; only code 329 becomes an
	 * entry, while 0, 19 and 36 only log.
	 */
	@Override
	public Vector [] getFormatErrors(Risultati risultati) throws Exception
	{
		Vector [] v=super.getFormatErrors(risultati);
		
		VerifyChecksMarca vc=(VerifyChecksMarca) risultati.getVerifyChecks();
		
		String err="";
		
		int code=vc.getDocumentCorrespondenceCodeCheck();
		
		switch(code)
		{
		//			verificato
		case 0: utils.writeLog4("Corrispondenza documento verifica");break;
		
		case 19: utils.writeLog5("Corrispondenza documento non valuatata");break;
		case 36: utils.writeLog5("Corrispondenza documento non valuatata");break;
		case 329: err="Corrispondenza documento non verificata";break;
		
		
		default: utils.writeLog2("*Corrispondenza documento non valuatata*");break;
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
	 * Does nothing unless risultati is a RisultatiVerificaMarca, since the token is read from it.
	 * If the signature verifies, code 0 is set for both signature integrity and the other-format
	 * check. A TSPValidationException sets 402 on both and keeps its message. A missing
	 * certificate gives 401, and any other exception, including one from building the verifier,
	 * gives 400.
	 */
	@Override
	public void verificaIntegrita(Risultati risultati) throws Exception
	{
	    if (risultati instanceof RisultatiVerificaMarca)
		{
			TimeStampToken tsToken = ((RisultatiVerificaMarca)
					risultati).getTsToken();
			try {
				
				if(cert!=null)
				{
					// When PAR_LEGGIIMPRONTAMARCA is 1 the token's message imprint digest is
					// copied into the results before validation, so it is kept even if validation
					// then fails.
					if(parameters.PAR_LEGGIIMPRONTAMARCA==1)
					{
						TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();
						((RisultatiVerificaMarca)
								risultati).setImpronta(tsInfo.getMessageImprintDigest());
					}
					// The verifier is built from this.cert with the BC provider; validate checks
					// the token signature against it and throws TSPValidationException when they
					// do not match.
					SignerInformationVerifier siv = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(this.cert);
					try {
						tsToken.validate(siv);
						risultati.getVerifyChecks().setSignatureIntegrityCheck(0);
						risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(0);
						
						risultati.getVerifyChecks().setOtherFormatCheck(0);
						risultati.getVerifyChecks().setOtherFormatMessageCheck("");
						risultati.getVerifyChecks().setOtherFormatCodeCheck(0);
					}
					catch (TSPValidationException e) {
						utils.writeLog5("Errore integrita' della firma: "+e.getMessage());
						
						risultati.getVerifyChecks().setOtherFormatCheck(1);
						risultati.getVerifyChecks().setOtherFormatMessageCheck(e.getMessage());
						risultati.getVerifyChecks().setOtherFormatCodeCheck(402);
						
						risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
						risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(402);
					}
				}
				else
				{
					risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
					risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(401);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
				risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(400);
			}
			utils.writeLog5("Eseguito controllo integrita' marca");
		}
	}
	
	/**
	 * Returns 0 unless the certificate has already expired by the current clock and datarif
	 * precedes parameters.primosettembre2010. In that case it returns 113 when the CRL carries no
	 * ExpiredCertsOnCRL date, and 112 when datarif is earlier than that date. Expiry is judged
	 * against now, not against datarif.
	 */
	public int certificateStatus(X509Certificate cert,X509CRL crl,Risultati risultati,Date datarif, boolean is_valid) throws Exception
	{
		int iret=0;
		
		Date certexpiredoncrl_from=CertificateParse.getExpiredCertsOnCRL(crl);
		
		String stato=risultati.getTipoCertificato().toUpperCase();
		
		Date oggi=new Date();
		boolean scaduto_oggi=oggi.after(cert.getNotAfter());
		boolean nonvalido_oggi=oggi.before(cert.getNotBefore());
		
		if(scaduto_oggi && datarif.before(parameters.primosettembre2010.getTime()))
		{
			if(certexpiredoncrl_from==null)
			{
				utils.writeLog2(crl.getIssuerDN()+"Certificato scaduto ed estensione ExpiredCertsOnCRL non presente nella crl: il certificatore non garantisce le informazioni sulla eventuale revoca "+" per la crl "+crl.getIssuerDN());
				return 113;
			}
			if(datarif.before(certexpiredoncrl_from))
			{
				utils.writeLog2(crl.getIssuerDN()+"Certificato scaduto e data di verifica antecedente a quella indicata dall'estensione ExpiredCertsOnCRL: il certificatore non garantisce le informazioni sulla eventuale revoca "+" per la crl "+crl.getIssuerDN());
				return 112;
			}
		}

		return iret;
	}
}
