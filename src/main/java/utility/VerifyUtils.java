package utility;

import evvalio.Certificato;
import evvalio.PilaRisultatiVerifica;
import evvalio.Risultati;
import evvalio.RisultatiVerifica;
import evvalio.RisultatiVerificaMarca;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.lang.reflect.Constructor;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

/**
 * Classe di utilità per gestire in maniera uniforme le chiamate alla verifica. Fornisce le seguenti funzionalità:<br/>
 * - genera un vettore dei risultati prendendo in input o i semplici risultati della verifica (Risultati) o un vettore annidato
 *   (PilaRisultatiVerifica) <br/>
 * - stampa a video gli errori della verifica
 */
public class VerifyUtils {

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param pilaRisultati (stack che contiene i valori di ritorno del metodo verifyNestedSignature).
	 * @param errori (vettore di errori)
	 */
	public static synchronized void getVerifyResults(PilaRisultatiVerifica pilaRisultati, Vector errori) throws Exception {
		// Only the exact string "1" enables certificate analysis; any other value disables it.
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			getVerifyResults(pilaRisultati, errori, true);
		else
			getVerifyResults(pilaRisultati, errori, false); // non deve esser fatta la verifica del certificato
	}
	
	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param pilaRisultati (stack che contiene i valori di ritorno del metodo verifyNestedSignature).
	 * @param errori (vettore di errori)
	 */
	public static synchronized void getVerifyResults(PilaRisultatiVerifica pilaRisultati, Vector errori, boolean analisicertificato) throws Exception {
		// The element count is read once, before the loop. The loop therefore runs exactly that
		// many times, calling topRisultati once per nested level.
		int firmeannidate = pilaRisultati.numeroElementi();
		for (int i = 0; i < firmeannidate; i++) {
			RisultatiVerifica [] ri = pilaRisultati.topRisultati();
			getVerifyResults(ri, errori, analisicertificato);
		}
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param pilaRisultati (stack che contiene i valori di ritorno del metodo verifyNestedSignature).
	 */
	public static synchronized void getNestedVerifyResults(PilaRisultatiVerifica pilaRisultati, PilaErroriVerifica errori) throws Exception {
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			getNestedVerifyResults(pilaRisultati, errori, true);
		else
			getNestedVerifyResults(pilaRisultati, errori, false); // non deve esser fatta la verifica del certificato
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param pilaRisultati (stack che contiene i valori di ritorno del metodo verifyNestedSignature).
	 */
	public static synchronized void getNestedVerifyResults(PilaRisultatiVerifica pilaRisultati, PilaErroriVerifica errori, boolean analisicertificato) throws Exception {
		int firmeannidate = pilaRisultati.numeroElementi();
		Errors[] errors = null;
		int len = 0;
		for (int i = 0; i < firmeannidate; i++) {
			RisultatiVerifica [] ri = pilaRisultati.topRisultati();
			errors = getNestedVerifyResults(ri, analisicertificato);
			// Each level's Errors[] is pushed in the order topRisultati returns the levels.
			errori.pushErrori(errors);
			len = errori.numeroElementi();
		}
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (risultati della verifica).
	 * @param errori (vettore di errori)
	 */
	public static void getVerifyResults(Risultati risultati, Vector errori) throws Exception {
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			getVerifyResults(risultati, errori, true);
		else
			getVerifyResults(risultati, errori, false); // non deve esser fatta la verifica del certificato
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (risultati della verifica).
	 * @param analisicertificato true se deve essere fatta l'analisi del certificato
	 */
	public static synchronized Errors getVerifyResults(Risultati risultati, boolean analisicertificato) throws Exception {
		return getVerifyResults_internal(risultati, analisicertificato);
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (risultati della verifica).
	 * @param errori (vettore di errori)
	 */
	public static void getVerifyResultsNoSync(Risultati risultati, Vector errori, boolean analisicertificato) throws Exception {
		// Does the same work as the synchronized overloads, but without taking the VerifyUtils
		// class lock.
		getVerifyResults_internal(risultati, errori, analisicertificato);
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (risultati della verifica).
	 * @param errori (vettore di errori)
	 */
	public static void getVerifyResults_internal(Risultati risultati, Vector errori, boolean analisicertificato) throws Exception {
		Vector[] v1 = new Vector[2];
		Vector[] v2 = new Vector[2];
		Vector[] v3 = new Vector[2];
		Errors err= null;
		
		String id = "";
		// For RisultatiVerifica the signer id is preferred. It falls back to the DN when the id is
		// null, empty or the literal "NULL".
		if (risultati instanceof RisultatiVerifica) {
			id = ((RisultatiVerifica)risultati).getSignerId();
	    } else {
	    	id = risultati.getSignerDN();
	    }
	    if ((id == null) || (id.equals("NULL")) || (id.equals("")))
	    	id=risultati.getSignerDN();
		int numerr = risultati.getVerifyChecks().checksWithErrors();
		Certificato certificato = getCertificato(risultati, risultati.getCrlCheckRequired());
		boolean trovato_errore = false;
		
		err = new Errors(id);
		
		if (numerr == 0)
			  utils.writeLog3( "\n*****VERIFICA DI "+id+" TERMINATA SENZA ERRORI*****");
		  else {
			if (numerr==1)
				utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON 1 ERRORE*****");
			else
				utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON "+numerr+" ERRORI*****");
			
			// The error count is stored only when it is non-zero.
			err.setNumErrori(numerr);
		}

		int numwarn = risultati.getVerifyChecks().checksWithWarnings();
		if (numwarn == 0)
			utils.writeLog5("*****VERIFICA DI "+id+" TERMINATA SENZA WARNING*****");
		else {
			utils.writeLog5("*****VERIFICA DI "+id+" TERMINATA CON "+numwarn+" WARNING*****");
			err.setNumErrori(numwarn);
		}
		
		int tot = numwarn + numerr;
		trovato_errore = false;
		  
		  if (certificato != null) {
			  int size = 0;
			  if (analisicertificato) {
				  v1 = certificato.getErrors(risultati);
				  v2 = certificato.getCertificateFormatErrors(risultati);

				  // Each Vector pair is parallel: index 0 holds message Strings and index 1 holds
				  // Integer codes of the same length. toArray throws ArrayStoreException if an
				  // element has the other type.
				  size = v2[0].size();
				  if (size > 0) {
					  trovato_errore = true;
					  String[] list = (String[])(v2[0]).toArray(new String[0]);
					  err.setErroriFormatoCertificato(list);
					  Integer[] list2 = (Integer[])(v2[1]).toArray(new Integer[0]);
					  int i= list2.length;
					  err.setErroriFormatoCertificato(list2);
				  }
				  // Certificate format errors are appended to the general certificate errors.
				  // ErroriCertificato therefore holds both groups, with the format ones last,
				  // while ErroriFormatoCertificato holds only the format ones.
				  v1[0].addAll(v2[0]);  
				  v1[1].addAll(v2[1]);
				  size = v1[0].size();
				  if (size > 0) {
					  trovato_errore = true;	
					  String[] list = (String[])(v1[0]).toArray(new String[0]);
					  err.setErroriCertificato(list);
					  Integer[] list2 = (Integer[])(v1[1]).toArray(new Integer[0]);
					  int i= list2.length;
					  err.setErroriCertificato(list2);
				  } 
			  }
			  // Format errors are read whenever a Certificato exists, regardless of
			  // analisicertificato.
			  v2 = certificato.getFormatErrors(risultati);
			  
			  size = v2[0].size();
			  if (size > 0) {
				  trovato_errore = true;	
				  String[] list = (String[])(v2[0]).toArray(new String[0]);
				  err.setErroriFormato(list);
				  Integer[] list2 = (Integer[])(v2[1]).toArray(new Integer[0]);
				  err.setErroriFormato(list2);
			  }
		  }
		  else 
			  utils.writeLog3("Non \u00e8 possibile leggere gli errori perche' non e' noti il tipo del certificato");
		  
		  if (certificato != null) {
			  v3 = certificato.getWarnings(risultati);
			  if (v3[0].size() > 0) {
				  trovato_errore = true;	
				  String[] list = (String[])(v3[0]).toArray(new String[0]);
				  err.setWarnings(list);
				  Integer[] list2 = (Integer[])(v3[1]).toArray(new Integer[0]);
				  err.setWarnings(list2);
			  }
		  }
		  
		  // The entry is added only when some detail list was filled. A non-zero error or warning
		  // count with no detail lists adds nothing to errori.
		  if (trovato_errore) {
			  errori.add(err);
		  }
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (risultati della verifica).
	 * @param analisicertificato true se deve essere fatta l'analisi del certificato
	 */
	public static Errors getVerifyResults_internal(Risultati risultati, boolean analisicertificato) throws Exception {
		Vector[] v1 = new Vector[2];
		Vector[] v2 = new Vector[2];
		Vector[] v3 = new Vector[2];
		Errors err= null;
		
		String id = "";
		if (risultati instanceof RisultatiVerifica) {
			id = ((RisultatiVerifica)risultati).getSignerId();
		}
		else {
	    	id = risultati.getSignerDN();
	    }
		if ((id == null) || (id.equals("NULL")) || (id.equals("")))
	    	id=risultati.getSignerDN();
		err = new Errors(id);
		// Only this variant stores the signer certificate and the timestamp errors on the Errors
		// object.
		err.setCertificato(risultati.getSignerCert());
		
		int numerr = risultati.getVerifyChecks().checksWithErrors();
		Certificato certificato = getCertificato(risultati, risultati.getCrlCheckRequired());
		boolean trovato_errore = false;
		
		if (numerr == 0)
			  utils.writeLog3( "\n*****VERIFICA DI "+id+" TERMINATA SENZA ERRORI*****");
		  else {
			if (numerr==1)
				utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON 1 ERRORE*****");
			else
				utils.writeLog3("*****VERIFICA DI "+id+" TERMINATA CON "+numerr+" ERRORI*****");
			
			err.setNumErrori(numerr);
		}

		int numwarn = risultati.getVerifyChecks().checksWithWarnings();
		if (numwarn == 0)
			utils.writeLog5("*****VERIFICA DI "+id+" TERMINATA SENZA WARNING*****");
		else {
			utils.writeLog5("*****VERIFICA DI "+id+" TERMINATA CON "+numwarn+" WARNING*****");
			err.setNumErrori(numwarn);
		}
		
		int tot = numwarn + numerr;
		trovato_errore = false;
		  
		  if (certificato != null) {
			  int size = 0;
			  if (analisicertificato) {
				  v1 = certificato.getErrors(risultati);
				  v2 = certificato.getCertificateFormatErrors(risultati);
				  size = v2[0].size();
				  if (size > 0) {
					  trovato_errore = true;	
					  String[] list = (String[])(v2[0]).toArray(new String[0]);
					  err.setErroriFormatoCertificato(list);
					  Integer[] list2 = (Integer[])(v2[1]).toArray(new Integer[0]);
					  int i= list2.length;
					  err.setErroriFormatoCertificato(list2);
				  }
				  v1[0].addAll(v2[0]);  
				  v1[1].addAll(v2[1]);

				  size = v1[0].size();
				  if (size > 0) {
					  trovato_errore = true;	
					  String[] list = (String[])(v1[0]).toArray(new String[0]);
					  err.setErroriCertificato(list);
					  Integer[] list2 = (Integer[])(v1[1]).toArray(new Integer[0]);
					  int i= list2.length;
					  err.setErroriCertificato(list2);
				  }
			  }
			  v2 = certificato.getFormatErrors(risultati);
			  
			  size = v2[0].size();
			  if (size > 0) {
				  trovato_errore = true;	
				  String[] list = (String[])(v2[0]).toArray(new String[0]);
				  err.setErroriFormato(list);
				  Integer[] list2 = (Integer[])(v2[1]).toArray(new Integer[0]);
				  err.setErroriFormato(list2);
			  }
			  
			  // Se è un cades con marca si raccolgono anche gli errori della marca
			  if (risultati instanceof RisultatiVerifica) {
				  RisultatiVerificaMarca ris_marca =((RisultatiVerifica)risultati).getRisultatiVerificaMarca();
				  if (ris_marca != null) {
					  Vector vmarca = new Vector();
					  // The timestamp is checked through the two-argument overload. That overload
					  // reads PAR_CERTIFICATECHECK rather than using this call's
					  // analisicertificato.
					  getVerifyResults(ris_marca, vmarca);
					  // Only the first entry is kept, and the loop stops after it. An empty vmarca
					  // leaves trovato_errore and ErroriMarca unchanged.
					  for (Iterator it = vmarca.iterator(); it.hasNext();) {
						  Errors errori_marca = (Errors)it.next();
						  trovato_errore = true;	
						  err.setErroriMarca(errori_marca);
						  break;
					  }
				  }
			  }
		  }
		  else 
			  utils.writeLog3("Non \u00e8 possibile leggere gli errori perche' non e' noti il tipo del certificato");
		  
		  if (certificato != null) {
			  v3 = certificato.getWarnings(risultati);
			  if (v3[0].size() > 0) {
				  trovato_errore = true;	
				  String[] list = (String[])(v3[0]).toArray(new String[0]);
				  err.setWarnings(list);
				  Integer[] list2 = (Integer[])(v3[1]).toArray(new Integer[0]);
				  err.setWarnings(list2);
			  }
		  }
		  // The result is never null, even with no findings. This differs from the Vector variant,
		  // which adds nothing in that case.
		  return err;
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (array che contiene il valore di ritorno del metodo verifyNestedSignature).
	 * @param errori (vettore di errori)
	 */	
	public static void getVerifyResults(RisultatiVerifica[] risultati, Vector errori, boolean analisicertificato) throws Exception {
		// The output is depth-first: each signer's entries come before those of its
		// countersigners, which come before the next signer.
		for (int j = 0; j <risultati.length; j++) {
			getVerifyResults(risultati[j], errori, analisicertificato);
			// Se controfirmato analizza le controfirme
			RisultatiVerifica[] counterSigners = risultati[j].getListCounterSigners();
			if (counterSigners!=null)
			  getVerifyResults(counterSigners, errori, analisicertificato);
		}
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (risultati della verifica).
	 * @param errori (vettore di errori)
	 */
	public static void getVerifyResults(Risultati risultati, Vector errori, boolean analisicertificato) throws Exception {
        // The signer's entry goes in first. The timestamp's entries follow as separate elements of
        // the same vector, checked with the same analisicertificato.
        getVerifyResults_internal(risultati, errori, analisicertificato);
	  	
        RisultatiVerificaMarca marca = null;
        if (risultati instanceof RisultatiVerifica) {
			marca = ((RisultatiVerifica)risultati).getRisultatiVerificaMarca();
			//analizza anche gli errori nella marca presente nel CAdES
			if (marca != null)
				getVerifyResults(marca, errori, analisicertificato);
        }
	}
	
	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (array che contiene i risultati della verifica).
	 */
	public static Errors[] getNestedVerifyResults(RisultatiVerifica[] risultati) throws Exception {
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			return getNestedVerifyResults(risultati, true);
		else
			return getNestedVerifyResults(risultati, false);
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (array che contiene i risultati della verifica).
	 */	
	public static Errors[] getNestedVerifyResults(RisultatiVerifica[] risultati, boolean analisicertificato) throws Exception {
		Errors err= null;
		// The returned array has one slot per input element, at the same index. Countersigner
		// results hang off that slot instead of being flattened.
		Errors[] errors = new Errors[risultati.length];
		Errors[] errors_tmp = null;
		for (int j = 0; j <risultati.length; j++) {
			err = getVerifyResults_internal(risultati[j], analisicertificato);
			errors[j] = err;
			// Se controfirmato analizza le controfirme
			RisultatiVerifica[] counterSigners = risultati[j].getListCounterSigners();
			if (counterSigners!=null) {
			  errors_tmp = getNestedVerifyResults(counterSigners, analisicertificato);
			  errors[j].setListCounterSigners(errors_tmp);
			}
		}
		return errors;
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (risultati della verifica).
	 */	
	public static Errors getNestedVerifyResults(RisultatiVerifica risultati) throws Exception {
		// Like the array overload, analysis follows the global PAR_CERTIFICATECHECK setting.
		if (parameters.PAR_CERTIFICATECHECK.equals("1"))
			return getNestedVerifyResults(risultati, true);
		else
			return getNestedVerifyResults(risultati, false);
	}

	/**
	 * Restituisce gli errori riscontrati durante la verifica
	 * @param risultati (risultati della verifica).
	 */	
	public static Errors getNestedVerifyResults(RisultatiVerifica risultati, boolean analisicertificato) throws Exception {
		Errors err= null;
		Errors[] errors_tmp = null;
		err = getVerifyResults_internal(risultati, analisicertificato);
		// Se controfirmato analizza le controfirme
		RisultatiVerifica[] counterSigners = risultati.getListCounterSigners();
		// Countersigner errors are attached to this signer's Errors as a nested array.
		if (counterSigners!=null) {
			errors_tmp = getNestedVerifyResults(counterSigners, analisicertificato);
			err.setListCounterSigners(errors_tmp);
		}
		return err;
	}

	/**
	* Restituisce l'oggetto contenente le informazioni sul firmatario. Se il tipo di certificato è "NULL"
	* allora viene restituito un oggetto di tipo GENERICO
	* @param risultati (oggetto che contiene il valore di ritorno del metodo verify).
	*/
	public static Certificato getCertificato(Risultati risultati) {
		// Without an explicit flag, the Certificato is built with CRL checking required.
		return getCertificato(risultati, true);
	}
  
    /**
     * Restituisce l'oggetto contenente le informazioni sul firmatario. Se il tipo di certificato è "NULL"
	 * allora viene restituito un oggetto di tipo GENERICO
     * @param risultati (oggetto che contiene il valore di ritorno del metodo verify).
     * @param crl_check_required valore passato al costruttore del certificato
     */
    public static Certificato getCertificato(Risultati risultati, boolean crl_check_required) {		
		X509Certificate cert = risultati.getSignerCert();
		// The type name read here selects the Certificato subclass in the overload below.
		String tipo_cert = risultati.getTipoCertificato(); // tipo di certificato
		return getCertificato(cert, tipo_cert, crl_check_required);
	}
  
    /**
     * Restituisce l'oggetto contenente le informazioni sul firmatario. Se il tipo di certificato è "NULL"
	 * allora viene restituito un oggetto di tipo GENERICO
     * @param cert certificato utente
     * @param tipo_cert tipo certificato utente.
     */
	public static Certificato getCertificato(X509Certificate cert, String tipo_cert) {
		// Without an explicit flag, the Certificato is built with CRL checking required.
		return getCertificato(cert, tipo_cert, true);
	}
  
    /**
     * Restituisce l'oggetto contenente le informazioni sul firmatario. Se il tipo di certificato è "NULL"
	 * allora viene restituito un oggetto di tipo GENERICO
     * @param cert certificato utente
     * @param tipo_cert tipo certificato utente.
     * @param crl_check_required valore passato al costruttore del certificato
     */
	public static Certificato getCertificato(X509Certificate cert, String tipo_cert, boolean crl_check_required) {		
		Certificato certificato = null;
		
		if (cert == null) {
			// A missing certificate is only logged. Construction still goes on with the
			// certificate-less constructor, or with a null certificate for GENERICO.
			utils.writeLog2("Certificato non presente nella struttura dati di ritorno");
		}
		
		// tipo_cert must not be null. Any value other than "NULL" (case-insensitive) is taken as a
		// class name inside the evvalio package, so it must match that class name exactly.
		if (!tipo_cert.equalsIgnoreCase("NULL")) { 
			Class c;
		    try {	
			  // la classe del certificato viene cercata per nome nel package evvalio
			  c = Class.forName("evvalio."+tipo_cert);
			  Constructor ct = null;
			  Class[] argClasses = null;
			  if (cert!=null)
			    argClasses = new Class[]{X509Certificate.class, String.class, Boolean.class};
			  else
				argClasses = new Class[]{String.class, Boolean.class};
			  // The constructor shape depends on cert. With a certificate it is (X509Certificate,
			  // String, Boolean); without one it is (String, Boolean). getConstructor matches the
			  // wrapper Boolean, not primitive boolean, so the target class must declare its
			  // parameter as Boolean.
			  ct = c.getConstructor(argClasses);
			  Object o = null;
			  Boolean b = new Boolean(crl_check_required);
			  if (cert!=null)
			    o = ct.newInstance(cert, "", b);
			  else
				o = ct.newInstance("", b);
			  certificato = (Certificato)o;
		    } catch (Exception e) {
			  e.printStackTrace();
		    }
		}
		else {
		  try {	
			  Class c = Class.forName("evvalio.GENERICO");
			  Class[] argClasses = {X509Certificate.class, String.class, Boolean.class};
			  // The GENERICO path always uses the three-argument constructor, even when cert is
			  // null.
			  Constructor ct = c.getConstructor(argClasses);
			  Object o = ct.newInstance(cert, "", new Boolean(crl_check_required));
			  certificato = (Certificato)o;
		    } catch (Exception e) {
			  e.printStackTrace();
		    }
		}
		return certificato;
	}
	
	/**
	 * Stampa a video gli errori riscontrati durante l'analisi della firma. Utilizza la funzione util.getMessage per ottenere
	 * la descrizione associata al codice dell'errore
	 * @param pila stack contenente gli errori provenienti dall'analisi della firma (inteso come insieme di controfirme e/o firme 
	 * annidate)
	 */
	public static int printNestedErrors(PilaErroriVerifica pila) throws Exception
	{
		// Defaults come from the global parameters: the configured error type, and certificate
		// errors only when PAR_CERTIFICATECHECK is "1".
		return printNestedErrors(pila, parameters.ERROR_AS_STRING, (parameters.PAR_CERTIFICATECHECK.equals("1")));
	}
	
	/**
	 * Stampa a video gli errori riscontrati durante l'analisi della firma. Utilizza la funzione util.getMessage per ottenere
	 * la descrizione associata al codice dell'errore
	 * @param pila stack contenente gli errori provenienti dall'analisi della firma (inteso come insieme di controfirme e/o firme 
	 * annidate)
	 * @param tipo_errore tipo di errori da visualizzare (numerici o stringhe italiane)
	 */
	public static int printNestedErrors(PilaErroriVerifica pila, int tipo_errore, boolean certificatecheck) throws Exception
	{
		int num_firme_annidate = pila.numeroElementi();
		Errors[] errors = null;
		int count = 0;
		
		for (int i=0;i<num_firme_annidate;i++) {
			errors = pila.topErrori();
			// The header is printed only for a non-empty level, but the level is still passed on.
			// An empty array adds 0.
			if ((errors!=null)&&(errors.length>0))
				System.out.println("\nANALISI ERRORI FIRMA ANNIDATA "+(i+1));
			
			count=count+printNestedErrors(errors,tipo_errore,certificatecheck);
			
	    }
		
		return count;
	}
	
	/**
	 * Stampa a video gli errori riscontrati durante l'analisi della firma. Utilizza la funzione util.getMessage per ottenere
	 * la descrizione associata al codice dell'errore
	 * @param errori errori provenienti dall'analisi della firma
	 * @param tipo tipo di errori da visualizzare (numerici o stringhe italiane)
	 */
	public static int printNestedErrors(Errors[] errori, int tipo, boolean certificatecheck) throws Exception {
		int count = 0;
		
		for (int j=0;j<errori.length;j++) {
			count=count+printNestedErrors(errori[j],tipo,certificatecheck);
		}
		
		return count;
	}
	
	/**
	 * Stampa a video gli errori riscontrati durante l'analisi della firma. Utilizza la funzione util.getMessage per ottenere
	 * la descrizione associata al codice dell'errore
	 * @param errore errori provenienti dall'analisi della firma
	 * @param tipo tipo di errori da visualizzare (numerici o stringhe italiane)
	 */
	public static int printNestedErrors(Errors errore, int tipo, boolean certificatecheck) throws Exception {
		int count = 0;
		
		// A null entry contributes 0 and prints nothing.
		if (errore==null)
			return count;
		
		Errors[] errors = null;
		Integer[] lista_errori_i = null;
		String[] lista_errori_s = null;
		// Certificate errors are printed only with certificatecheck. Format errors and warnings
		// are always printed.
		if (certificatecheck) {
		  lista_errori_i = (Integer[]) errore.getCodiciErroriCertificato();
		  lista_errori_s = errore.getErroriCertificato();
		  // Integer codes are always required, because they set the count and the loop length. The
		  // String list is required only when printing strings, and it must be at least as long as
		  // the code list.
		  if ((lista_errori_i!=null)&&(lista_errori_s!=null || tipo==parameters.ERROR_AS_INTEGER)) {
			// The return value counts printed entries: certificate errors, format errors and
			// warnings. It adds the counts of the timestamp and the countersigners recursively.
			count = count + lista_errori_i.length;  
			System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori_i.length);
			String cf = errore.getFirmatario();
			System.out.println(cf+": ");
			for (int j = 0; j < lista_errori_i.length; j++) {
				// ERROR_AS_INTEGER prints the text util.getMessage returns for each code. Any
				// other tipo prints the stored message at the same index.
				if (tipo==parameters.ERROR_AS_INTEGER)
					System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
				else
					System.out.print("                 "+lista_errori_s[j]);
				// Entries are separated by ", " and a newline; the last one ends with a bare
				// newline.
				if (j < (lista_errori_i.length-1))
					System.out.println(", ");
				else
					System.out.println("");
			}
		  }
		}
		
		lista_errori_i = errore.getCodiciErroriFormato();
		lista_errori_s = errore.getErroriFormato();
		if ((lista_errori_i!=null)&&(lista_errori_s!=null || tipo==parameters.ERROR_AS_INTEGER)) {
		  count = count + lista_errori_i.length;
		  System.out.println("\nANALISI ERRORI FORMATO: "+lista_errori_i.length);
		  String cf = errore.getFirmatario();
		  System.out.println(cf+": ");
		  for (int j = 0; j < lista_errori_i.length; j++) {
			if (tipo==parameters.ERROR_AS_INTEGER)
				System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
			else
				System.out.print("                 "+lista_errori_s[j]);
			if (j < (lista_errori_i.length-1))
				System.out.println(", ");
			else
				System.out.println("");
          }
	    }
		
		lista_errori_i = errore.getCodiciWarnings();
		lista_errori_s = errore.getWarnings();
		if ((lista_errori_i!=null)&&(lista_errori_s!=null || tipo==parameters.ERROR_AS_INTEGER)) {
		  count = count + lista_errori_i.length;
		  System.out.println("\nANALISI WARNING: "+lista_errori_i.length);
		  String cf = errore.getFirmatario();
		  System.out.println(cf+": ");
		  for (int j = 0; j < lista_errori_i.length; j++) {
			if (tipo==parameters.ERROR_AS_INTEGER)
				System.out.print("                 "+util.getMessage(lista_errori_i[j].intValue()));
			else
				System.out.print("                 "+lista_errori_s[j]);
			if (j < (lista_errori_i.length-1))
				System.out.println(", ");
			else
				System.out.println("");
          }
	    }
				
		// Se presente analizza anche gli errori nella marca presente nel CAdES
		Errors errori_marca = errore.getErroriMarca();
		if (errori_marca != null) {
			System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
			count = count + printNestedErrors(errori_marca,tipo, certificatecheck);
		}
		
		// Analizza anche le controfirme	
		errors = errore.getListCounterSigners();
		if (errors!=null) {
			    System.out.println("\nANALISI ERRORI CONTROFIRME: ");
				count = count + printNestedErrors(errors, tipo, certificatecheck);
		}

		return count;
	}
	
	/**
	 * Stampa a video gli errori riscontrati durante l'analisi della firma. Utilizza la funzione util.getMessage per ottenere
	 * la descrizione associata al codice dell'errore
	 * @param risultati stack contenente i risultati dell'analisi della firma (inteso come insieme di controfirme e/o firme 
	 * annidate)
	 */
	public static void printErrori(PilaRisultatiVerifica risultati) throws Exception
	{
		// Entries are collected with the global PAR_CERTIFICATECHECK setting. Timestamp results
		// reach this vector as entries of their own.
		Vector err = new Vector();
		VerifyUtils.getVerifyResults(risultati,err);
		for (Iterator it = err.iterator(); it.hasNext();) {
			Errors e = (Errors)it.next();
			printErrori(e);
		    Errors errori_marca = e.getErroriMarca();
			if (errori_marca != null) {
				System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
				printErrori(errori_marca);
			}
		}
	}
	
	/**
	 * Stampa a video gli errori riscontrati durante l'analisi della firma. Utilizza la funzione util.getMessage per ottenere
	 * la descrizione associata al codice dell'errore
	 * @param err errori provenienti dall'analisi della firma
	 */
	public static void printErrori(Errors err) throws Exception {
		// Certificate errors are printed whenever codes exist, with no certificatecheck test.
		// Codes are always turned into text through util.getMessage.
		Integer[] lista_errori = null;
		lista_errori = (Integer[])err.getCodiciErroriCertificato();
		if (lista_errori != null) {
			System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for (int j = 0; j < lista_errori.length; j++) {
				System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
				if (j < (lista_errori.length-1))
					System.out.println(", ");
				else
					System.out.println("");
			}
		}
		lista_errori = err.getCodiciErroriFormato();
		if (lista_errori != null) {
			System.out.println("\nERRORI FORMATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for (int j = 0; j < lista_errori.length; j++) {
				System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
			    if (j < (lista_errori.length-1))
				    System.out.println(", ");
			    else
				    System.out.println("");
			}
		}
		lista_errori = err.getCodiciWarnings();
		if (lista_errori != null) {
			System.out.println("\nWARNING PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for (int j = 0; j < lista_errori.length; j++) {
				System.out.print("                 "+util.getMessage(lista_errori[j].intValue()));
				if (j < (lista_errori.length-1))
					System.out.println(", ");
				else
					System.out.println("");
			}
		}
	}
}
