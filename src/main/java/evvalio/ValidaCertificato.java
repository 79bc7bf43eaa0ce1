package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertStorePool;

import crl.GestioneAccessoCRL;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Validates one X.509 certificate against a "|"-separated list of policies. Each policy maps,
 * through CertStorePool, to a list of (class name, certstore folder) pairs that are tried in order
 * until one accepts the certificate.
 */
public class ValidaCertificato {

    // Certificato associato al certificato da verificare
    private Certificato certificato = null;
    /**
     * cert
     */
    private X509Certificate cert = null;
    /**
     * policy
     */
    private String policy;

    private Date data = null;
    private Date signingtime = null;
    private Date verificarispettoa = null;

    /**
     * Only the first constructor leaves this unset. When it is unset, eseguiControlli enables the
     * CRL check only if PAR_ENABLECRLCHECK is "1".
     */
    private int crl_check = parameters.UNKNOWN_CRL_CHECK;
    private String threadId = "";

    /**
     * Costruttore della classe ValidaCertificato
     *
     * @param x509 X509Certificate che si vuole validare
     * @param policy String policy con cui si vuole validare il certificato
     * @param data_ Date data per il controllo delle date di validità
     *
     * @throws Exception tipo eccezione java generata in caso di errori
     */
    public ValidaCertificato(X509Certificate x509, String policy, Date data_) throws Exception {
        // The certificate is rebuilt from its encoded bytes. A null x509 throws a
        // NullPointerException here.
        this.cert = CertificateUtils.makeX509Cert(x509.getEncoded());

        // A null date means "now". The reference date verificarispettoa starts equal to it but may
        // later be moved to the signing time.
        if (data_ == null) {
            data = new Date();
        } else {
            data = data_;
        }
        this.policy = policy;
        signingtime = null;
        verificarispettoa = data;
    }

    public ValidaCertificato(X509Certificate x509, String policy, Date data_, boolean _check_crl) throws Exception {
        this.cert = CertificateUtils.makeX509Cert(x509.getEncoded());
        this.policy = policy;

        if (data_ == null) {
            data = new Date();
        } else {
            data = data_;
        }
        signingtime = null;
        verificarispettoa = data;
        if (_check_crl) {
            crl_check = parameters.CRL_CHECK_ENABLED;
        } else {
            crl_check = parameters.CRL_CHECK_DISABLED;
        }
        utils.writeLog4("Sto validando il certificato rispetto alla data "+verificarispettoa+" e Signing time: "+signingtime);
    }

    /**
     * Costruttore della classe ValidaCertificato
     *
     * @param x509 X509Certificate che si vuole validare
     * @param policy String policy con cui si vuole validare il certificato
     * @param data_ Date data per il controllo delle date di validità
     * @param signingtime Date
     * @param _check_crl boolean
     * @param _threadId String
     *
     * @throws Exception tipo eccezione java generata in caso di errori
     */
    public ValidaCertificato(X509Certificate x509, String policy, Date data_, Date signingtime, boolean _check_crl, String _threadId) throws Exception {
        this.cert = CertificateUtils.makeX509Cert(x509.getEncoded());
        if (data_ == null) {
            data = new Date();
        } else {
            data = data_;
        }
        this.policy = policy;
        this.signingtime = signingtime;
        verificarispettoa = data;
        if (_check_crl) {
            crl_check = parameters.CRL_CHECK_ENABLED;
        } else {
            crl_check = parameters.CRL_CHECK_DISABLED;
        }
        threadId = _threadId;
    }

    /**
     * Costruttore della classe ValidaCertificato
     *
     * @param x509 X509Certificate che si vuole validare
     * @param policy String policy con cui si vuole validare il certificato
     * @param data_ Date data per il controllo delle date di validità
     * @param signingtime Date
     * @param _check_crl boolean
     *
     * @throws Exception tipo eccezione java generata in caso di errori
     */
    public ValidaCertificato(X509Certificate x509, String policy, Date data_, Date signingtime, boolean _check_crl) throws Exception {
        this.cert = CertificateUtils.makeX509Cert(x509.getEncoded());
        if (data_ == null) {
            data = new Date();
        } else {
            data = data_;
        }
        this.policy = policy;
        this.signingtime = signingtime;
        verificarispettoa = data;
        if (_check_crl) {
            crl_check = parameters.CRL_CHECK_ENABLED;
        } else {
            crl_check = parameters.CRL_CHECK_DISABLED;
        }
    }

