/*
 * Verifies the signers of a CMS signed-data envelope and of RFC 3161 time-stamp tokens, and
 * records the outcomes in the result objects it is given. verifyAndCollectInfo walks each signer
 * and calls LeggiRisultati. LeggiRisultati uses a presence setting to decide whether to validate a
 * time-stamp embedded in the signer, and adopts the token's generation time as the verification
 * date when that validation finds no errors. It then calls LeggiRisultato for the signer's
 * certificate, chain, integrity and format checks, and finally recurses into the
 * countersignatures. The validaMarca overloads parse and validate a time-stamp token, and
 * verificaCorrispondenzaMarca compares the token's message imprint with document bytes. The class
 * keeps no state of its own between calls.
 */
package evvalio;

import certificateinfo.CertificateParse;

import exceptions.MalformedDataException;
import exceptions.SigningTimeNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

import utility.CMSSignedHelperNew;
import utility.VerifyUtils;

/**
 * Only static methods; every result is written into the RisultatiVerifica or
 * RisultatiVerificaMarca instance passed in rather than returned.
 */
public class Verifyutil {
	
	/**
	 * Routine principale per verificare una firma e le sue controfirme
	 * @throws Exception
	 */
	public static void LeggiRisultati(
							   SignerInformation signer,
							   RisultatiVerifica risultati,
							   Store cs,
							   Date data,
							   int rif_date,
							   String pol_firma,
							   String pol_marca,
							   boolean check_crl,
							   boolean controlla_certificato,
							   int timestamp_must_be_present,
							   boolean formatcheck,
							   int SigningTimeMustBePresent,
							   Date signingtime
	                           ) throws Exception
	{
		// vc is fetched but every later check goes through risultati.getVerifyChecks() again.
		VerifyChecks vc = risultati.getVerifyChecks();
		// Starts as the caller's reference date and is replaced only by the time-stamp generation
		// time, and only when the embedded token validates with zero errors.
		Date dataverifica = data;
		
		// Values of 3 or more skip the whole time-stamp block, so no presence code is written and
		// the token is never validated. Case 3 below is therefore reached only through this guard,
		// and negative values fall to default.
		if(timestamp_must_be_present < 3)
		{
			
			// A fresh per-signer container; it is attached to risultati only if the token is
			// actually validated.
			RisultatiVerificaMarca risultati_vm = new RisultatiVerificaMarca();
			// Null when the signer carries no embedded time-stamp token.
			TimeStampToken tsToken = CADESUtils.readTimestampToken(signer);
			// A missing token is always ignored. Cases 2, 3 and default below can also force
			// ignoring when the switch decides so.
			boolean ignora_marca = (tsToken == null);
			
			//controllo la presenza della marca
			switch(timestamp_must_be_present)
			{
				// Mode 0: the presence check is marked failed (1, code 307) when a token is
				// present and passed (0, code 305) when it is absent. Because the check is 1 when
				// a token exists, the token is never validated in this mode.
				case 0:
				{
					if (tsToken != null)
					{
						risultati.getVerifyChecks().setTimeStampInCadesCheck(1);
						risultati.getVerifyChecks().setTimeStampInCadesCodeCheck(307);
					}
					else
					{
						risultati.getVerifyChecks().setTimeStampInCadesCodeCheck(305);
						risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
					}
				}
				break;
				
				// Mode 1: an absent token fails the check (1, code 309); a present one passes it
				// (0, code 306) and goes on to validation.
				case 1:
				{
					if (tsToken == null)
					{
						risultati.getVerifyChecks().setTimeStampInCadesCheck(1);
						risultati.getVerifyChecks().setTimeStampInCadesCodeCheck(309);
					}
					else
					{
						risultati.getVerifyChecks().setTimeStampInCadesCodeCheck(306);
						risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
					}
				}
				break;
			
				// Mode 2: the check always passes. With a token, code 310 is recorded and the
				// token is validated. Without one, code 305 is recorded.
				case 2:
				{
					if (tsToken != null)
					{
						risultati.getVerifyChecks().setTimeStampInCadesCodeCheck(310);
						risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
					}
					else
					{
						risultati.getVerifyChecks().setTimeStampInCadesCodeCheck(305);
						risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
						ignora_marca = true;
					}
				}
				break;
				
				// Mode 3: the check passes and the token is ignored whether or not one is present.
				case 3:
				{
					ignora_marca = true;
					if (tsToken != null)
					{
						risultati.getVerifyChecks().setTimeStampInCadesCodeCheck(308);
						risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
					}
					else
					{
						risultati.getVerifyChecks().setTimeStampInCadesCodeCheck(305);
						risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
					}
					risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
				}
				break;
				
				// Reached for negative settings: any token is ignored and code 308 is recorded.
				default:
				{
					ignora_marca = true;
					risultati.getVerifyChecks().setTimeStampInCadesCodeCheck(308);
					risultati.getVerifyChecks().setTimeStampInCadesCheck(0);
					utils.writeLog1("Errore di configurazione del parametro PAR_TIMESTAMP_MUST_BE_PRESENT. La marca se presente sara' ignorata.");
				}
				break;
			}
		
			// Re-read after the switch, so the validation decision depends on the value each case
			// set. Example: mode 2 with a token gives 0, ignora_marca stays false, and the token
			// is validated; mode 0 with a token gives 1, and it is skipped.
			int code = risultati.getVerifyChecks().getTimeStampInCadesCheck();
		// All three conditions are needed: a passed presence check, a token, and no forced ignore.
		if(code == 0 && tsToken != null && !ignora_marca)
		{
	        // Validates the token's own signer certificate, trust, integrity and format, writing
	        // into risultati_vm.
	        validaMarca(tsToken,risultati_vm,pol_marca,formatcheck,controlla_certificato,check_crl);
	        // Compares the token imprint with a digest computed over the CMS signature value
	        // itself (is_hash false), which is what ties the time-stamp to this particular
	        // signature.
	        verifier.verificaCorrispondenzaMarca(signer.getSignature(),risultati_vm,tsToken,false); //non e' hash
	        risultati.setRisultatiVerificaMarca(risultati_vm);
	        
	        //check if marca is valid
			int errori_marca = risultati_vm.getVerifyChecks().checksWithErrors();
			// Any failed check in the time-stamp results keeps the caller's date as the
			// verification date instead of the time-stamp time.
			if (errori_marca > 0)
			{
				utils.writeLog3("Attenzione: marca non valida. La verifica sara' eseguita rispetto alla data specificata");
			}
			else
			{
				utils.writeLog3("Validazione della marca effettuata con successo");
				//prendo la data della marca 
				dataverifica = risultati_vm.getDataMarca();
				utils.writeLog3("data certificata dalla marca temporale: "+dataverifica);
			}
		}
		}//endif timestamp_must_be_present
		
		// Runs the signer's own checks with the date chosen above. A null dataverifica makes
		// LeggiRisultato fall back to rif_date.
		LeggiRisultato(signer,risultati,cs,dataverifica,rif_date,pol_firma,check_crl,controlla_certificato,formatcheck,SigningTimeMustBePresent,signingtime);
		
		
		
			// check COUNTERSIGNs
			SignerInformationStore         store = signer.getCounterSignatures();
			
			//Check presence of unsigned attributes (de facto countersignatures)
			int sizeunsignedattributes = store.size();
			
			// When there are no countersignatures, the existing list on risultati is left
			// untouched.
			RisultatiVerifica[] counterSigners = risultati.getListCounterSigners();
			// The array is sized from the store's count, and the loop below relies on the iterator
			// yielding exactly that many signers.
			if (sizeunsignedattributes > 0)
			{
				counterSigners = new RisultatiVerifica[sizeunsignedattributes];
				risultati.setListCounterSigners(counterSigners);
			}

			// Each countersignature gets its own RisultatiVerifica, with a zero-based position id
			// and the countersignature flag set.
			Collection  coll = store.getSigners();
			Iterator	it = coll.iterator();
			SignerInformation countersignature = null;		
			// The loop is bounded by the store size, not by it.hasNext().
			for (int i=0;i<sizeunsignedattributes;i++)
			{
				countersignature = (SignerInformation)it.next();
				
				counterSigners[i] = new RisultatiVerifica();
				counterSigners[i].setSignerInformation(countersignature);
				counterSigners[i].setId(i);
				counterSigners[i].setCounterSignature(true);
				// Recurses with the caller's original date rather than dataverifica, and with a
				// null signing-time override, so each countersignature resolves its own time-stamp
				// and signing time. Nested countersignatures are handled by the same recursion.
				LeggiRisultati(countersignature,counterSigners[i],cs,data,rif_date,pol_firma,pol_marca,check_crl,controlla_certificato,timestamp_must_be_present, formatcheck, SigningTimeMustBePresent, null);
				counterSigners[i].setId(i);
			
		}
	}
	
