/*
 * Applies Italian signature rules to one signer certificate held in the inherited cert field. The
 * constructor sorts the certificate into one of three formats by its notBefore date, and that
 * format decides how the signer identifier is read and whether QC statements and certificate
 * policy are checked. Check and verificaFormato write pass/fail flags and numeric codes into the
 * VerifyChecks of a RisultatiVerifica. getFormatErrors, getWarnings and getCertificateFormatErrors
 * later read those codes back, adding messages to v[0] and codes to v[1], so the checks must run
 * before the reports. certificateStatus separately grades expired certificates against a CRL
 * extension.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.MessageDigest;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;

public class FIRMAITALIANA extends CertificatoFirma {

	/**
	 * Format constants compared with formato, ordered oldest first to match the notBefore cutoffs
	 * tested in the constructor.
	 */
	private static final int FORMATOVECCHIO=0;
	private static final int FORMATONUOVO=1;
	private static final int FORMATOEIDAS=2;

	/**
	 * The constructor assigns this on every path, so the initial value here never survives
	 * construction.
	 */
	int formato=FORMATONUOVO;

	/**
	 * cert is read right after the superclass call, so the superclass constructor must already
	 * have set it from _certificato.
	 */
	public FIRMAITALIANA(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
		Calendar cl = Calendar.getInstance();
		// Calendar months are zero-based, so the month argument is one less than the calendar
		// month; set changes only year, month and day, and the time of day stays that of
		// getInstance.
		cl.set(2006, 8, 3); 
		Calendar cleidas = Calendar.getInstance();
		cleidas.set(2016, 6, 1); 
		Date inizio = cert.getNotBefore();
		// A notBefore before the first cutoff means old format, before the second cutoff new
		// format, otherwise eIDAS; after() is strict, so a notBefore exactly on a cutoff falls
		// into the later format.
		if(cl.getTime().after(inizio))
		    formato=FORMATOVECCHIO;
		else
		    if(cleidas.getTime().after(inizio))
			formato=FORMATONUOVO;
		    else
			formato=FORMATOEIDAS;
	}
	
	/**
	 * Returns the serialnumber part of the subject DN, or null when the DN has none, removing the
	 * separator only when it is a prefix.
	 */
	private String CFNuovoFormato(String separator)
	{
	    
	    String codf = "";
	    String DN = cert.getSubjectDN().toString();
	    int sep=0;
	    
	    codf = CertificateParse.getPartFromDN(DN,"serialnumber");
	    if(codf!=null)
	    {
		// A pseudonym value or an empty separator returns the value unchanged, so nothing is
		// stripped.
		if(codf.equalsIgnoreCase("pseudonimo")||separator.equals("")){
		    return codf;
		}
	    	// The search runs on the upper-cased value, so the separator only matches when it is
	    	// given in upper case; e.g. separator "IT:" on "it:ABC" gives index 0 and the result
	    	// "ABC", while a match at any other index is left alone.
	    	sep = codf.toUpperCase().indexOf(separator);
	    	if (sep == 0)
	    	    codf = codf.substring(sep + separator.length());
	    }

	    return codf;
	}
	
	/**
	 * Reads the identifier from the third slash-separated field of the CN, the old-format layout.
	 */
	private String CFVecchioFormato()
	{
	    String codf = "";
	    String DN = cert.getSubjectDN().toString();
	    String CF;
	    int sep=0;
	    
	    CF = CertificateParse.getPartFromDN(DN,"cn");
	    // E.g. CN "A/B/C/D" becomes "B/C/D", then "C/D", and the third slash cuts it to "C"; with
	    // fewer than three slashes the empty codf is returned.
	    sep = CF.indexOf('/');
	    if (sep >= 0)
	    {
	    	CF = CF.substring(sep + 1);
		sep = CF.indexOf('/');
		if (sep >= 0)
		{
			CF = CF.substring(sep + 1);
			sep = CF.indexOf('/');
			if (sep >= 0)
			{
				CF = CF.substring(0, sep);
				return CF;
			}
		}
		else
	                codf="";
	    }
	    else
	    	codf = "";
	    return codf;
	}

	/**
	 * For the old format the value comes from the CN; for the new and eIDAS formats it is the
	 * serialnumber with a country prefix removed. Check treats a null or empty result as failure
	 * code 150.
	 */
	@Override
	public String leggiIDSigner() {
		Date validita;
		validita = new Date();
		String codf = "";
		String DN;
		int sep=0;

		validita.setTime(cert.getNotBefore().getTime());
		DN = cert.getSubjectDN().toString();
		// Read for every format, though the old-format branch replaces it.
		codf = CertificateParse.getPartFromDN(DN,"serialnumber");

		switch (formato) {
		case FORMATOVECCHIO:
		    codf=CFVecchioFormato();
		    break;
		case FORMATONUOVO:
		case FORMATOEIDAS:
		    if(codf!=null)
     	            {		
	    	        // The prefix test is case-insensitive: "it:ABC" becomes "ABC", and a prefix
	    	        // found past index 0 is kept.
	    	        sep = codf.toUpperCase().indexOf("IT:");
	    	        if (sep == 0)
	    	    		codf = codf.substring(sep + 3);
	    	        else
	    	        {
	    	    	    // Only eIDAS certificates also accept the TINIT- prefix, tried only when
	    	    	    // IT: is not at the start; e.g. "TINIT-ABC" gives "ABC" for eIDAS but
	    	    	    // stays whole for the new format.
	    	    	    if(formato == FORMATOEIDAS)
	    	    	    {
	    	    		sep = codf.toUpperCase().indexOf("TINIT-");
	    	    		if (sep == 0)
	    	    		    codf = codf.substring(sep + 6);
	    	    	    }
	    	        }
	    	    }
		    
		    break;
		}

		return codf;
	}

	/**
	 * Returns a two-entry array of name parts, taken from CN fields for old certificates and from
	 * givenname and surname for later ones.
	 */
	public String[] leggiNome() {
		Date validita;
		String codf = "";
		String DN;
		String CF;
		String NOME[] = null;
		int sep=0;
		
		validita = new Date();

		DN = cert.getSubjectDN().toString();
		CF = CertificateParse.getPartFromDN(DN,"cn");


		validita.setTime(cert.getNotBefore().getTime());
		// The old/new split uses the same cutoff as the constructor, recomputed here instead of
		// reading formato, so both must be changed together.
		Calendar cl = Calendar.getInstance();
		cl.set(2006, 8, 3); 
		Date inizio = cert.getNotBefore();
		NOME = new String[2];

		// The old-format CN is split on slashes: "A/B/C" gives ["A","B"], "A/B" gives
		// ["A","NULL"], and a CN with no slash gives ["NULL","NULL"].
		if(cl.getTime().after(inizio)){
			sep = CF.indexOf('/');
			if (sep >= 0) {
				NOME[0] = CF.substring(0,sep);
				CF = CF.substring(sep + 1);
				sep = CF.indexOf('/');
				if (sep >= 0) {
					NOME[1] = CF.substring(0, sep);
				} else NOME[1] ="NULL";
	
			}
			else{
				NOME[0] ="NULL";
				NOME[1] ="NULL";
			}
		}else{
			codf = CertificateParse.getPartFromDN(DN,"serialnumber");
			// The literal string "NULL", not null, marks a missing part, so callers always get two
			// non-null entries.
			NOME[0] = CertificateParse.getPartFromDN(DN,"givenname");
			if(NOME[0]==null)
				NOME[0] = "NULL";
			NOME[1] = CertificateParse.getPartFromDN(DN,"surname");
			if(NOME[1]==null)
				NOME[1] = "NULL";
	    if (codf != null) {
			sep = codf.indexOf(':');
			if (sep > 0) {
				codf = codf.substring(sep+1);
		    }
		}
		}

		return NOME;
	}

	/**
	 * Passes only when the key usage is nonRepudiation alone; failures record code 165 (extension
	 * absent) or 163 (wrong bits) in the VerifyChecks.
	 */
	@Override
	public boolean KUCheck(Risultati risultati)throws Exception
	{
		boolean flag = true;
		boolean otherku;
		flag=super.Check(risultati);
		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
		// getKeyUsage returns null when the extension is absent, otherwise booleans indexed by the
		// KeyUsage bit positions, bit 1 being nonRepudiation.
		boolean flags[] = cert.getKeyUsage();
		if (flags == null) {
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
			((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(165);
			flag = false;
		} else {
			// nonRepudiation (bit 1) must be set.
			if (flags[1] == false) {
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCheck(1);
				((RisultatiVerifica)risultati).getVerifyChecks().setKeyUsageCodeCheck(163);
				flag = false;
			} else {
				//verifica se presenti altri usage
				otherku = flags[0] || flags[2] || flags[3] || flags[4] || flags[5] ||
						flags[6] || flags[7] || flags[8];
				// Any of bits 0 and 2 to 8 set fails with code 163, so e.g. digitalSignature
				// together with nonRepudiation fails.
				if (otherku) {
					//se presenti ... 
					flag = false;
					vc.setKeyUsageCodeCheck(163);
					vc.setKeyUsageCheck(1);
				} else {
					vc.setKeyUsageCodeCheck(0);
					vc.setKeyUsageCheck(0);
					flag = true;
				}

			}
		}
		utils.writeLog5("Eseguito il controllo del keyusage");
		return flag;
	}

	/**
	 * Collects the certificate's QC statement OIDs, records compliance, limit value, retention
	 * period and SSCD on risultati, and passes only when compliance, retention and SSCD are all
	 * present. QCCheck itself is set here only for the empty case; Check sets it otherwise.
	 */
	public boolean QCCheck(RisultatiVerifica risultati) throws Exception
	{
		Collection coll=CertificateParse.getQcStatementIds(cert);
		boolean flag=true;
		VerifyChecks vc = risultati.getVerifyChecks();
		int size=coll.size();
		// An empty list fails at once with code 158, before any per-statement flag is written to
		// risultati.
		if(size==0){
			flag=false;
			vc.setQCCheck(1);
			vc.setQCCodeCheck(158);
			return flag;
		}
		boolean QcCompliance=false;
		boolean QcRetention=false;
		boolean QcSSCD = false;
		
		if(coll!=null)
		{
			Iterator i  =coll.iterator();
			while(i.hasNext())
			{
				String oid=(String)i.next();
				// Each OID is matched against the ETSI QC statement identifiers; unknown OIDs are
				// ignored, and the limit value is recorded but not required.
				if(oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.getId()))
				{
					risultati.setQcCompliance(true);
					QcCompliance=true;
				}
				else if(oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue.getId()))
				{
					String limit=CertificateParse.getQcStatementValueLimit(cert);
					risultati.setQcLimitValue(limit);
				}
				else if(oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod.getId()))
				{
					int ret=CertificateParse.getQcStatementRetentionLimit(cert);
					// The retention period is stored as its decimal string, e.g. 20 becomes "20".
					risultati.setQcRetentionPeriod(new Integer(ret).toString());
					QcRetention=true;
				}
				else if(oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId()))
				{
					risultati.setQcsscd(true);
						QcSSCD=true;
				}
			}
		}
		// Each missing required statement overwrites the code, so with several missing the last in
		// this order wins: retention and SSCD both absent leave 161.
		if(QcRetention==false)
			vc.setQCCodeCheck(159);
 		if(QcCompliance==false)
		{
			vc.setQCCodeCheck(160);
			risultati.setQcCompliance(false);
		}
		if(QcSSCD==false)
		{
			vc.setQCCodeCheck(161);
			risultati.setQcsscd(false);
		}
		// Only all three required statements together give a pass.
		if(QcRetention&&QcCompliance&&QcSSCD)
			flag=true;
		else
			flag=false;
		return flag;
	}
	
	/**
	 * Accepts only a RisultatiVerifica and returns false with nothing recorded otherwise. QC and
	 * policy checks run only for the new and eIDAS formats; the signer identifier check runs for
	 * all three. The result is the AND of the checks that ran.
	 */
	@Override
	public boolean Check(Risultati risultati) throws Exception {
	    boolean flag = true, ret=true;

	    if(!(risultati instanceof RisultatiVerifica))
	    	return false;

	    VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
		
	    if(formato!=FORMATOVECCHIO)
	    {
	    	// QCCheck leaves its failure code in place; on success both flag and code are reset to
	    	// 0 here.
	    	ret=QCCheck((RisultatiVerifica)risultati);
	    	if(ret)
	    	{
	    		vc.setQCCheck(0);
	    		vc.setQCCodeCheck(0);
	    	}
	    	else
	    		vc.setQCCheck(1);
	    	flag=ret&&flag;
	    	// Absent policy identifiers fail with code 85; otherwise the CPS URI is stored when it
	    	// is non-empty.
	    	String exts[]=CertificateParse.getCertificatePolicyId(cert);
	    	if(exts==null)
	    	{
	    		vc.setCertificatePolicyCheck(1);
	    		vc.setCertificatePolicyCodeCheck(85);
	    		flag=false;
	    	}
	    	else
	    	{
	    		vc.setCertificatePolicyCheck(0);
	    		vc.setCertificatePolicyCodeCheck(0);
	    		String CPSuri=getCertificatePolicy();
	    		if((CPSuri!=null)&&!CPSuri.equals(""))
	    			risultati.setCertificatePolicyURI(CPSuri);
	    		// The one-slot array lets getCertificatePolicyUserNotice hand back the qualifier
	    		// OID in oid[0] beside the returned notice text.
	    		String oid[]= new String [1];
	    		String notice=CertificateParse.getCertificatePolicyUserNotice(cert,oid);
			if(notice!=null){
			    UserNotice un = new UserNotice();
			    un.setOidPolicyQualifierUN(oid[0]);
			    un.setUserNoticeText(notice);
			    ((RisultatiVerifica)risultati).setUserNotice(un);
			}
	    	}
		utils.writeLog5("Eseguito il controllo dei QCStatements");
	    }
		    		
	    // Runs for every format, including the old one, whose identifier comes from the CN.
	    String tmp = leggiIDSigner();
	    
	    if(tmp!=null)
	    {
	    	// An empty identifier fails with code 150 and is not stored as the signer id.
	    	if (tmp.length() < 1) {
	    		vc.setCFCheck(1);
	    		vc.setCFCodeCheck(150);
	    		flag = false;
	    	} else {
	    		vc.setCFCheck(0);
	    		vc.setCFCodeCheck(0);
	    		((RisultatiVerifica)risultati).setSignerId(tmp);
	    	}
	    }
	    else
	    {
	    	((RisultatiVerifica)risultati).setSignerId(tmp);
	    	// A null identifier is still stored, then fails with the same code 150 as an empty
	    	// one.
	    	vc.setCFCheck(1);
	    	vc.setCFCodeCheck(150);
    		flag = false;
	    }
		utils.writeLog5("Eseguito il controllo sulla presenza identificativo utente");
	    return flag;
	}

	/**
	 * Adds nothing to the superclass errors.
	 */
	@Override
	public Vector[] getErrors(Risultati risultati) throws Exception
	{
		Vector v[]=super.getErrors(risultati);
		return v;
	}
		
	/**
	 * Returns the key size in bits: for EC the curve's field size (256 for a P-256 key), otherwise
	 * the RSA modulus bit length (2048 for a 2048-bit key); any other key type throws
	 * ClassCastException at the cast.
	 */
	public int getPKlen() {
	    int KeyLen = 0;
	    if (cert.getPublicKey() instanceof ECPublicKey)
	    	return ((ECPublicKey) cert.getPublicKey()).getParams().getCurve().getField().getFieldSize();
	    RSAPublicKey rsaPk = (RSAPublicKey) cert.getPublicKey();

	    rsaPk.getModulus();
	    KeyLen = rsaPk.getModulus().bitLength();

	    return KeyLen;	    
	}
	
	/**
	 * Builds on the superclass vectors, turning the signing time, timestamp, digest and encryption
	 * codes into error entries. It relies on super returning two non-null vectors.
	 */
	@Override
	public Vector [] getFormatErrors(Risultati risultati)throws Exception{
	    String err;
	    int code=0;
	    
		Vector v[]=super.getFormatErrors(risultati); 
	    Checks vc=risultati.getVerifyChecks();
		    
	    code=0;
	    err="";
	    
	    // With check 0 the signing time codes are only logged; with check 1, codes 315 and 316
	    // become errors carrying their own code.
	    code=((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCheck();
	    switch(code){
	    case 0:
	    {
		int codice=((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCodeCheck();
	    	if((codice==315)||(codice==0)){
	    	    utils.writeLog4("SigningTime presente: "+risultati.getSigningTime());
	    	}
		if(((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCodeCheck()==316){
	    		utils.writeLog4("SigningTime non presente");
			}
		break;
	    }
	    case 19:case 41:
	    	utils.writeLog5(util.getMessage(code));
	    	break;
	    case 1:
	    	if(((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCodeCheck()==315){
	    		code=315;
	    		err = util.getMessage(code);
	    		}
		if(((VerifyChecks)risultati.getVerifyChecks()).getSigningTimeCodeCheck()==316){
	    		code=316;
	    		err = util.getMessage(code);
			}
		break;
	    default:
	    	utils.writeLog2("Errore SigningTime non gestito: "+code);
	    	break;
	    }
	    
	    // v[0] and v[1] grow in step, so a message and its code share the same index.
	    if(!err.equals(""))
	    {
	    	utils.writeLog2("------"+err);
	    	v[0].add(err);
	    	v[1].add(new Integer(code));
		err="";
	    }
	    
	    // With timestamp check 0 every code is only logged; with a nonzero check, codes 307 and
	    // 309 become errors.
	    if (risultati instanceof RisultatiVerifica) 
	    {
	    	int ok=((VerifyChecks)vc).getTimeStampInCadesCheck();
	    	code=((VerifyChecks)vc).getTimeStampInCadesCodeCheck();
	    	if(ok==0){
		    	switch(code){
		    	case 39:
		    		utils.writeLog5(util.getMessage(code));
		    		break;
		    	case 305:
		    		utils.writeLog4("marca temporale non attesa/opzionale e non trovata");
		    		break;
		    	case 308:
		    		utils.writeLog4("marca temporale ignorata");
		    		break;
		    	case 310:
		    		utils.writeLog4("marca temporale opzionale e trovata");
		    		break;
		    	case 306:
		    		utils.writeLog4("marca temporale attesa e trovata");
		    		break;
		    	default:
			    	utils.writeLog2("Errore valutazione presenza marca temporale: "+code);
			    	break;
		    	}	
	    	}else{
		    	switch(code){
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
			    	utils.writeLog2("Errore valutazione presenza marca temporale: "+code);
			    	break;
		    	}	
	    	}
	    
		    if(!err.equals(""))
		    {
		    	utils.writeLog2("------"+err);
		    	v[0].add(err);
		    	v[1].add(new Integer(code));
		    	err="";
		    }
	    }
	    
	    
	    // Digest code 1, written by verificaFormato, is reported under code 326 with the algorithm
	    // name appended, so the stored code differs from the switch value.
	    code=risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
	    switch(code)
	    {
	    case 0: 
	    	utils.writeLog4("algoritmo digest corretto");
	    	break;
	    case 1:
	    	err = util.getMessage(326) + ": " + ((RisultatiVerifica)risultati).getDigestAlgorithm();
	    	code = 326;
	    	break;
	    case 19:case 27:
	    	utils.writeLog5("Algoritmo di digest non valutato");
	    	break;
	    case 324:
	    	err = util.getMessage(code);
	    	break;
	    default:
	    	utils.writeLog2("Errore valutazione algoritmo di digest: "+code);
	    	break;
	    }
	    if(!err.equals(""))
	    {
	    	utils.writeLog2("------"+err);
	    	v[0].add(err);
	    	v[1].add(new Integer(code));
	    	err="";
	    }


	    // Encryption code 1 is reported with message 327 but stored under the switch value 1.
	    code=((VerifyChecks)vc).getEncryptionAlgCodeCheck();
	    err = "";
	    
	    
	    switch(code)
	    {
	    case 0:
	    	utils.writeLog4("Algoritmo di encryption corretto");
	    	break;
	    case 1:
	    	err=util.getMessage(327);
	    	break;
	    case 19:case 28:
	    	utils.writeLog5("Algoritmo di encryption non valutato");
	    	break;
	    default:
	    	utils.writeLog2("Codice ritorno controllo algoritmo di encryption non gestito*");
	    	break;
	    }
	    if(!err.equals(""))
	    {
	    	utils.writeLog2("------"+err);
	    	v[0].add(err);
	    	v[1].add(new Integer(code));
	    	err="";
	    }
		return v;
	}
	
	/**
	 * Starts from empty vectors rather than the superclass ones, and reports only signature-format
	 * and digest warnings.
	 */
	@Override
	public Vector [] getWarnings(Risultati risultati)throws Exception{
	    Vector v[] = new Vector[2];
	    v[0] = new Vector();
	    v[1] = new Vector();
	    String warn;
	    int code=0;
		
	    Checks vc=risultati.getVerifyChecks();

	    // The cast expects a RisultatiVerifica; any other Risultati type throws ClassCastException
	    // here.
	    int tipoverifica=((RisultatiVerifica)risultati).getTipoVerifica();
		
	    warn=""; code=0;
	    code=vc.getIsCadesCodeCheck();
	    
	    switch(code)
	    { 
	    // Code 301 produces a warning only for tipoverifica 1 on a PDF, and the stored code stays
	    // 301.
	    case 301:
	    	if(tipoverifica==1){
	    		boolean is_pdf=((RisultatiVerifica)risultati).getIsPdf();
	    		if (is_pdf)
	    		{
	    			warn="Formato di firma dichiarato PKCS7, trovato CADES";
	    		}
	    		code=301;
	    	}
	    	break;
	    // Codes 902 and 903 become warnings 303 and 304 only while the format check flag is 0.
	    case 902:
	    	//caso .p7m
	    	if(risultati.getVerifyChecks().getIsCadesCheck()==0){
	    		warn="Formato di firma CADES V1, atteso CADES V2";
	    		code=303;
	    	}
	    	break;
	    case 903:
	    	//caso  .p7m
	    	if(risultati.getVerifyChecks().getIsCadesCheck()==0){
	    		warn="Formato di firma PKCS7, atteso CADES V2";
	    		code=304;
	    	}
	    	break;
	    }
	    
	    if(!warn.equals(""))
	    {
	    	utils.writeLog2(warn);
	    	v[0].add(warn);
	    	v[1].add(new Integer(code));
	    }
	    
	    warn="";
	    // Digest code 1 becomes a warning only while the digest check flag is 0.
	    code=risultati.getVerifyChecks().getDigestAlgorithmOidCodeCheck();
	    switch(code)
	    {
	    case 1:
	    	if(risultati.getVerifyChecks().getDigestAlgorithmOidCheck()==0){
	    		warn="algoritmo non atteso";
	    	}
	    	break;
	    }
	    if(!warn.equals(""))
	    {
	    	utils.writeLog2(warn);
	    	v[0].add(warn);
	    	v[1].add(new Integer(code));
	    }
	    return v;
	}

	/**
	 * Adds signer identifier, QC statement and certificate policy errors to the superclass
	 * vectors, then logs any user notice.
	 */
	@Override
	public Vector[] getCertificateFormatErrors(Risultati risultati)throws Exception
	{
		Vector v[]=super.getCertificateFormatErrors(risultati);
		String err="";
		VerifyChecks vc=((RisultatiVerifica)risultati).getVerifyChecks();
		int code=0;
		if(!(risultati.getVerifyChecks() instanceof VerifyChecks))
			return v;
	    
		code=vc.getCFCodeCheck(); 
		err = "";
			
		switch(code){
	    case 0:
	    	utils.writeLog4("Identificativo utente: "+((RisultatiVerifica)risultati).getSignerId());
	    	break;
	    case 19:case 31:
	    	utils.writeLog5(util.getMessage(code));
	    	break;
	    case 150:
	    	err = util.getMessage(code);
	    	break;
	    case 166:
	    	err = util.getMessage(code);
	    	break;
	    default:
	    	utils.writeLog2("*Identificativo utente non valutato*");
	    	break;
	    }
	    
	    if(!err.equals(""))
	    {
	    	utils.writeLog2("------"+err);
	    	v[0].add(err);
	    	v[1].add(new Integer(code));
	    	err="";
	    }
	    
	    // QC codes 158 to 161 become errors for any format, with inline messages rather than
	    // util.getMessage.
	    code=vc.getQCCodeCheck();
	    switch(code){
	    case 0:
	    	utils.writeLog4("QCStatement presenti");
	    	break;
	    case 32:
	    	if(formato!=FORMATOVECCHIO)
	    		utils.writeLog5("QCstatements non valutati");
	    	break;
	    case 158:
	    	err = "QCStatement non presenti";
	    	break;
	    case 159:
	    	err = "QCstatements non conformi: QCRetention non presente";
	    	break;
	    case 160:
	    	err = "QCstatements non conformi: QCompliance non presente";
	    	break;
	    case 161:
	    	err = "QCstatements non conformi: QCSSCD non presente";
	    	break;
	    default:
	    	if(formato!=FORMATOVECCHIO)
	    		utils.writeLog2("*QCstatements non valutati*");
	    	break;
	    }
	    if(!err.equals(""))
	    {
	    	v[0].add(err);
	    	v[1].add(new Integer(code));
	    	utils.writeLog2("------"+err);
	    }
	    
	    // err must be cleared here because the QC block above does not clear it; otherwise a QC
	    // error would be added again under the policy code.
	    err="";
	    code=vc.getCertificatePolicyCodeCheck();
	    switch(code){
	    case 0:
	    	utils.writeLog4("Estensione Certificate Policy presente");
	    	break;
	    case 19:case 33:
	    	if(formato!=FORMATOVECCHIO)
	    		utils.writeLog5("Estensione Certificate Policy non valutata");
	    	break;
	    // A missing policy is an error only outside the old format, matching Check, which
	    // evaluates the policy only there.
	    case 85:
	    	if(formato!=FORMATOVECCHIO)
	    		err = "Estensione Certificate Policy non presente";
	    	break;
	    default:
	    	if(formato!=FORMATOVECCHIO)
	    		utils.writeLog2("*Estensione Certificate Policy non valutata*");
	    	break;
	    }
	    if(!err.equals(""))
	    {
	    	v[0].add(err);
	    	v[1].add(new Integer(code));
	    	utils.writeLog2("------"+err);
	    }
	    //visualizza usernotice
		UserNotice un=((RisultatiVerifica)risultati).getUserNotice();
		// The user notice stored by Check is only logged and never added to the vectors.
		if(un!=null)
			utils.writeLog4("Usernotice: "+un.getUserNoticeText());
	    return v;
	}
	
	/**
	 * Sets the signature-format, digest, encryption and signing-time codes that getFormatErrors
	 * and getWarnings later read. It throws unless given a RisultatiVerifica and runs the
	 * superclass verification first.
	 */
	@Override
	public void verificaFormato (Risultati risultati, Date dataverifica)throws Exception{
		if(!(risultati instanceof RisultatiVerifica))
			throw new Exception("la verifica del formato nella classe richiede il tipo risultativerifica");
		VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
		super.verificaFormato(risultati, dataverifica);
		int res=risultati.getSignatureFormat();
		// XAdES signatures skip every check below.
		if(res==parameters.IS_XADES)
			return;
		int tipoverifica=((RisultatiVerifica)risultati).getTipoVerifica();
		if(tipoverifica==0){
			// The braceless nesting pairs each else with the nearest if: a non-CAdES result dated
			// between the two cutoffs gets check 0, on or after the second cutoff check 1, with
			// code IS_CADES_V1 or IS_PKCS7; CAdES, or a date not after the first cutoff, gives 0
			// and 0.
			if(dataverifica.after(parameters.trentunagosto2010.getTime()))
				if(res!=parameters.IS_CADES)
					if(dataverifica.before(parameters.primoluglio2011.getTime()))
						if(res==parameters.IS_CADES_V1){
							vc.setIsCadesCheck(0);
							vc.setIsCadesCodeCheck(parameters.IS_CADES_V1);
						}else{
							vc.setIsCadesCheck(0);
							vc.setIsCadesCodeCheck(parameters.IS_PKCS7);
						}
					else{
						if(res==parameters.IS_CADES_V1){
						vc.setIsCadesCheck(1);
						vc.setIsCadesCodeCheck(parameters.IS_CADES_V1);
						}else{
							vc.setIsCadesCheck(1);
							vc.setIsCadesCodeCheck(parameters.IS_PKCS7);
						}
					}
				else{
					vc.setIsCadesCheck(0);
					vc.setIsCadesCodeCheck(0);
				}
			else{//data prima
				vc.setIsCadesCheck(0);
				vc.setIsCadesCodeCheck(0);
			}
			utils.writeLog5("Eseguito controllo formato firma");
		}else{
			// For other verification types only a CAdES result is tagged, with check 0 and code
			// 301; other formats leave the IsCades fields unchanged here.
			if(res==parameters.IS_CADES){
				vc.setIsCadesCheck(0);
				vc.setIsCadesCodeCheck(301);
			}
		}

		// Without signer information the method returns before the digest, encryption and
		// signing-time checks, leaving their codes unchanged.
		SignerInformation	signer=((RisultatiVerifica)risultati).getSignerInformation();
		
		//-----Esamina se il digest e'ammesso in normativa italiana
		if(signer==null)
			return;
			
		String oid1=signer.getDigestAlgOID();
		risultati.setDigestAlgorithmOid(oid1);
		// The OID is resolved to an algorithm name through the BC provider; getInstance throws if
		// that provider is not registered or does not know the OID, ending the method.
		MessageDigest mdigest = MessageDigest.getInstance(oid1,"BC");
		String algorithm=mdigest.getAlgorithm();
		risultati.setDigestAlgorithm(algorithm);
		
		int digestalg=0;
		// Only SHA-256 is flagged; every other digest, stronger ones included, takes the default
		// branch.
		if(oid1.equals(CMSSignedDataGenerator.DIGEST_SHA256))
			digestalg=1;
			
		boolean primadiprimoluglio2011=false;
		if(dataverifica.before(parameters.primoluglio2011.getTime()))
			primadiprimoluglio2011=true;
		
		// Digest and encryption rules apply only to CAdES; for other formats those codes are left
		// unchanged here.
		if(res==parameters.IS_CADES)
		{
			switch(digestalg)
			{
			case 1:
					risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
					risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
				break;
			default:
				// Non-SHA-256 digests pass only when dataverifica is before the cutoff; e.g. SHA-1
				// checked later gets check 1 and code 1, which getFormatErrors reports as 326.
				if(primadiprimoluglio2011){
					risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
					risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
				}
				else{
					risultati.getVerifyChecks().setDigestAlgorithmOidCheck(1);	
					risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(1);
				}
			}
	
		
			utils.writeLog5("Eseguito controllo algoritmo digest");

				
			String	encalg=signer.getEncryptionAlgOID();
			int	encryptionalg=-1;
			// The three listed OIDs pass at any date, and any other OID passes only before the
			// cutoff.
			if(encalg.equals("1.2.840.113549.1.1.1"))
				encryptionalg=0;
			else if(encalg.equals("1.2.840.113549.1.1.11"))
				encryptionalg=1;
			else if(encalg.equals("1.2.840.10045.4.3.2"))
				encryptionalg=4;
			switch(encryptionalg)
				{
				case 0:
					vc.setEncryptionAlgCheck(0);
					vc.setEncryptionAlgCodeCheck(0);
					break;
				case 1:case 4:
					vc.setEncryptionAlgCheck(0);
					vc.setEncryptionAlgCodeCheck(0);
				break;
				default:
					if(primadiprimoluglio2011){
						vc.setEncryptionAlgCheck(0);
						vc.setEncryptionAlgCodeCheck(0);
					}
					else{
						vc.setEncryptionAlgCheck(1);
						vc.setEncryptionAlgCodeCheck(1);
					}
				}
		}
			
		// Always true here, since the method throws at the start for any other type.
		if(risultati instanceof RisultatiVerifica){
			int SigningTimeMustBePresent=((RisultatiVerifica)risultati).getSigningTimeMustBePresent();
			Date signing_time=((RisultatiVerifica)risultati).getSigningTime();
			boolean foundsigningtime=signing_time!=null?true:false;

			// Mode 0 fails with 315 when a signing time is found, mode 1 fails with 316 when none
			// is found, and any other value leaves the signing-time fields unchanged.
			switch(SigningTimeMustBePresent)
    		{
    			case 0:
    				if(foundsigningtime){
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCheck(1);
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCodeCheck(315);
    				}
    				else{
  					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCheck(0);
					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCodeCheck(0);
    				}
    			break;
    			
    			case 1:
    				if(foundsigningtime){
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCheck(0);
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCodeCheck(0);
    				}
    				else{
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCheck(1);
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCodeCheck(316);
    				}
    			break;
    			
    			// Mode 2 never fails; the code only records whether a signing time was found (315)
    			// or not (316), which getFormatErrors logs.
    			case 2:
    				if(foundsigningtime){
    					//rilevato
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCheck(0);
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCodeCheck(315);
    				}
    				else{
    					//non rilevato
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCheck(0);
    					((VerifyChecks)risultati.getVerifyChecks()).setSigningTimeCodeCheck(316);
    				}
    			break;
    			
    		}
			utils.writeLog5("Eseguito controllo SigningTime");
		}
	}
	
	// Per certificati scaduti con data di riferimento anteriore al primo settembre 2010
	// controlla l'estensione ExpiredCertsOnCRL della crl
	public int certificateStatus(X509Certificate cert, X509CRL  crl, Risultati risultati, Date datarif, boolean is_valid) throws Exception{
		int iret =0;
	    // A null result means the CRL carries no ExpiredCertsOnCRL extension.
	    Date certexpiredoncrl_from=CertificateParse.getExpiredCertsOnCRL(crl);
	    risultati.getTipoCertificato().toUpperCase();
	    Date oggi = new Date();
	    //verifica se il certificato scaduto
	    boolean scaduto_oggi=oggi.after(cert.getNotAfter());
	    oggi.before(cert.getNotBefore());
	    // Expiry is judged against the current clock, not datarif, so a certificate still valid
	    // today returns 0 whatever datarif is.
	    if(scaduto_oggi){
	    		if(datarif.before(parameters.primosettembre2010.getTime()))
	    		{

		    		if(certexpiredoncrl_from==null)
		    			//il certificatore non da la certezza informativa
		    		{
		    			utils.writeLog2(crl.getIssuerDN()+
		    			"Certificato scaduto ed estensione ExpiredCertsOnCRL non presente nella crl: il certificatore non garantisce le informazioni sulla eventuale revoca "+
		    			" per la crl "+crl.getIssuerDN());
		    			// 113 returns at once, while 112 is stored in iret and reaches the single
		    			// final return.
		    			return 113;
		    		}
		    		else
		    		{
		    			// E.g. an extension date later than datarif gives 112; a datarif on or
		    			// after that date leaves 0.
		    			if(datarif.before(certexpiredoncrl_from))
		    			{
		    				utils.writeLog2(crl.getIssuerDN()+
		    				"Certificato scaduto e data di verifica antecedente a quella indicata dall'estensione ExpiredCertsOnCRL: il certificatore non garantisce le informazioni sulla eventuale revoca "+
		    				" per la crl "+crl.getIssuerDN());
							iret = 112;
		    			}
		    		}
	    		}
	    	}

	    return iret;
    }
	
}