    /**
     * The class name is always resolved inside the evvalio package. getConstructor needs a public
     * constructor whose parameter types match argClasses exactly.
     */
    static Object createInstance(String className, Class[] argClasses, Object[] args) throws Exception {
        Class c = Class.forName("evvalio." + className);

        Constructor ct = c.getConstructor(argClasses);
        return ct.newInstance(args);
    }

    /**
     * Esegue tutti i controlli sul certificato su cui a stata richiesta
     * la validazione
     *
     * @return int codice di errore della validazione;
     * in caso di successo restitituisce 0, 1 | # in caso di errori
     * @throws Exception tipo eccezione java generata in caso di errori
     */
    public int eseguiControlli(Object risultati) throws Exception {
        return eseguiControlli(risultati, true, null);
    }

    /**
     * Esegue tutti i controlli sul certificato su cui a stata richiesta
     * la validazione
     *
     * @param crl X509CRL oggetto CRL binario usato per la validazione
     * @return int codice di errore della validazione;
     * in caso di successo restitituisce 0, 1 | # in caso di errori
     * @throws Exception tipo eccezione java generata in caso di errori
     */

    public int eseguiControlli(Object risultati, X509CRL crl) throws Exception {
        return eseguiControlli(risultati, true, crl);
    }

    /**
     * Esegue tutti i controlli sul certificato su cui a stata richiesta
     * la validazione
     *
     * @param crl InputStream da cui viene letta la CRL usata per la validazione
     * @return int codice di errore della validazione;
     * in caso di successo restitituisce 0, 1 | # in caso di errori
     * @throws Exception tipo eccezione java generata in caso di errori
     */
    public int eseguiControlli(Object risultati, InputStream crl) throws Exception {
        // The CRL is parsed before any check runs, so a stream that cannot be parsed fails before
        // validation starts.
        X509CRL crl_ = CRLUtils.makeX509CRL(crl);
        int ret = eseguiControlli(risultati, true, crl_);
        crl_ = null;
        return ret;
    }