	/**
	 * Finds the signer's certificate in the envelope store by matching the SignerId (issuer and
	 * serial or key id). If several certificates match, the last one the iterator yields is
	 * returned; if none match, null is returned. It also stores the raw signature value on
	 * risultati as a side effect.
	 */
	public static X509Certificate getSignerCertificate(
			   SignerInformation signer,
			   Risultati risultati,
			   Store cs,
			   boolean formatcheck) throws Exception {
		
			   X509Certificate cert = null;
			   X509CertSelector selector = new X509CertSelector();
			   risultati.getVerifyChecks();

			   //estraggo la signature
			   byte[] b = signer.getSignature();
			   // Stored before the lookup, so the signature is recorded even when no certificate
			   // is found.
			   risultati.setSignature(b);
			   
			   
			  SignerId id = signer.getSID();
			  
			  // Each match is an X509CertificateHolder; it is re-encoded and converted to a JCA
			  // X509Certificate.
			  Collection coll = cs.getMatches(id);
			  Iterator it = coll.iterator();
			  int size = coll.size();
			  
			  // Does not stop early, so later matches overwrite earlier ones.
			  while(it.hasNext())
			  {
				  Object o = it.next();
				  
				  X509CertificateHolder certHolder =(X509CertificateHolder)o;
		  		  cert = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
			  }
			  return cert;
		  }
	

	
	
