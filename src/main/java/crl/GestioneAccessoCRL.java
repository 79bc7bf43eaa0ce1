package crl;

import certstore.CertsStore;

import evvalio.CRLUtils;
import evvalio.GestoreCRL;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.File;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 *   Classe per gestire l'accesso alla CRL permette di controllare se esiste o meno
 *   una crl presente (in linea di massima x bocca del sottoscrittore).
 *   Nel caso di presenza e' in grado di valutarene lo stato.
 *   Nel caso di assenza e' in grado di andarla a scaricare da internet.
 *    
 */


public class GestioneAccessoCRL extends GestioneAccessoCRLUtil {

	/**
	 * These are static and shared by all the static methods below. Each new instance replaces both
	 * the lock map and the cache.
	 */
	protected static ConcurrentHashMap sem;
	
	protected static LRUCrlCache<String,X509CRL> lru;
	
	

    public GestioneAccessoCRL() throws Exception {
    	// The arguments are initial capacity, a load factor of 1 and a concurrency level of 64.
    	sem=new ConcurrentHashMap(parameters.PAR_MAX_CRL_ENTRY,1,64);
    	// When hashing is off, lru stays null. Every call path into lru in this class is guarded
    	// by the same flag.
    	if(parameters.PAR_CRL_HASHING==1)
    		lru=new LRUCrlCache(parameters.PAR_MAX_CRL_ENTRY);
    }


    
    public static LRUCrlCache getLRU() {
    	return lru;
    }
    
    /**
     * Carica dalla cache in memoria le crl
     */
    public void load(List<String> lista) {
		// Each id maps to the file <certsstore>/CRL/<id>.crl. A missing file is logged and
		// skipped, and a failing file does not stop the rest of the list.
		String dir=parameters.PAR_CERTSSTORE+"/CRL";
		for(String id:lista) {
			String filename=dir+"/"+id+".crl";
			File fd=new File(filename);
			if(fd.exists()) {
				utils.writeLog4("****************Caricamento della crl "+filename+" in memoria");
				try {
					this.addCrl(filename,id);
				}
				catch(Exception e) {
					utils.writeLog1("Errore di add della crl "+filename+" nella hashtable: "+e.getMessage());
				}
			}
			else utils.writeLog4("****************crl "+filename+" non presente in cache");
		}
    }
    
	
    /**
     * Aggiunge alla cache in memoria una crl
     */
    public static int addCrl(String path_crl,String id) throws Exception {
   
    	File fd=new File(path_crl);
    
		X509CRL crl=CRLUtils.makeX509CRL(path_crl);
		
		boolean crl_validation=false;
    	// With validation off, no expiry or trust check runs, so any parsable file is put in
    	// memory when hashing is on.
    	return GestioneAccessoCRL.addCrlToHashTable(null,null,crl,id, null, null,crl_validation,false); 
   
   }
    
	
	/**
	 * Synchronized so that the check-then-put is atomic and two threads asking for the same name
	 * get the same lock object. Entries are never removed, so the map grows by one per distinct
	 * id.
	 */
	public static synchronized Object getLock(String crl_name) {
		Object o=sem.get(crl_name);
		if(o==null) {
			Object o2=new Object();
			utils.writeLog5("Creato sem per crl "+crl_name);
			sem.put(crl_name,o2);
			return o2;
		}
		else {
			utils.writeLog5("Restituito sem per crl "+crl_name);
			return o;
		}
	}
	
	
	
	
	
	/**
	 * Inserisce la crl nella hashtable
	 * @param name
	 * @param crl
	 */
	public static void addElements(String name,X509CRL crl) {
			lru.set(name, crl); 
	}
	
		
	public static int addCrlToHashTable(X509Certificate cert,X509Certificate cert_father,X509CRL crl,String id, String cdp, CertsStore cs, boolean crl_validation,boolean is_subca) throws Exception {
			String dir=parameters.PAR_CERTSSTORE+"/CRL/";
	    	File fd=new File(dir+id+".crl");
	    	// File.length returns 0 when the file does not exist.
	    	long lun=fd.length();
	    	return GestioneAccessoCRL.addCrlToHashTable(cert,cert_father,crl, id, lun, cdp, cs, crl_validation,is_subca);
	}
		
	
	