    /**
     * Ricava l'elenco delle policy separate da "|"
     *
     * @return String[] le policy, oppure null se una policy non inizia con "VER_"
     * @throws Exception tipo eccezione java generata in caso di errori
     */
    public String[] getPolicies() throws Exception {
        // For example, "VER_A|VER_B" gives two policies, while "VER_A|B" gives null. An empty
        // policy gives an empty array, so no association is tried and eseguiControlli returns 1.
        StringTokenizer st = null;
        st = new StringTokenizer(policy, "|");
        int count = st.countTokens();
        String[] policies = new String[count];
	for(int i=0;i<count;i++) {
	    String elem = st.nextToken();
	    if(elem.startsWith("VER_")) {
		policies[i] = elem;
	    } else {		
		utils.writeLog2("ERRORE GRAVE: Policy errata: "+elem);
		policies = null;
		break;
	    }
	}

        return policies;
    }
    /**
     * Esegue tutti i controlli sul certificato su cui a stata richiesta
     * la validazione
     *
     * @param all_checks boolean se false viene eseguito solo il controllo
     * sulla CRL
     * @param crl X509CRL oggetto CRL binario usato per la validazione
     * @return int codice di errore della validazione;
     * in caso di successo restitituisce 0, 1 | # in caso di errori
     * @throws Exception tipo eccezione java generata in caso di errori
     */
    public int eseguiControlli(Object risultati, boolean all_checks, X509CRL crl) throws Exception {

        String hex = CertificateParse.getSubjectKeyIdAsString(cert);

        if (cert == null) {
            return 108;

        }
	Risultati ris = null;

	String certificato_con_err_formato = "";
	String cartella_cs_certificato_con_err_formato = "";
	String policy_certificato_con_err_formato = "";
	
        int iret = 0;

        if (cert == null) {
            utils.writeLog2("ERRORE: certificato NULL");
              return 1;
        }	

	String[] policies = null;
	// Ricavo le policies dalla policy
	policies = getPolicies();

	if(policies == null) {
	    utils.writeLog2("ERRORE: problemi nella lettura della policy "+policy);
	    return parameters.POL_NULL;
	}
	boolean trovata_CA_buona = false;
	boolean abilita_crl = false;
	// An explicit constructor flag always wins. Any value other than the three known ones falls
	// back to the global parameter.
	switch (crl_check) {
	case parameters.UNKNOWN_CRL_CHECK:
	    if (parameters.PAR_ENABLECRLCHECK.equals("1")) {
                abilita_crl = true;
            } else {
                abilita_crl = false;
            }
            break;
	case parameters.CRL_CHECK_ENABLED :
	    abilita_crl = true;      
	    break;
	case parameters.CRL_CHECK_DISABLED :
	    abilita_crl = false;
	    break;
	default :
	    if (parameters.PAR_ENABLECRLCHECK.equals("1")) {
		abilita_crl = true;      
	    }
	    break;
	}
	
	// Without all_checks only the CRL check runs, so with CRL disabled there would be nothing to
	// do.
	if (!all_checks && !abilita_crl) {
            throw new Exception("Only check on crl is required, but crl check is disabled");
        }
	
	int pol_len = policies.length;
	int ass_len = 0;
	boolean verifica_con_cert_path = false;
	
	if(risultati instanceof RisultatiVerifica) {
	    if(((RisultatiVerifica)risultati).getCertPath() != null) {
		verifica_con_cert_path = true;	    
	    } else {
		verifica_con_cert_path = false;
	    }
	}

	
	boolean esci = false;
	// Each association of each policy is tried in turn. The loops stop at the first association
	// returning 0 (accepted) or 3 (blocking error).
	for(int k=0;k<pol_len;k++) {
	    Object[] ass = CertStorePool.getAssociazione(policies[k]);

	    // One unknown policy aborts the whole validation, even after earlier policies were tried.
	    if(ass == null) {
		utils.writeLog3("Policy "+policies[k]+" non e' corretta");
		return parameters.POL_NULL;
	    } else {
		ass_len = ass.length;
	    }
	    String classe_java = "";
	    String cartella_cs = "";
	    int result = 1;
	    for(int i=0;i<ass_len;i++) {
		classe_java = ((String[])ass[i])[0];
		cartella_cs = ((String[])ass[i])[1];
		
		if (cartella_cs == null) {
		    utils.writeLog2("ERRORE: cartella cs NULL");
		    return parameters.POL_NULL;
		}
		if (classe_java == null) {
		    utils.writeLog2("ERRORE: classe java NULL");
		    return parameters.POL_NULL;
		}
		utils.writeLog5("Sto provando a validare il certificato "+hex+" come "+classe_java+" e certstore "+cartella_cs);
		
		// The results object is chosen once, on the first attempt, and reused by all later
		// attempts. An array caller gets slot 0 filled with an instance matching the array's
		// element type.
		if (k==0 && i==0) {
		    if(risultati instanceof Risultati[]) {
			// Creo l'oggetto risultati
			if(risultati instanceof RisultatiVerificaMarca[]) {
			    ((Risultati[])risultati)[0] = new RisultatiVerificaMarca();
			    
			} else {
			    // viene creato sia per la verifica che per la verifica
			    // con certificatepath
			    ((Risultati[])risultati)[0] = new RisultatiVerifica();
			}
			ris = ((Risultati[])risultati)[0];
		    } else {
			ris = (Risultati)risultati;
		    }
		}
		// These are set on every attempt because ris may have been reset. verificarispettoa may
		// already hold a signing time set by an earlier attempt.
		ris.setVerificaRispettoA(verificarispettoa);
		ris.setSignerDN( cert.getSubjectX500Principal().getName("RFC2253",CertificateParse.DNprops));
		ris.setIssuerDN( cert.getIssuerX500Principal().getName("RFC2253",CertificateParse.DNprops));
	    
		result = trovaCAAdattaAProfiloCertificato(ris, all_checks, crl, classe_java, cartella_cs, abilita_crl, false, policies[k], hex);

		switch (result) {
		case 0 :
		    trovata_CA_buona = true;
		
		    if (this.certificato != null) {
			utils.writeLog3("Profilo certificato corretto rispetto alla CA " + certificato.getIssuer_id());
		    } else {
			utils.writeLog3("Profilo certificato corretto ");
		    }
		    break;
		case 1 :
		
		    // ris is reset between attempts but not after the very last one, so the last attempt's
		    // results are kept. With 2 policies of 3 associations each, only k=1, i=2 skips the
		    // reset.
		    if(ass_len > 1 || pol_len > 1) {
			if(k != pol_len-1) {
			    ris.reset();
			} else {
			    if(i != ass_len -1) {		
				ris.reset();
			    }
			}
		    }
		
		    // All'ultima policy, se e' gia' stato rilevato un profilo non conforme,
		    // il trust del firmatario viene segnato come errore di profilo
		    if(k == pol_len - 1) {
			if(!ris.getNonConformeAProfilo().equals("")) {		
			    ris.getVerifyChecks().setSignerTrustCheck(0);
			    ris.getVerifyChecks().setSignerTrustCodeCheck(92);
			}
		    }
		    break;
		case 2 :
		    // Profilo per il certificato su cui vogliamo verificare la validazione
		    // non e' corretto.
		
		    if(ass_len > 1 || pol_len > 1) {
			if(k != pol_len-1) {
			    ris.reset();
			} else {
			    if(i != ass_len -1) {		
				ris.reset();
			    }
			}
		    }
		
		    // Only the latest association that found format errors is remembered, because later
		    // ones overwrite it.
		    policy_certificato_con_err_formato = policies[k];
		    utils.writeLog3("Profilo del certificato "+hex+" non conforme a quello previsto dalla CA emettitrice");
		    utils.writeLog5("Mi ricordo della classe java "+classe_java);
		    certificato_con_err_formato = classe_java;
		    cartella_cs_certificato_con_err_formato = cartella_cs;
		    utils.writeLog5("Mi ricordo della  cartella "+cartella_cs);
		
		    ris.addNonConformeAProfilo(classe_java);
		
		    break;
		case 3 : 
		    // Errori e si esce
		
		    esci = true;
		    break;
		}
	    
		if (esci||trovata_CA_buona) {
		    break;
		}
	    }

	    // classe_java and cartella_cs here still name the last association tried in the inner
	    // loop.
	    if(trovata_CA_buona) {
		break;
	    } else {
		utils.writeLog3("Profilo certificato non valido rispetto a " + classe_java + "," + cartella_cs);
		if(esci) {
		    break;
		}
	    }
	}
	
	if(ris != null) {
	    ris.setSignerCert(cert);
	}


	// Ultima spiaggia: se e' stata trovata una CA con profilo non conforme,
	// si ripete la validazione rispetto a quella CA
	if(!esci && !trovata_CA_buona && (ass_len > 1 || pol_len > 1)) {
	    
	    
	    if(!ris.getNonConformeAProfilo().equals("")) {		
		Checks vc = null;
		vc = ris.getVerifyChecks();
		
		
		if(certificato_con_err_formato != null && ! certificato_con_err_formato.equals("")) {
		    utils.writeLog3("E' stata individuata una CA che ha emesso il certificato ma non con il profilo richiesto. Eseguo di nuovo la validazione del certificato rispetto a questa CA");
		    trovaCAAdattaAProfiloCertificato(ris, all_checks, crl, certificato_con_err_formato, cartella_cs_certificato_con_err_formato, abilita_crl, true, policy_certificato_con_err_formato, hex);
		
		    vc.setSignerTrustCodeCheck(92);
		    vc.setSignerTrustCheck(0);
		}
		
	    }
	}

	// Returns 0 only when some association returned 0.
	if(!trovata_CA_buona) {
	    iret = 1;
	}
        return iret;
    }