	/**
	 * Verifies one signer as of a single verification date: it resolves the signing time, chooses
	 * the date, locates the certificate, builds the chain, optionally validates the certificate
	 * against the signature policy, then runs integrity and optional format checks. It throws when
	 * no certificate matches the signer, when the policy check returns POL_NULL, or when the
	 * signing time is required but absent.
	 */
	public static void LeggiRisultato(
			   SignerInformation signer,
			   RisultatiVerifica risultati,
			   Store cs,
			   Date date,
			   int rif_date,
			   String pol_firma,
			   boolean check_crl,
			   boolean controlla_certificato,
			   boolean formatcheck,
			   int SigningTimeMustBePresent,
			   Date signingtime
	) throws Exception {
		
		X509Certificate cert = null;
		
		//estraggo il signing time
		Date signing_time = CADESUtils.getSigningTime(signer);
		boolean foundsigningtime = false;
		risultati.setSigningTimeMustBePresent(SigningTimeMustBePresent);
		
		// A non-null override wins over the signing-time attribute read from the signer. When
		// neither exists, no signing time is set.
		if (signingtime!=null)
		{
			risultati.setSigningTime(signingtime);
			utils.writeLog4("Signingtime impostato a: "+signingtime.toString());
			foundsigningtime = true;
		}
		else if(signing_time!= null)
		{
			risultati.setSigningTime(signing_time);
			foundsigningtime = true;
		}
		
		
		//Data effettiva della verifica
		Date datacorrente = null;
		// The date is chosen in priority order: the explicit date, then the signing-time attribute
		// if rif_date asks for it, otherwise the current time. This branch reads the signer's
		// attribute, not the override, so an override does not prevent the exception below.
		if (date!=null)
		{
			datacorrente = date;
		}
		else 
		{
			// Example: with date null and rif_date equal to parameters.SIGNING_TIME, a signer
			// lacking the attribute throws SigningTimeNotFoundException. Any other rif_date uses
			// new Date().
			if(rif_date == parameters.SIGNING_TIME)
			{
				if (signing_time == null)
				{ //il signingtime e' obbligatorio, dal momento che la data della firma e' stata richiesta per i controlli
					throw new SigningTimeNotFoundException("Non e' stato possibile trovare il signingtime");
				}
				else
					datacorrente = signing_time;
			}
			else
				datacorrente = new Date();
		}
		// Recorded so callers can see which instant the checks used.
		risultati.setVerificaRispettoA(datacorrente);

		// Also stores the signature bytes on risultati.
		cert = getSignerCertificate(signer,risultati,cs,formatcheck);
		
		if (cert!=null)
		{
			risultati.setSignerCert(cert);

			//certo path
			ArrayList intermediateCerts = null;
			// One-element arrays used as out-parameters that getCertPathList fills with the last
			// non-root certificate and the first certificate of the chain.
			X509Certificate [] lastCertInChain_no_root = new X509Certificate[1];
			X509Certificate [] firstCert = new X509Certificate[1];
			
			// The path, last certificate and first certificate are stored only when the
			// intermediate list is non-empty.
			intermediateCerts = CertPathVerifier.getCertPathList(cs,lastCertInChain_no_root,firstCert,cert);
			if(intermediateCerts.size() > 0)
			{
				risultati.setCertPath(intermediateCerts);
				risultati.setLastPathCert(lastCertInChain_no_root[0]);
				risultati.setFirst_cert_in_certpath(firstCert[0]);
			}
			
			String hex = CertificateParse.getSubjectKeyIdAsString(cert);
			
			
			//eseguo i controlli del certificato

			if (controlla_certificato)
			{
				ValidaCertificato valida = null;
				
				// The certificate is checked against the chosen verification date and the resolved
				// signing time, which may be null. When check_crl is true, revocation is also
				// checked.
				valida = new ValidaCertificato(cert,pol_firma,datacorrente,risultati.getSigningTime(),check_crl);
				utils.writeLog5("Richiesta la validazione del certificato "+hex+" policy "+pol_firma+" rispetto alla data "+datacorrente+" e Signing time: "+risultati.getSigningTime());
				utils.writeLog4("Subject: "+cert.getSubjectDN());
				utils.writeLog4("Issuer: "+cert.getIssuerDN());
				
				int ret = valida.eseguiControlli(risultati);
				
				// POL_NULL aborts the whole verification with an exception instead of being
				// recorded as a failed check.
				if (ret == parameters.POL_NULL)
				{
					//almeno un certificato interno alla catena ha una policy sbagliata
					throw new Exception("Policy "+pol_firma+" non corretta");
				}
				
				
				int res = risultati.getVerifyChecks().getSignerTrustCodeCheck();
				// Any trust code other than 0, 87, 88 or 92 marks the certificate type as
				// GENERICO. For those four codes the type is left as the checks set it.
				if (res != 0 && res != 88 && res != 87 && res != 92)
					risultati.setTipoCertificato("GENERICO");
			}
			else
			{
				//setto il TipoCertificato a generico
				utils.writeLog4("Verifica certificato "+hex+" non richiesta. Imposto il tipo certificato a GENERICO");
				risultati.setTipoCertificato("GENERICO");
			}
				// Integrity is checked whether or not certificate validation was requested.
				Certificato certificato = VerifyUtils.getCertificato(risultati,check_crl);
				certificato.verificaIntegrita(risultati);
				
				
				// The format is checked against the same verification date used for the
				// certificate.
				if (formatcheck)
				{
					//verifico il formato
					utils.writeLog3("Richiesta la validazione del formato della busta relativa al certificato "+hex);
					certificato.verificaFormato(risultati,datacorrente);
				}
				
		}
		else
		{
			utils.writeLog2("Non e' stato possibile individuare il certificato");
			// The message is logged and thrown, so a missing signer certificate stops verification
			// of this signer and any countersignatures it has.
			throw new Exception("Non e' stato possibile individuare il certificato");
		}
		}
		