	/**
	 * Returns CRL_EXPIRED without caching when validation is on and the CRL is past nextUpdate.
	 * The CRL is cached only when the result is 0.
	 */
	public static int addCrlToHashTable(X509Certificate cert,X509Certificate cert_father,X509CRL crl,String name,long lun, String cdp, CertsStore cs, boolean crl_validation,boolean is_subca) throws Exception {
		int iret=0;
		Date data=new Date();
		if(crl_validation) {
			if(GestioneAccessoCRL.isCRLexpired(crl)) {
				utils.writeLog3("crl "+name+" e' SCADUTA");
				return parameters.CRL_EXPIRED;
			}
			utils.writeLog3("crl "+name+" VALIDA");
			iret=crlValidation(cert,cert_father,crl,name,data,cs,is_subca,cdp);
			if(iret==0)
				utils.writeLog5("Crl validata correttamente - id "+name);
			else {
				utils.writeLog2("Fallita la validazione della crl: "+util.getMessage(iret)+" - id "+name);
			}
		}
		if(iret==0 && parameters.PAR_CRL_HASHING==1)
			addElements(name,crl);
		return iret;
	}
	
	
	
	/** 
	 * Permette di cercare la crl nella hashtable
     * @param name
     * @param expiration_check: se false non viene restituita alcuna crl; se true la crl scaduta viene rimossa
     * @param uri
	 * @return
	 * @throws Exception
	 */
	public static X509CRL getCrlFromHashTable(String name,boolean expiration_check,String uri) throws Exception {
	
		// The lookup runs before the flag check and counts as an access for the LRU order. With
		// expiration_check false, null is always returned.
		X509CRL crl_entry=lru.find(name);
		X509CRL crl=null;
		/*
		 * Trovata. Deve controllare la data per la scadenza:
		 * La crl deve essere tolta dalla hashtable
		 */
		if(expiration_check) {
			if(crl_entry!=null) {
				crl=crl_entry;
				if(GestioneAccessoCRL.isCRLexpired(crl)) {
					// Uses the same monitor as the cache's own methods, so removal cannot
					// interleave with find or set.
					synchronized(LRUCrlCache.sem) {
						lru.remove(name);
					}
					utils.writeLog4("La crl "+name+"("+uri+")"+"e' presente nella memoria ma e' scaduta. La crl e' stata rimosssa.");
					crl = null;
				}
		    }
		    else utils.writeLog4("La crl "+name+"("+uri+")"+"non e' presente nella memoria");
		}			
	    return crl;
	}

	
	
	/**
	 * 	controlla se una crl valida e' presente in memoria
	 * @param cert
	 * @param crl
	 * @param crlname
	 * @param uri
	 * @param uri_trovata
	 * @return
	 * @throws Exception
	 */
	public static boolean getValidCRLFromHashTable(X509Certificate cert,X509CRL[] crl,String[] crlname,Object[] uri,String[] uri_trovata) throws Exception {
		boolean trovata=false;
		// The id is built from the certificate's issuer DN. getCRL uses the parent's subject DN
		// when a parent is given, and the two ids match only when those strings are equal.
		String issuer=cert.getIssuerDN().toString();
		String id="";
		boolean expiration_check=true;

		if(uri==null) return false;
		
		for(int i=0;i<uri.length;i++) {
			String url=(String)uri[i];
			// Only http and ldap distribution points are tried, and the scheme check ignores case.
			if(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("ldap")) {
				if(uri[i]==null) return trovata;
				id=util.newUniqueId(issuer+uri[i],"SHA1");
				// The first URI whose id is in memory and not expired wins. crl[0] stays null if
				// none is found.
				crl[0]=GestioneAccessoCRL.getCrlFromHashTable(id,expiration_check,url);
				if(crl[0]!=null){
					trovata=true;
					crlname[0]=id;
					uri_trovata[0]=(String)uri[i];
					break;
				}
			}
		}
		return trovata;
	}

	