    // Restituisce 0 se il profilo e' corretto, 1 se la CA non e' adatta,
    // 2 in caso di errori di formato, 3 in caso di errori bloccanti
    public int trovaCAAdattaAProfiloCertificato(Risultati ris, boolean all_checks, X509CRL crl, String classe_java, String cartella_cs, boolean abilita_crl, boolean eseguito_read_info, String policy, String hex ) throws Exception {
	
	boolean verifica_con_cert_path = false;
	boolean trovata_CA_buona = false;

	int result = 0;

	// The third parameter is the Boolean wrapper class, so each loaded class must declare a
	// (X509Certificate, String, Boolean) constructor.
	Class[] argClasses = { X509Certificate.class,
			       String.class, 
			       Boolean.class};
	    
	Object o = null;
             
	// si crea l'istanza del certificato 
	try {
	    // Any failure counts as "class not present" and returns 1, so the caller moves on to the
	    // next association. This covers a missing class, a missing constructor, or an exception
	    // thrown by the constructor.
	    o = createInstance(classe_java, argClasses, new Object[]{cert, cartella_cs, new Boolean(abilita_crl)});
	} catch (Exception e) {
	    utils.writeLog2("La classe "+classe_java+" non e' presente");
	    return 1;
	}

	// This field is overwritten on every attempt. esegui and the caller's log read whichever
	// instance was created last.
	certificato = (Certificato) o;
                
	int iret = 0;
	// Without all_checks no CA search runs and iret stays 0, so the code goes straight to the
	// expiration and format steps.
	if (all_checks) {
		    
	    if(ris instanceof RisultatiVerifica) {
		if(((RisultatiVerifica)ris).getCertPath() != null) {
		    verifica_con_cert_path = true;
		} else {
		    verifica_con_cert_path = false;
		}
	    }
                    
	    // The cert path search is used only for verification results that carry a path, never for
	    // timestamp results.
	    if (verifica_con_cert_path && !(ris instanceof RisultatiVerificaMarca)) {
		certificato.setId(hex);
		iret = certificato.trovaCAValidaNelCertPathEValidaCert(ris);
	    } else {
		certificato.setId(hex);
		iret = certificato.trovaCAValida(ris, null, false);
	    }
	    if(iret == 81) {
		utils.writeLog3("Firma del certificato "+cert.getSubjectDN() + " non verificata dalla CA emettitrice");
	    }
	}
                
	// Codes 92, 88 and 87 let processing continue. Any other nonzero code rejects this association
	// with 1.
	if (iret != 0 && iret != 92 && iret != 88 && iret != 87) {
	    // L'errore di revoca del certificato impedisce la validazione 
	    result = 1;
	} else {
			    
	    X509Certificate certAuthority = ris.getIssuerCert();
	                    
	    ris.setTipoCertificato(classe_java);
                        
	    // Caso speciale: Firma Italiana
	    boolean firmaverificata = false;
			   
	    // When the policy OID 1.3.76.16.3 is present, the CA is checked at the signing time
	    // instead of the reference date. The CRL is then marked as passed with 107, and esegui
	    // runs with CRL disabled.
	    if(certificato instanceof FIRMAITALIANA) {
		String[] exts = CertificateParse.getCertificatePolicyId(cert);
		if(exts != null) {
		    int len = exts.length;                             
		    if( exts != null) {
			Checks vc = null;
			vc = ris.getVerifyChecks();
			for(int i=0;i<exts.length;i++ ) {
			    if(exts[i].equals("1.3.76.16.3")) 
				{
				    firmaverificata = true;	
				    if(ris instanceof RisultatiVerifica ) {
					((RisultatiVerifica)ris).setFirmaverificata(true);
				    }
				    
				    if(signingtime != null) {
                                                    
					// This changes the field for the rest of this object's life, including later
					// attempts.
					verificarispettoa = signingtime;
					ris.setVerificaRispettoA(verificarispettoa);
                                                    
					// effettuo il parsing dei dati essenziali
					// del certificato
					// del signer
					Certificato.readInfo(ris, cert);
					eseguito_read_info = true;
                                                    
					// Controllo la scadenza 
					// del certificato della 
					// CA che ha firmato il certificato 
					// del firmatario
					iret = certificato.checkCAExpiration(certAuthority, ris);
				    	    
					if (iret == 0) {
					    // il certificato della CA e' valido
					    // e si esce
					
					    vc.setCRLCheck(0);
					    vc.setCRLCodeCheck(107);       
							   
					} else {
					    utils.writeLog3("certificato CA scartato perche' scaduto");
                                                    
					    result = 1;
				    
					}
                                                    
				    } else {
					vc.setCRLCheck(1);
					vc.setCRLCodeCheck(115);
                                        
					utils.writeLog3("ERRORE: per il certificato di firma verificata e' necessario il signingtime ");
				    
					// Result 3 makes eseguiControlli stop trying further associations.
					result = 3;
				    
				    }
				    break;
                                                
				}
			}
		    }
		}
	    }
	    
	    if (!firmaverificata) {
		iret = certificato.checkCAExpiration(certAuthority,
						     ris);
				
		if (iret != 0) {
		    result = 1;
			
		}
            
	    }
            
	    // effettuo il parsing dei dati essenziali del certificato
	    if (eseguito_read_info == false) {
		Certificato.readInfo(ris, cert);
		eseguito_read_info = true;
	    }                     
                         
	    // Only result 0 reaches esegui. The final outcome depends only on the number of format
	    // errors: 0 accepts, and anything else returns 2.
	    if(result == 0) {
		// Caso normale
		boolean is_ok = false;
                   
		if(firmaverificata) {
		    is_ok = esegui(ris, false, all_checks, crl, verifica_con_cert_path, firmaverificata, hex);    
		} else {
		    is_ok = esegui(ris, abilita_crl, all_checks, crl, verifica_con_cert_path, firmaverificata, hex);
		}
		if(!is_ok) iret = 1;
                        
		Checks vc = ris.getVerifyChecks();
	    
		int errors = vc.erroriFormatoCertificato();
	    
		if (errors == 0) {
		    // Caso normale: trovata CA che ha emesso il certificato
		    // Il certificato e' coretto
		    
		    trovata_CA_buona = true;
		    result = 0;

		    
		} else {
		    result = 2;
		    utils.writeLog3("Il certificato presenta errori di formato. Profilo non corretto");
		    return result;   
		}
	    } 
	    if (trovata_CA_buona) {
		return result;
	    }

	}
	return result;
    }