	/**
	 * Array-based variant: it fills risultati[0] with one result per top-level signer, in the
	 * store's iteration order. When there are no signers it returns without touching risultati, so
	 * risultati[0] keeps whatever it held before.
	 */
	public static void verifyAndCollectInfo(CMSSignedData cmssigneddata, RisultatiVerifica risultati[][], Date data, int rif_date, String pol_firma, String pol_marca,boolean check_crl,boolean controlla_certificato,int timestamp_must_be_present,boolean formatcheck, int SigningTimeMustBePresent,Date signingtime) throws Exception
	{
	    SignerInformationStore signerInfos = cmssigneddata.getSignerInfos();
	    
	    int size = signerInfos.size();
	    // Size 0 returns before risultati[0] is assigned.
	    if (size == 0)
	    {
	    	//niente da verificare
	    	utils.writeLog3("Il numero dei firmatari e' 0");
	    	return ; 
			}
	    
	    // risultati must have at least one slot; only index 0 is written.
	    risultati[0] = new RisultatiVerifica[size];
	    Iterator it = cmssigneddata.getSignerInfos().getSigners().iterator();
	    Store certstore = cmssigneddata.getCertificates();
	    int i = 0;
	    while (it.hasNext())
	    {
	      SignerInformation signer = (SignerInformation)it.next();
	      risultati[0][i] = new RisultatiVerifica();
	      risultati[0][i].setId(i);
	      risultati[0][i].setSignerInformation(signer);
	      risultati[0][i].setCertstore(certstore);
	      // An exception from any signer propagates and leaves later slots null.
	      LeggiRisultati(signer,risultati[0][i],certstore,data,rif_date,pol_firma,pol_marca,check_crl,controlla_certificato,timestamp_must_be_present,formatcheck,SigningTimeMustBePresent,signingtime);
	      i++;
	    }
		
	}
	
