/*
 * Checks a certificate as a qualified seal, adding to the advanced-seal checks inherited from
 * SIGILLOAVANZATO. Check runs QCCheck first, then checks for a certificate policy and a signer
 * identifier, and stores each outcome as a pass/fail flag plus a numeric code in the VerifyChecks
 * held by the results object. getFormatErrors and getCertificateFormatErrors later read those
 * codes back and turn the failing ones into message/code pairs, appended to the two vectors built
 * by the superclass. certificateStatus decides whether a CRL still covers an expired certificate,
 * using the CRL's ExpiredCertsOnCRL date.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class SIGILLOQUALIFICATO extends SIGILLOAVANZATO {
	public SIGILLOQUALIFICATO(X509Certificate _certificato, String _cartella,
			Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}

	/**
	 * Returns true only when the certificate has at least one QC statement and the QcType read
	 * from it equals the OID compared below; a match also sets the results' qctype to "eseal".
	 * With no statements it sets QCCheck 1 and code 158 and returns at once. With statements but
	 * no match it sets only code 169 and leaves the QCCheck flag for Check to set.
	 */
	public boolean QCCheck(RisultatiVerifica risultati) throws Exception{
		Collection coll = CertificateParse.getQcStatementIds(this.cert);
		boolean Eseal = true;
		VerifyChecks vc = risultati.getVerifyChecks();
		int size = coll.size();
		if (size==0) {
			Eseal = false;
			vc.setQCCheck(1);
			vc.setQCCodeCheck(158);
			return Eseal;
		}
		Eseal = false;

		if (coll!=null) {
			Iterator i = coll.iterator();
			while(i.hasNext()){
				String oid=((String)i.next());
				// The value is read from the certificate as a whole, so the result does not depend
				// on which oid the iterator yields.
				String value = CertificateParse.getQcStatementQcType(this.cert);
				if (value.equals("0.4.0.1862.1.6.2")) {
					risultati.setQctype("eseal");
					Eseal = true;
				}
			}
		}

		if (!Eseal)
			vc.setQCCodeCheck(169);
		return Eseal;
	}
	
	
 
	  /**
	   * Only RisultatiVerifica is accepted; any other Risultati returns false and records nothing.
	   * The three checks (QC statements, policy, signer id) run in turn and never stop early, so
	   * each one records its code even after an earlier one has cleared flag.
	   */
	  public boolean Check(Risultati risultati) throws Exception {
	    boolean flag=true;
	    boolean ret=true;
	    if (!(risultati instanceof RisultatiVerifica)) return false;
	    VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
	    ret=QCCheck((RisultatiVerifica)risultati);
	    // On failure only the flag is set to 1, so the detail code that QCCheck stored (158 or
	    // 169) is kept.
	    if (ret)
	    {
	    	vc.setQCCheck(0);
	    	vc.setQCCodeCheck(0);
	    	
	    }else
	    {
	    	
	    	vc.setQCCheck(1);
	    }
	    flag=ret&&flag;
	    String[] exts=CertificateParse.getCertificatePolicyId(this.cert);
	    // A null policy-id array fails the whole check with code 85, and the policy URI and user
	    // notice are then not read.
	    if (exts==null) { 
	      vc.setCertificatePolicyCheck(1);
	      vc.setCertificatePolicyCodeCheck(85);
	      flag=false;
	    }
	    else {
	      vc.setCertificatePolicyCheck(0);
	      vc.setCertificatePolicyCodeCheck(0);	  
	      String CPSuri = getCertificatePolicy();
	      // The CPS URI is stored only when it is neither null nor empty.
	      if (CPSuri != null) {
	    	  if (!CPSuri.equals(""))
	    		  risultati.setCertificatePolicyURI(CPSuri);
	      }
	      // The one-element array is handed to the call so it can return the qualifier OID in
	      // oid[0] alongside the notice text.
	      String[] oid = new String[1];
	      String notice = CertificateParse.getCertificatePolicyUserNotice(this.cert, oid);
	      if (notice != null){
	    	  UserNotice un = new UserNotice();
	    	  un.setOidPolicyQualifierUN(oid[0]);
	    	  un.setUserNoticeText(notice);
	    	  
	    	  ((RisultatiVerifica)risultati).setUserNotice(un);
	      }
	    }
	    utils.writeLog5 ("Eseguito il controllo dei QCStatements");
	    
	    // A null or empty identifier both fail with code 150; a null one is still stored as the
	    // signer id.
	    String tmp=leggiIDSigner();
	    if (tmp!=null) {
	      if(tmp.length() < 1){
	        vc.setCFCheck(1);
	        vc.setCFCodeCheck(150);
	        flag=false;
	      }
	      else {
	        vc.setCFCheck(0);
	        vc.setCFCodeCheck(0);
	        ((RisultatiVerifica)risultati).setSignerId(tmp);
	      }
	    }
	    else {
	    	((RisultatiVerifica)risultati).setSignerId(tmp);
	      vc.setCFCheck(1);
	      vc.setCFCodeCheck(150);
	      flag=false;
	    }
	    utils.writeLog5 ("Eseguito il controllo sulla presenza identificativo utente");
	    return flag;
	  }
	  public Vector[] getErrors(Risultati risultati) throws Exception {
		  
		  Vector [] v = super.getErrors(risultati);

		  return v; 
	  }
	  
	 
	  
	/**
	 * Extends the superclass format errors with four areas read from VerifyChecks: signing time,
	 * CAdES timestamp, digest algorithm and encryption algorithm. Each area maps its stored code
	 * either to a log line or to an error text. A non-empty text goes into v[0] and its code into
	 * v[1], so the two vectors stay index-aligned. err is reset after each area so a message is
	 * never added twice.
	 */
	public Vector[] getFormatErrors(Risultati risultati) throws Exception {
		String err = "";
		Vector [] v = super.getFormatErrors(risultati);
		Checks vc = risultati.getVerifyChecks();
		int code = 0;

		err = "";
		code = ((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCheck();

		// When the check passed (0), it only logs: detail code 315 or 0 logs presence and 316 logs
		// absence. When it failed (1), only 315 and 316 become errors, and they are reported under
		// that detail code rather than 1.
		switch (code){
		case 0:
			int codice = ((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCodeCheck();
			if (codice == 315 || codice == 0 ) {
				utils.writeLog4("SigningTime presente: " + risultati.getSigningTime());
			}
			if (((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCodeCheck() == 316){
				utils.writeLog4("SigningTime non presente");
			}
			break;
		case 1:
			if (((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCodeCheck() == 315){
				code = 315;
				err = util.getMessage(code);
			}
			if (((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCodeCheck() == 316){
				code = 316;
				err = util.getMessage(code);
			}
			break;
		case 19:
		case 41:
			utils.writeLog5(util.getMessage(code));
			break;
		default:
			utils.writeLog2("Errore SigningTime non gestito: "+ code);
			break;
		}

		if (!err.equals("")) {
			utils.writeLog2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}

		// For a passed timestamp check every code is only logged; for a failed one only 307 and
		// 309 produce an error.
		if(risultati instanceof RisultatiVerifica){
			int ok = ((VerifyChecks)vc).getTimeStampInCadesCheck();			
			code = ((VerifyChecks)vc).getTimeStampInCadesCodeCheck();
			if (ok == 0){
				switch (code){
				case 39:
					utils.writeLog5(util.getMessage(code));
					break;
				case 305:
					utils.writeLog4("marca temporale non attesa/opzionale e non trovata");
					break;
				case 306:
					utils.writeLog4("marca temporale attesa e trovata");
					break;
				case 308:
					utils.writeLog4("marca temporale ignorata");
					break;
				case 310:
					utils.writeLog4("marca temporale opzionale e trovata");
					break;
				default:
					utils.writeLog2("Errore valutazione presenza marca temporale: "+ code);
					break;
				}
			}
			else {
				switch (code){
				case 39:
					utils.writeLog5(util.getMessage(code));
					break;
				case 307:
					err = util.getMessage(code);
					break;
				case 309:
					err = util.getMessage(code);
					break;
				default:
					utils.writeLog2("Errore valutazione presenza marca temporale: "+ code);
					break;
				}
			}

			if (!err.equals("")) {
				utils.writeLog2("------"+err);
				v[0].add(err);
				v[1].add(new Integer(code));
				err = "";
			}
		}

		code = risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
		switch (code){
		case 0:
			utils.writeLog4("algoritmo digest corretto");
			break;
		// A failed digest check is reported under code 326, with the actual digest algorithm added
		// after ": ".
		case 1:
			err = util.getMessage(326)+ ": "+((RisultatiVerifica)risultati).getDigestAlgorithm();
			code = 326;
			break;
		case 19:
		case 27:
			utils.writeLog5("Algoritmo di digest non valutato");
			break;
		case 324:
			err = util.getMessage(code);
			break;
		default:
			utils.writeLog2("Errore valutazione algoritmo di digest: "+ code);
			break;
		}

		if (!err.equals("")) {
			utils.writeLog2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}


		// Here code is not reassigned, so a failure goes into v[1] as 1, next to the text of
		// message 327.
		code = ((VerifyChecks)vc).getEncryptionAlgCodeCheck();
		err = "";

		switch (code){
		case 0:
			utils.writeLog4("Algoritmo di encryption corretto");
			break;
		case 1:
			err = util.getMessage(327);
			break;
		case 19:
		case 28:
			utils.writeLog5("Algoritmo di encryption non valutato");
			break;
		default:
			utils.writeLog2("Codice ritorno controllo algoritmo di encryption non gestito*");
			break;
		}

		if (!err.equals("")) {
			utils.writeLog2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}
		return v;
	}

	  /**
	   * Always returns two fresh empty vectors, so this class adds no warnings and includes none
	   * from the superclass.
	   */
	  public Vector[] getWarnings(Risultati risultati) throws Exception {
		  Vector [] v = new Vector[2];
		  v[0]=new Vector();
		  v[1]=new Vector();
		  String warn = "";
		  Checks vc = risultati.getVerifyChecks();


		  warn = "";

		  return v;
	  }
	/**
	 * Adds the QC statement result to the superclass list: codes 0 and 32 are only logged, 158 and
	 * 169 add fixed texts, and any other code is logged as not evaluated.
	 */
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception {

		Vector [] v = super.getCertificateFormatErrors(risultati);
		
		String err = "";
		VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();
		
		int code = 0;
		
		if (!(risultati.getVerifyChecks() instanceof VerifyChecks)) return v;
		
		if (!err.equals("")) {
			utils.writeLog2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
		}

		code = vc.getQCCodeCheck();
		switch (code){
		case 0:
			utils.writeLog4("QCStatement QCTYPE presente");
			break;
		case 32:
			utils.writeLog5("QCstatements non valutati");
			break;
		case 158:
			err = "QCStatement non presenti";
			break;
		case 169:
			err = "QCstatements non conformi: QCType non presente";
			break;
		default:
			utils.writeLog2("*QCstatements non valutati*");
			break;
		}
		if (!err.equals("")) {
			v[0].add(err);
			v[1].add(new Integer(code));
			utils.writeLog2("------"+err);
		}
		return v;
	}
	/**
	 * Extra rules apply only when the certificate has expired as of the current time and datarif
	 * is before parameters.primosettembre2010. In that case it returns 113 if the CRL has no
	 * ExpiredCertsOnCRL date, or 112 if datarif comes before that date; otherwise it returns 0.
	 * Example: expired certificate, datarif before the cutoff, CRL date later than datarif gives
	 * 112.
	 */
	public int certificateStatus(X509Certificate cert, X509CRL crl,
				Risultati risultati, Date datarif, boolean is_valid) throws Exception {
		  int iret=0;
		  boolean res=true;
		      
		      
		  Date certexpiredoncrl_from = CertificateParse.getExpiredCertsOnCRL(crl); 
		  String caCertType = risultati.getTipoCertificato().toUpperCase();
		  boolean scaduto_oggi = false; 
		  Date oggi = new Date();
		  scaduto_oggi = oggi.after(cert.getNotAfter());
		  
		  res = oggi.before(cert.getNotBefore());

		  
		  if((scaduto_oggi)&&(datarif.before(parameters.primosettembre2010.getTime()))){
				  if(certexpiredoncrl_from==null) { 
				    utils.writeLog2(crl.getIssuerDN()+"Certificato scaduto ed estensione ExpiredCertsOnCRL non presente nella crl: il certificatore non garantisce le informazioni sulla eventuale revoca " + " per la crl " + crl.getIssuerDN());
				    return 113;
				  }
				  if(datarif.before(certexpiredoncrl_from)) {
					  utils.writeLog2(crl.getIssuerDN()+"Certificato scaduto e data di verifica antecedente a quella indicata dall'estensione ExpiredCertsOnCRL: il certificatore non garantisce le informazioni sulla eventuale revoca " + " per la crl " + crl.getIssuerDN());
				    return 112;
				  }
		  }
		  return iret;
		}


	

}