    public boolean esegui(Risultati risultati,  boolean abilita_crl, boolean all_checks, X509CRL crl1, boolean verifica_con_cert_path, boolean firmaverificata, String hex) throws Exception {
      
	int trovato = 1;
        boolean ok = true;
        boolean ret = true;

	//  check su formato
         
	trovato = 0;
                        
	if (all_checks) {
	    utils.writeLog3("Richiesta la validazione del formato del certificato "+hex);
	    // Both checks always run, so both outcomes are recorded in risultati even when the first
	    // fails.
	    ok = this.certificato.Check(risultati);
	    ret = this.certificato.KUCheck(risultati);
	}

	// controllo sulla CRL se il certificato e' revocato
	int iret = 0;

	if (abilita_crl) {

	    risultati.setCrlCheckRequired(true);
	    // For timestamp results, the revocation date field is replaced for good. It becomes the
	    // signing time when the signature was verified, and the timestamp date otherwise.
	    if (risultati instanceof RisultatiVerificaMarca) {
		if(firmaverificata) {
		    data = risultati.getSigningTime();
		} else {
		    data = ((RisultatiVerificaMarca) risultati).getDataMarca();
		}
	    }
                        
	    // A supplied CRL is validated first and then matched against the certificate's issuer DN.
	    // Any nonzero result skips readStatus. data is cloned so the callee cannot change the
	    // field.
	    if (crl1 != null) {
           
		iret = GestioneAccessoCRL.crlValidation(null, null, crl1, crl1.getIssuerDN().toString(), (Date)data.clone(), certificato.getCertstore(), false, null);

		if(iret == 0) {
		    // il certificato non e' revocato sulla CRL
                               
		    iret = GestioneAccessoCRL.crlValidationIssuerDN(crl1, crl1.getIssuerDN().toString(), cert);
		}
                        
	    }
                       
	    if (iret == 0) {
		int tmpres = risultati.getVerifyChecks().getCertificateValidityCodeCheck();
                            
		// Revocation status is read only for FIRMAITALIANA or when the validity code check is 0.
		if (certificato instanceof FIRMAITALIANA||tmpres == 0) {
                               
		    boolean is_ca = false;
                                
		    utils.writeLog3("Richiesta la validazione dello stato di revoca del certificato "+hex);

		    X509Certificate authority = null;
		    if(verifica_con_cert_path) {

			// The cast holds because verifica_con_cert_path is true only for RisultatiVerifica.
			authority = ((RisultatiVerifica)risultati).getFirst_cert_in_certpath();
			utils.writeLog5("Controllo stato revoca del certificato rispetto alla prima subca "+CertificateParse.getSubjectKeyIdAsString(cert));
			iret = certificato.readStatus(cert, authority, risultati, crl1, is_ca);

		    } else {
			authority = risultati.getIssuerCert();
			iret = certificato.readStatus(cert, authority, risultati, crl1, is_ca);
		    }

		}
	    }
	} else {
	    risultati.setCrlCheckRequired(false);
	}


	// With CRL disabled iret stays 0, so the result depends only on the format and key usage
	// checks.
	boolean res = (ok && ret && iret == 0);
	return res;

    }
}