	/**
	 * Definisce i risultati di verifica 
	 * 
	 * @param cmssigneddata busta  da verificare cui collezionare i risultati
	 * @param pilaRisultati  pilaRisultati riferiti a ciascun firmatario
	 * @param data         data di riferimento
	 * @param rif_date     valore che specifica come assegnare la data della verifica in assenza di data di riferimento (908 indica che va usato il signingtime, e segnala errore se assente)
	 * @param pol_firma    Policy di firma da applicare
	 * @param pol_marca		Policy di marca da applicare
	 * @param check_crl    Indica se la verifica deve avvenire online
	 * @throws Exception in vari casi: controfirma non trovata, validazione certificato fallito, estrazioni di informazioni dai risultati fallita
	 */
	public static void verifyAndCollectInfo(
	                                        CMSSignedData cmssigneddata,
	                                        PilaRisultatiVerifica pilaRisultati,
	                                        Date data,
	                                        int rif_date,
	                                        String pol_firma,
	                                        String pol_marca,
	                                        boolean check_crl,
	                                        boolean controlla_certificato,
											int timestamp_must_be_present,
											boolean formatcheck, int SigningTimeMustBePresent, 
											Date signingtime,
											boolean[] ca_non_attendibile
	                                        ) throws Exception
	{
		
	    // Stack-based variant: it pushes one array of per-signer results onto pilaRisultati. It
	    // also reports, through ca_non_attendibile[0], whether any top-level signer got trust code
	    // 89.
	    SignerInformationStore signerInfos = cmssigneddata.getSignerInfos();
	    RisultatiVerifica[] risultati = null;
	    
	    int size = signerInfos.size();
	    // With zero signers, a null array is still pushed so the stack gains an entry for this
	    // envelope.
	    if (size == 0)
	    {
	    	//niente da verificare
	    	pilaRisultati.pushRisultati(risultati); 	
            utils.writeLog3("Numero dei firmatari 0");
			return ; 
		}

	    risultati = new RisultatiVerifica[size];
	    
	    Collection coll = cmssigneddata.getSignerInfos().getSigners();
	    Iterator it = coll.iterator();
	    Store certstore = cmssigneddata.getCertificates();
	    int i = 0;
	    
	    // The flag is reset only when the array is non-empty. The early return above leaves it
	    // unchanged.
	    if(ca_non_attendibile != null && ca_non_attendibile.length > 0)
	      ca_non_attendibile[0] = false;
	    
	    while (it.hasNext())
	    {
	      SignerInformation signer = (SignerInformation)it.next();
	      risultati[i] = new RisultatiVerifica();
	      risultati[i].setSignerInformation(signer);
	      risultati[i].setId(i);
	      risultati[i].setCertstore(certstore);
	      LeggiRisultati(signer,risultati[i],certstore,data,rif_date,pol_firma,pol_marca,check_crl,controlla_certificato,timestamp_must_be_present, formatcheck, SigningTimeMustBePresent,signingtime);
          
	      
	      // Only top-level signers are inspected; countersignature trust codes do not affect the
	      // flag.
	      int code = risultati[i].getVerifyChecks().getSignerTrustCodeCheck();
	      if(code == 89 && ca_non_attendibile != null)
	        ca_non_attendibile[0] = true;
	      
	      i++;
	    }
	  
	    // Reached only if every signer was processed without an exception.
	    pilaRisultati.pushRisultati(risultati);
	}

	/**
	 * Logs the signer count and, for each signer, the serial number from its SignerId, then
	 * delegates the detailed dump to printsignerInfo.
	 */
	public static void printCMS(CMSSignedData signature) throws Exception
	{
		// selector is not used by the rest of the method.
		X509CertSelector selector = new X509CertSelector();
		Iterator it = signature.getSignerInfos().getSigners().iterator();
		Store cs = signature.getCertificates();
		int i = signature.getSignerInfos().size();
		utils.writeLog4("Numero signers: "+i);
		while (it.hasNext())
		{
			SignerInformation signer = (SignerInformation)it.next();
			SignerId id = signer.getSID();
			BigInteger big = id.getSerialNumber();
			utils.writeLog4("Seriale certificato: "+big);
			printsignerInfo(signer);
		}
	}

	/**
	 * Logs a signer's issuer, serial number and signature value as hex. It then logs the same
	 * fields for each direct countersignature, one level deep only.
	 */
	public static void printsignerInfo(SignerInformation signerinfo) throws Exception 
	{
		SignerId id = signerinfo.getSID();
		BigInteger big = id.getSerialNumber();
		utils.writeLog2("***************Signer************");
		utils.writeLog2("            id: "+id.getIssuer());
		utils.writeLog2("            big: "+big);
		byte[] sig = signerinfo.getSignature();
		String hex = util.bytes2Hex(sig);
		utils.writeLog2("            signature: "+hex);
		// Nested countersignatures of these countersignatures are not logged.
		SignerInformationStore         store = signerinfo.getCounterSignatures();
	
		Collection  coll = store.getSigners();
		Iterator	it = coll.iterator();
		
		while ( it.hasNext())
		{
			SignerInformation signer = (SignerInformation)it.next();
			id = signer.getSID();
			big = id.getSerialNumber();
			utils.writeLog2("***************Controfirma************");
			utils.writeLog2("            id: "+id);
			utils.writeLog2("            big: "+big);
			sig = signer.getSignature();
			hex = util.bytes2Hex(sig);
			utils.writeLog2("            signature: "+hex);
			
		}
		
	}

	/**
	 * Logs the SignerId, plus an identifier derived by utilInner.newUniqueId from the serial
	 * number's two's-complement bytes.
	 */
	public static void printsignerInfo2(SignerInformation signerinfo) throws Exception 
	{
		SignerId id = signerinfo.getSID();
		BigInteger big = id.getSerialNumber();
		String ub = utilInner.newUniqueId(signerinfo.getSID().getSerialNumber().toByteArray());
		utils.writeLog2("***************Signer************");
		utils.writeLog2("            id: "+id);
		utils.writeLog2("            big: "+ub);		
	}
	
	
	//////////////////////////////////////////MARCHE TEMPORALI///////////////////////////////////////
	