	/**
	 * 	Viene chiamato per ottenere una crl valida per il certificato.
	 *  L'algoritmo operato e' il seguente:
	 *  0) controlla se una crl valida e' presente in memoria
	 *  1) per ogni cdp http/ldap del certificato ricava l'id della crl
	 *  2) a) se e' presente in memoria (con controllo sulla scadenza) la restituisce
	 *     b) se e' presente in cache ed e' valida la mette in memoria e la restituisce
	 *     c) altrimenti la ottiene dal proxy delle crl o la scarica da internet
	 *  3) la crl ottenuta dal proxy o scaricata viene validata e aggiunta a quelle presenti in memoria.
	 *  4) Restituisce l'esito dell'operazione.
	 *     
	 * @param cert: certificato del sottoscrittore
	 * @param cert_father: certificato dell'emittente
	 * @param crl: crl trovata
	 * @param certsstore
	 * @param crlname: nome della crl
	 * @param is_subca
	 * @return
	 * @throws Exception
	 */
	public static int getCRL(X509Certificate cert, X509Certificate cert_father,X509CRL[] crl,CertsStore certsstore,String[] crlname,boolean is_subca) throws Exception {
			
		int iret = 0;
		String issuer="";	
		String id=null;

		
		// If no CRL is found, crlname stays "" for the caller.
		crlname[0]="";
		boolean trovata=false;
		Date data=new Date();
		
		if(cert_father!=null) issuer=cert_father.getSubjectDN().toString(); 
		/* issuer e' uguale sia per il subcert che per le crl */
		else issuer=cert.getIssuerDN().toString(); 

		//ottiene tutte le cdp del certificato sottoscrittore
		Object[] uri=GestoreCRL.GetCRLDP(cert);
		
		if(uri!=null) { //la contengono
			
			String[] uri_trovata=new String[1];
			
			if(parameters.PAR_CRL_HASHING==1) {
				
				//controlla se una crl valida e' presente in memoria
				trovata = GestioneAccessoCRL.getValidCRLFromHashTable(cert,crl,crlname,uri, uri_trovata);
				if(trovata) {
					
					utils.writeLog4("Trovata crl "+crlname[0]+" valida nella memoria "+uri_trovata[0]);
					
					return iret;
				}
				utils.writeLog4("crl  non trovata nella memoria ");
			}
			
			if(!trovata){
				
				//controlla se puo' essere trovata su uno degli uri
				for(int i=0;i<uri.length;i++) {
					
					String url=(String)uri[i];
										
					if((url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("ldap")) && uri[i]!=null) {
						
						id=util.newUniqueId(issuer+uri[i],"SHA1");
						
						boolean errore = false;
						
						
						//MUTEX
						Object o = getLock(id);
						utils.writeLog4("Richiesto accesso a blocco sincronizzato per eventuale scarico della crl da internet, "+id+", "+uri[i]);
						
						synchronized(o) {
							
							int diminMB = 1024 * 1024;
				            parameters.PAR_LOG_LEVEL.equals("5");
				            
							utils.writeLog4("Inizio blocco sincronizzato per eventuale scarico della crl da internet, "+id+", "+uri[i]);
							
							//check crl hashing
							if(parameters.PAR_CRL_HASHING==1) {
								
								boolean expiration_check = true;
								utils.writeLog4("Verifico la presenza in memoria di una crl valida aggiunta nel frattempo "+id);
								crl[0]=GestioneAccessoCRL.getCrlFromHashTable(id, expiration_check, url);
								if(crl[0]!=null)
								{
									utils.writeLog4("Trovata la crl "+id+" aggiornata nel frattempo in memoria");
									
									trovata=true; crlname[0]=id;
									utils.writeLog4("Fine blocco sincronizzato per lo scarico della crl "+id);
									
									// Breaking out of the loop also leaves the synchronized block
									// and releases the lock.
									break; 
								} 
								else {
									utils.writeLog4("crl "+id+" non trovata aggiornata nel frattempo in memoria");
								}
							}

							
							// controllo in cache
							if(parameters.PAR_CRL_CACHE.equals("1")){
								utils.writeLog4("Verifico la presenza in cache di una crl valida aggiunta nel frattempo "+id);
								// On failure this leaves crl[0] null, which lets the proxy or
								// download step below run.
								iret=getValidCRLFromCache(cert, cert_father, crl, id, data, certsstore,(String)uri[i],is_subca);
								if(iret==0 && crl[0]!=null) 
								{						
									utils.writeLog4("La crl "+id+" aggiornata nel frattempo in cache e' buona");
									trovata=true; crlname[0]=id;
									// The disk copy was already validated by getValidCRLFromCache,
									// so it is not validated again before going into memory.
									boolean crl_validation=false;
									GestioneAccessoCRL.addCrlToHashTable(cert,cert_father,crl[0],id,url,certsstore,crl_validation,is_subca);
									
									parameters.PAR_LOG_LEVEL.equals("5");
									
									utils.writeLog4("Fine blocco sincronizzato per lo scarico della crl "+id);
									break; 
								}
								else if(iret==parameters.CRL_NULL){
									utils.writeLog4("La crl "+id+" non e' stata aggiornata nel frattempo in cache");
								}
							}

							if(crl[0]==null) {
								
								//USO LA CRL PROXY
								if(parameters.PAR_USECRLPROXY == 1){
									iret=GestoreCRL.getCRL((String)uri[i],issuer,crl);
									if(crl[0]!=null) {
										boolean crl_validation=true;//verifica la crl 
										// A CRL from the proxy is fully validated before it is
										// cached or returned.
										iret=GestioneAccessoCRL.addCrlToHashTable(cert,cert_father,crl[0],id,url,certsstore,crl_validation,is_subca);
										if(iret==0){
											trovata=true; crlname[0]=id;
											break;
										}
									}
								}
								else { //nessun proxy per le crl
									
									// The download lands at <certsstore>/CRL/<id>.crl and is then
									// read back from that same path.
									DiskCacheEntry entry= new DiskCacheEntry((String)uri[i],parameters.PAR_CERTSSTORE+"/CRL",id);
									try {
										iret=entry.refresh();
									}
									catch(Exception e) {
										// A thrown error is reported like an absent CRL.
										iret=parameters.CRL_NULL; 
										errore=true;
									}
									if(iret!=0) { 
										errore=true; 
									}
									if(!errore) {
										
										crl[0]=CRLUtils.getCRLByName(id+".crl",parameters.PAR_CERTSSTORE+"/CRL");
										if(crl[0]!=null) {
											iret=GestioneAccessoCRL.addCrlToHashTable(cert,cert_father,crl[0],id, url, certsstore, true,is_subca);
											if(iret==0) {
												utils.writeLog3("Scaricata la crl valida "+uri[i]+", "+id);
												trovata=true; crlname[0]=id;
												break; 
											}
										}
									}
								}
							}
						}//sync
					}//if
				}//for	
			}//if
			
			if(!trovata) {
				crlname[0]="";}
		}//if 
		else {
			// il certificato non contiene cdp
			iret=parameters.MISSING_CDP;
		}
		// Only the last URI tried sets the result code. When the certificate has no http or ldap
		// distribution point, this is 0 with crlname "" and crl[0] null, so callers must check
		// crl[0] as well.
		return iret;
	}

	/**
	 * Controlla se la crl e' scaduta sulla base della data attuale
	 * @param crl
	 * @return true se scaduta o se la data non e' leggibile
	 */
	protected static boolean isCRLexpired(X509CRL crl) {
		Calendar today=null;
		today=Calendar.getInstance();
		try {
			// getNextUpdate returns null when the CRL has no nextUpdate. Date.after(null) then
			// throws, and that case is treated as expired.
			if(today.getTime().after(crl.getNextUpdate())) 
				return true;
			else return false;
		}
		catch(Exception e) {
			return true;
		}
	}

	
	
	
}