	//MARCATURA TEMPORALE
	/**
	 * Metodo per estrarre un TimeStampToken a partire da uno stream.
	 * Tale metodo tenta prima di interpretare l'input come mime-type application/timestamp-response
	 * Se fallisce, lo interpreta come mime-type base64, poi come TimeStampToken in formato DER o base64
	 */
	public static TimeStampToken getMarca(InputStream inresp) throws Exception
	{
		// The whole stream is read into memory once, so each parsing attempt below reuses the same
		// bytes.
		byte[] b = util.getBytesFromIs(inresp, 0);
		
		Base64 b64 = new Base64();
		TimeStampResponse resp = null;
		TimeStampToken tsToken = null;
		byte[] buffer = null;
		
		//converte la response in un TimeStampResponse  a partire da un mime type application/timestamp-response
		try
		{
			// The first attempt treats the input as a DER-encoded TimeStampResponse and takes the
			// token from it.
			resp = new TimeStampResponse(b);
			tsToken = resp.getTimeStampToken();
			utils.writeLog3("Letto TimeStampResponse in formato DER");
		}
		catch(Exception e)
		{
			utils.writeLog3("Non e' un TimeStampResponse in formato DER: "+e.getMessage());
			
			//lo interpreta come mime-type base64
			try
			{
				// The second attempt Base64-decodes the bytes and parses the result as a
				// TimeStampResponse.
				buffer = b64.decode(b);
			
				//converte la decodifica della response in un TimeStampResponse
				resp = new TimeStampResponse(buffer);
				tsToken = resp.getTimeStampToken();
				utils.writeLog3("Letto TimeStampResponse in formato B64");
			}
			catch(Exception ex)
			{
				utils.writeLog3("Non e' un TimeStampResponse in formato B64: "+ex.getMessage());
				
				//lo interpreta come TimeStampToken in formato DER
				try
				{
					// The third attempt treats the raw bytes as a DER CMS SignedData and wraps it
					// as a TimeStampToken.
					tsToken = new TimeStampToken(new CMSSignedData(b));
					utils.writeLog3("Letto TimeStampToken in formato DER");
				}
				catch(Exception ex1)
				{
					utils.writeLog3("Non e' un TimeStampToken in formato DER: "+ex1.getMessage());
					
					//lo interpreta come TimeStampToken in formato B64 (base64 del der)
					try
					{
						// The last attempt Base64-decodes the bytes and reads them as a CMS
						// SignedData token.
						buffer = b64.decode(b);
					
						tsToken = new TimeStampToken(new CMSSignedData(buffer));
						utils.writeLog3("Letto TimeStampToken in formato B64");
					}
					catch(Exception ex2)
					{
						utils.writeLog3("Non e' un TimeStampToken in formato B64: "+ex2.getMessage());
						
						// Only the final failure is attached as the cause; the earlier messages
						// appear only in the log.
						throw new MalformedDataException("Formato marca temporale non riconosciuto",ex2);
					}
				}
			}
			
		}

		return tsToken;
	}
	
	/**
	 * Opens the named file as a stream and passes it to the stream overload. A null policy is
	 * replaced by the configured default time-stamp policy.
	 */
	public static TimeStampToken validaMarca(
		      String marca,
		      RisultatiVerificaMarca risultati,
		      String pol_marca,
		      boolean formatcheck,
		      boolean controlla_certificato,
		      boolean crlcheck
	) throws Exception
	{
		
		// Only this overload applies the default. The token overload passes pol_marca through as
		// given.
		if (pol_marca == null)
			pol_marca = parameters.PAR_POLICY_MARCA;
		// Throws FileNotFoundException from the stream constructor if the path does not exist.
		File fd = new File(marca);
		
		FileInputStream fis = new FileInputStream(fd);
		
		return validaMarca(fis, risultati, pol_marca, formatcheck, controlla_certificato, crlcheck);
	}

	/**
	 * Metodo per la validazione di una marca
	 * @param inresp  InputStream contenente la marca
	 * @param risultati   risultati di verifica della marca temporale
	 * @param pol_marca    policy rispetto alla quale verificare la marca 
	 * @return il TimeStampToken letto dallo stream
	 * @throws Exception in vari casi: firma non valida, certifiato non valido, formato marca sbagliato 
	 */
	public static TimeStampToken validaMarca(
										     InputStream inresp,
									      RisultatiVerificaMarca risultati,
									      String pol_marca,boolean formatcheck,
									      boolean controlla_certificato,boolean crlcheck) throws Exception
	{
		// Parsing failures surface here as MalformedDataException before any validation runs.
		TimeStampToken tsToken = getMarca(inresp);
		return validaMarca(tsToken,risultati,pol_marca,formatcheck,controlla_certificato, crlcheck);
	}
	
	/**
	 * Validates a time-stamp token. It takes the token's first SignerInformation and signer
	 * certificate, stores both with the generation time in risultati, then runs certificate,
	 * integrity and format checks with the generation time as the reference date. It returns the
	 * same token it was given.
	 */
	public static TimeStampToken validaMarca(TimeStampToken tsToken,
										  RisultatiVerificaMarca risultati,
										  String pol_marca,
										  boolean formatcheck, boolean controlla_certificato, boolean crlcheck) throws Exception{
		SignerId signer_id = null;
		
		signer_id = tsToken.getSID();
		Store certstore = tsToken.getCertificates();
		risultati.setCertstore(certstore);
		SignerInformation si = null;
		// A token carries one signer, so only the first element of the collection is used.
		Collection coll2 = tsToken.toCMSSignedData().getSignerInfos().getSigners();
		si = (SignerInformation)coll2.iterator().next();
		// Several matches are logged, and the last one iterated wins, as in getSignerCertificate.
		Collection coll = certstore.getMatches(signer_id);
		Iterator it = coll.iterator();
		int size = coll.size();
		if (size>1)
		{
			utils.writeLog2("trovati piu certifiati con lo stesso signerid dentro la marca");
		}
		X509Certificate certmarca = null;
			// Each holder is converted to a JCA certificate, overwriting the previous one.
			while(it.hasNext())
			{
			Object o = it.next();
			  
			  X509CertificateHolder certHolder =(X509CertificateHolder)o;
			  certmarca = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
		
			}
			// An empty match set aborts validation before any results other than the certificate
			// store have been written.
			if (certmarca==null)
			{
				throw new Exception("Non e' stato possibile individuare il certificato");
			}
			risultati.setSignerCert(certmarca);
			risultati.setSignerInformation(si);
			risultati.setTsToken(tsToken);
			//estraggo la data della marca
			TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();
			// The generation time is the instant all the certificate and format checks below use.
			Date datamarca = tsInfo.getGenTime();
			risultati.setDataMarca(datamarca);

			String hex = CertificateUtils.getCertificateId(certmarca,parameters.TIPO_SUBJECT_KEYID);

			//eseguo i controlli del certificato
			if (controlla_certificato)
			{
				ValidaCertificato valida = null;
				// The signing time is passed as null because a token has no separate signing-time
				// attribute here.
				valida = new ValidaCertificato(certmarca,pol_marca,datamarca,null,crlcheck);
				utils.writeLog3("Richiesta la validazione del certificato di marcatura temporale "+hex+" rispetto alla data "+datamarca);
				int ret = valida.eseguiControlli(risultati);
				if (ret == parameters.POL_NULL)
				{
					//almeno un certificato interno alla catena ha una policy sbagliata
					throw new Exception("Policy "+pol_marca+" non corretta");
				}
				int res = risultati.getVerifyChecks().getSignerTrustCodeCheck();
				// The same trust-code rule as for signers, except the type assigned is MARCA
				// instead of GENERICO.
				if (res != 0 && res != 88 && res != 87 && res != 92)
					risultati.setTipoCertificato("MARCA");
			}
			else
			{
				utils.writeLog4("Verifica certificato non richiesta. Imposto il tipo certificato a MARCA");
				risultati.setTipoCertificato("MARCA");
			}

			// Integrity runs regardless of controlla_certificato.
			Certificato certificato = VerifyUtils.getCertificato(risultati,crlcheck);
			certificato.verificaIntegrita(risultati);

			// The format check also uses the generation time as its reference date.
			if (formatcheck)
			{
				//verifico i formati
				utils.writeLog3("Richiesta la validazione del formato della marca "+hex);
				certificato.verificaFormato(risultati,datamarca);	
			}
		return tsToken;
	}
	
	/**
	 * Verifica la corrispondenza tra il documento e l'impronta contenuta nella marca
	 * @param documento   nome del file contenente il messaggio da controllare
	 * @param risultati    risultati di verifica della marca temporale
	 * @throws Exception
	 */
	public static void verificaCorrispondenzaMarca(String documento, RisultatiVerificaMarca risultati,TimeStampToken tsToken,boolean is_hash) throws Exception
	{
		// Reads the whole file into memory and compares it as a document (or as a digest when
		// is_hash is true).
		byte[] messaggio = util.getBytesFromFile(documento);
		verificaCorrispondenzaMarca(messaggio,risultati,tsToken,is_hash);
	}
		/**
		 * Sets DocumentCorrespondenceCheck to 0 with code 0 when the imprint matches, and to 1
		 * with code 329 when it does not. The hash algorithm is taken from the token's imprint
		 * OID.
		 */
		public static void verificaCorrispondenzaMarca(byte[] documento, RisultatiVerificaMarca risultati,TimeStampToken tsToken,boolean is_hash) throws Exception
	{
		VerifyChecksMarca vc = (VerifyChecksMarca)risultati.getVerifyChecks();
		
		byte[] impronta = null;
		
		TimeStampTokenInfo tsInfo = null;
		tsInfo = tsToken.getTimeStampInfo();
		ASN1ObjectIdentifier ImprintDigestAlgOID = tsInfo.getMessageImprintAlgOID();

		CMSSignedHelperNew helper = new CMSSignedHelperNew();
		// The imprint's OID is mapped to a JCA algorithm name. MessageDigest.getInstance then
		// throws NoSuchAlgorithmException if no provider offers it.
		String HashAlgorithm = helper.getDigestAlgName(ImprintDigestAlgOID.getId());
		MessageDigest msgdigest = null;

		msgdigest = MessageDigest.getInstance(HashAlgorithm);

		byte[] digest = tsInfo.getMessageImprintDigest();

		// With is_hash true, documento must already be the digest, computed with the imprint's
		// algorithm.
		if (is_hash)
		{
			impronta = documento;
		}
		else
		{
				msgdigest.update(documento);
				impronta = msgdigest.digest();
		}
		boolean equal = true;
		// Arrays.areEqual compares content and length, so a digest of the wrong length simply
		// counts as a mismatch.
		if (!Arrays.areEqual(digest, impronta))
		{
			equal = false;
		}
		if (equal)
		{
				vc.setDocumentCorrespondenceCheck(0);
				vc.setDocumentCorrespondenceCodeCheck(0);
		}
		else
		{
				// Code 329 is the only failure code this method records.
				vc.setDocumentCorrespondenceCheck(1);
				vc.setDocumentCorrespondenceCodeCheck(329);
		}

	}
	
	
	
	/**
	 * Confronta l'impronta SHA-256 dello stream con quella contenuta nella marca
	 * @throws Exception
	 */
		public static void verificaCorrispondenzaMarca(InputStream documento, RisultatiVerificaMarca risultati,TimeStampToken tsToken,boolean is_hash) throws Exception
	{
		VerifyChecksMarca vc = (VerifyChecksMarca)risultati.getVerifyChecks();
		
		byte[] impronta = null;
		
		TimeStampTokenInfo tsInfo = null;
		tsInfo = tsToken.getTimeStampInfo();
		ASN1ObjectIdentifier ImprintDigestAlgOID = tsInfo.getMessageImprintAlgOID();

		CMSSignedHelperNew helper = new CMSSignedHelperNew();
		String HashAlgorithm = helper.getDigestAlgName(ImprintDigestAlgOID.getId());

		byte[] digest = tsInfo.getMessageImprintDigest();

		// The stream is hashed with calcola_hash (SHA-256) over its remaining bytes, then compared
		// with the imprint using the same 0/0 and 1/329 outcome as the byte overload.
		impronta = calcola_hash(documento);

		boolean equal = true;
		if (!Arrays.areEqual(digest, impronta))
		{
			equal = false;
		}
		if (equal)
		{
			vc.setDocumentCorrespondenceCheck(0);
			vc.setDocumentCorrespondenceCodeCheck(0);
		}
		else
		{
			// Mismatch sets the check to 1 with code 329.
			vc.setDocumentCorrespondenceCheck(1);
			vc.setDocumentCorrespondenceCodeCheck(329);
		}

  	}
		/**
		 * Computes the SHA-256 digest of everything left in the stream, reading in 2048-byte
		 * chunks. The stream is left open, and its position ends where reading stopped.
		 */
		public static byte[] calcola_hash(InputStream is) throws NoSuchAlgorithmException, IOException
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");  
			byte []bindata = new byte[2048];
			int iread;
			// The loop ends at the first read returning 0 or -1. An empty stream yields the
			// SHA-256 digest of zero bytes.
			while ((iread = is.read(bindata)) > 0)
			{
				md.update(bindata, 0, iread);
			}
			byte[] digest = md.digest();
			return digest;
		}

	/**
	 * Esegue i controlli sul certificato di marcatura temporale
	 * @param risultati
	 * @param cert
	 * @param datariferimento
	 * @param pol policy da applicare, se null si usa quella di marca configurata
	 */
	public static void checkCertificateMarca(RisultatiVerificaMarca risultati,X509Certificate cert,Date datariferimento, String pol) throws Exception{
		ValidaCertificato valida = null;
		int res = 0;
		// A null policy falls back to the configured default time-stamp policy.
		if (pol==null)
		{
			pol = parameters.PAR_POLICY_MARCA;
		}
		
		// A null certificate leaves risultati unchanged. Otherwise ValidaCertificato is built
		// without the signing-time and revocation arguments the other call sites pass, and it
		// writes its checks into risultati.
		if (cert != null)
		{
				valida = new ValidaCertificato(cert,pol,datariferimento);
				res = valida.eseguiControlli(risultati);
			}
	}
}
