/*
 * Keeps one cached certificate revocation list (CRL). It parses a distribution point URL into
 * scheme, host, port and, for LDAP, a search filter and base DN, then downloads the CRL over HTTP,
 * HTTPS or LDAP and writes it to a file named after the entry key. refresh() picks the downloader
 * from the scheme; each downloader sets errore, nextupdate, valida_da, refresh_interval and
 * issuer, and refresh() then derives expires and the expiry counters from them. The first accepted
 * CRL fixes the expected issuer, and a later mismatch diverts the download to a "_ERR" file.
 * hostname, ip and defaultExpirationInterval are static and shared by every entry, and setURL (run
 * by the constructor) must succeed before refresh can download anything.
 */
package crl;

import evvalio.CRLUtils;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.net.ssl.HttpsURLConnection;

/**
 * Under Java serialization only the non-transient fields are written; after deserialization the
 * transient fields hold 0 or null rather than their initializers, so
 * inizializzaVariabiliTransienti must run before the entry is refreshed or read.
 */
public class DiskCacheEntry implements Serializable {

	private long scaduta_ultimo_refresh = 0;
	/**
	 * Filled by setURL: protocollo is the lower-cased scheme, sito the host, and porta the port as
	 * text, which defaults to 389, 443 or 80.
	 */
	private String protocollo, sito, porta;
	/**
	 * Set only for ldap URLs that have a comma after the host part, so both stay null for HTTP(S)
	 * entries.
	 */
	private String _baseDN = null, _filtro = null;
	private String id = null;
	private String uriTotale = null;
	/**
	 * nextUpdate of the last accepted CRL in epoch milliseconds; 0 means none has been accepted
	 * yet, which scaduta() reports as not expired.
	 */
	private long nextupdate = 0;
	private long in_blacklist_from = 0;
	/**
	 * Issuer DN pinned by the first parsed CRL and persisted, so it survives a restart.
	 */
	private String issuer;

	/**
	 * A quarter of the CRL validity window, used for expires only when defaultExpirationInterval
	 * is 0.
	 */
	private transient long refresh_interval = 0;
	/**
	 * Absolute time in milliseconds after which hasExpired() returns true.
	 */
	private transient long expires = 0;
	private transient String crlpath = null;
	/**
	 * 1 while downloads are allowed; set to 0 when a CRL arrives with a different issuer.
	 */
	private transient int scaricabile = 1;
	public static transient String hostname;
	private static transient String ip = "";
	/**
	 * Interval in minutes, as shown by the 1000 * 60 factor wherever it is applied; 0 selects
	 * refresh_interval instead.
	 */
	private static transient long defaultExpirationInterval = 0;
	private transient int num_subsequent_errors = 0;
	private transient int num_subsequent_scaduta = 0;
	private transient int num_acceduta = 0;
	/**
	 * 1 when the last downloaded CRL was already past its nextUpdate.
	 */
	private transient int scaduta = 0;
	private transient long valida_da = 0;
	private transient int num_access = 0;
	private transient int errore = 0;
	
	
	/**
	 * The key gives both the id and the file name, e.g. directory "/cache" and key "ca1" give
	 * "/cache/ca1.crl". The boolean from setURL is not checked, so a bad URL leaves the fields it
	 * failed to parse null.
	 */
	public DiskCacheEntry(String url, String path_cache_crl,String key){
		id=key;
		setURL(url);
		crlpath=path_cache_crl+"/"+id+".crl";
		
		
	}
	
	public String getUriTotale(){
		
		String uritotale="";
		if (protocollo.toLowerCase().equals("ldap")){
			uritotale=protocollo+ "://" + sito+":" +porta+"/"+_filtro+","+_baseDN;
		}else if (protocollo.toLowerCase().startsWith("http",0)){
			uritotale=protocollo+ "://" + sito+":" +porta+"/";
		}
		
		return uritotale;
	}
	
	public static void setHostname(String host) {
		hostname = host;
	}


	/**
	 * The value is taken in minutes by refresh and setExpirationTime.
	 */
	public static void setRefreshInterval(long interval) {
		defaultExpirationInterval = interval;
	}

	public static String getHostname() {
		return hostname;
	}

	public static String getIp() {
		return ip;
	}	
	
	/**
	 * Restores the transient state after deserialization. The path is rebuilt under
	 * parameters.PAR_CERTSSTORE/CRL rather than the directory given to the constructor, and
	 * scaduta starts at 1 so the entry counts as expired until a refresh shows otherwise.
	 */
	public void inizializzaVariabiliTransienti(){
		crlpath=parameters.PAR_CERTSSTORE+"/CRL/"+id+".crl";
		scaricabile=1;
		num_subsequent_errors = 0;
		num_subsequent_scaduta = 0;
		num_acceduta = 0;
		scaduta = 1;
		valida_da = 0;
		num_access = 0;
		errore = 0;
	}
	
	public String getSito() {
		return sito;
	}
	
	/**
	 * Returns "filter,baseDN" with any "?attribute" suffix already stripped by setURL; before a
	 * successful ldap parse both parts read "null".
	 */
	public String getBaseDn(){
		return _filtro+","+_baseDN;
	}

	/**
	 * Restituisce l'issuer DN.
	 * 
	 * @return l'issuer DN
	 */
	public String getIssuer() {
		return this.issuer;
	}

	
	public int getNumAcceduta()		{
		return num_acceduta;
	}

	/**
	 * True only when a nextUpdate is known and lies in the past.
	 */
	public boolean scaduta() {
		if (nextupdate == 0) {
			return false;
		}
		
		if (nextupdate < (new java.util.Date()).getTime()) {
			return true;
		}
		else {
			return false;
		}
	}

	public long getNextUpdate() {
		return nextupdate;
	}

	public long getValidaDa() {
		return valida_da;
	}


	/**
	 * Orders entries by id with String.compareTo, so a null id on either side throws.
	 */
	public int compareTo(DiskCacheEntry _entry)	{
		return this.id.compareTo(_entry.getId());
	}


	/**
	 * Returns 0 on success or a parameters code: ERR_UNEXPECTED_PROTOCOL, CRL_NULL,
	 * ERR_ISSUER_CHANGED, ERR_CRL_EXPIRED, ERR_SOCKET_CONNECTION_TIMEOUT or ERR_GENERIC.
	 * Exceptions from the download are caught below and turned into these codes.
	 */
	public int refresh() throws Exception	{		
		int ret = 0;		
		errore = 0;

		utils.writeLog2("Scarico della crl " + uriTotale + "(" +crlpath+")" + " in corso....");		

		try {
			// protocollo stays null when setURL failed before it could read the scheme.
			if (protocollo == null) {
				utils.writeLog2("NON E' STATO POSSIBILE SCARICARE LA CRL "+ id +": protocollo: " + protocollo);
				errore = parameters.ERR_UNEXPECTED_PROTOCOL;
				return errore;
			}
			
			// The comparisons are case-sensitive, which works because setURL stores the scheme in
			// lower case.
			if (protocollo.compareTo("http") == 0) {
				getCRLwithHTTP();
			}
			else if (protocollo.compareTo("https") == 0) {
				getCRLwithHTTPS();
			}
			else if (protocollo.compareTo("ldap") == 0) {
				getCRLwithLDAP();
			}
			else {
				errore = parameters.ERR_UNEXPECTED_PROTOCOL;
				return errore;
			}
			
			// These codes return before expires and the counters are touched, so the previous
			// expiry time stays in force.
			if (errore == parameters.ERR_ISSUER_CHANGED || errore == parameters.CRL_NULL){
				return errore;
			}

			// Example: with defaultExpirationInterval 30, expires = access + 1,800,000 ms; with 0,
			// it is access plus a quarter of the CRL validity window.
			long access = System.currentTimeMillis();
			num_acceduta++;

			if (defaultExpirationInterval == 0) {
				expires = access + refresh_interval;
			} else {
				expires = access + (1000 * 60 * defaultExpirationInterval);
			}
			
			Date oggi = new Date(access);
	
			// If access equals nextupdate to the millisecond, neither branch runs and scaduta
			// keeps its earlier value.
			if (oggi.before(new Date(nextupdate))) {
				scaduta = 0;
				num_subsequent_scaduta = 0;
				utils.writeLog2("SCARICATA CRL " +uriTotale + "(" + id+ ")" + " VALIDA" + " in scadenza il " + new Date(nextupdate) + " emessa da " + issuer);
				utils.writeLog2("SCARICATA CRL " +uriTotale + "(" + id+ ")" + " VALIDA" + " in scadenza il " + new Date(nextupdate) + " emessa da " + issuer);
			} else if (oggi.after(new Date(nextupdate))) {
				num_subsequent_scaduta++;
				utils.writeLog2("Numero volte consecutive crl scaduta per la CVRL " + id +": " + num_subsequent_scaduta);
				scaduta = 1;
				utils.writeLog2("SCARICATA LA CRL " + uriTotale + " SCADUTA il " + new Date(nextupdate) + " - " +id);
				utils.writeLog2("SCARICATA CRL " + uriTotale + " SCADUTA il " + new Date(nextupdate) + " - " +id);
				// An expired CRL has still been written to the cache file and has set expires;
				// only the return code reports it.
				errore = parameters.ERR_CRL_EXPIRED;
			}

		} 
		
		catch (Exception e) {
				// A code set by the downloader, such as the timeout code, is kept; only an
				// exception with no code becomes ERR_GENERIC.
				num_subsequent_errors++;
				utils.writeLog2("Numero attuale errori consecutivi per la CRL " + id + ": " + num_subsequent_errors);
				
				
				if (errore == 0) {
					errore = parameters.ERR_GENERIC;
				}

		}		ret = errore;
		
		return ret;
	}


	/**
	 * Downloads the CRL over plain HTTP. It follows at most one redirect (301, 302 or 303) through
	 * the Location header, parses the body, checks the issuer and writes the DER bytes to the
	 * cache file or its "_ERR" twin.
	 */
	private void getCRLwithHTTP() throws Exception {
		DataInputStream in = null;
		try {

			URL url = new URL(uriTotale);
			HttpURLConnection crlConnect = (HttpURLConnection) url.openConnection();
			setTimeOutConnection(crlConnect);
			boolean redirect = false;
			int status = crlConnect.getResponseCode();

			// Any other non-200 status is not handled here; for error responses getInputStream
			// throws an IOException, which reaches the outer catch.
			if (status != HttpURLConnection.HTTP_OK) {
				if (status == HttpURLConnection.HTTP_MOVED_TEMP
				|| status == HttpURLConnection.HTTP_MOVED_PERM
				|| status == HttpURLConnection.HTTP_SEE_OTHER) {
					redirect = true;
				}
			}

			if (redirect) {
				String newUrl = crlConnect.getHeaderField("Location");
				crlConnect = (HttpURLConnection) new URL(newUrl).openConnection();
			} 
			in = new DataInputStream(crlConnect.getInputStream());

			FileOutputStream fos = null;
			X509CRL crl = null;

			try {
				// When the body is not a CRL, the method returns with CRL_NULL; the finally blocks
				// below still close the stream.
				crl = CRLUtils.makeX509CRL(in);
				if (crl == null) {
					errore = parameters.CRL_NULL;
					utils.writeLog3(uriTotale + " - " + id + ": l'oggetto non e' una crl");
					return;
				}

				// Controllo che l'issuer rimanga uguale nel tempo
				String issuer_nuovo = crl.getIssuerDN().toString();

				// The first CRL ever parsed fixes the issuer that later downloads must match.
				if (issuer == null) {
					issuer = issuer_nuovo;
				}
				
				// The DN strings are compared without regard to case. On a mismatch the pinned
				// issuer becomes the new one, nextupdate and valida_da stay unchanged, and the
				// bytes go to crlpath + "_ERR", so getCRL keeps serving the earlier file.
				if (! issuer.equalsIgnoreCase(issuer_nuovo)) {
					utils.writeLog3("ATTENZIONE: l'issuer della crl " + id + " e' cambiato da " + issuer + " in "+ issuer_nuovo + ". La crl sara' inserita in blacklist");
					scaricabile = 0;
					issuer = issuer_nuovo;
					fos = new FileOutputStream(crlpath+"_ERR");
					errore = parameters.ERR_ISSUER_CHANGED;
				}
				else {
					fos = new FileOutputStream(crlpath);
					nextupdate = crl.getNextUpdate().getTime();
					valida_da = crl.getThisUpdate().getTime();
				}	

				// Example: thisUpdate at 00:00 and nextUpdate 24 h later give 86,400,000 / 4 =
				// 21,600,000 ms, i.e. 6 h.
				refresh_interval =  (nextupdate-valida_da)/4;

			} catch (Exception e) {
				utils.writeLog3("ERRORE durante lo scarico della crl "+uriTotale + ": " + e.getMessage());
				throw e;
			}
			finally {
				// The file is written from finally, after the branch above has chosen its target;
				// getEncoded yields the DER form rather than the bytes as received.
				if (crl != null) {
					byte[] b = crl.getEncoded();
					fos.write(b);
				}

				try {
					if (in != null) { 
						in.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					utils.writeLog3("Errore chiusura degli stream");
				}
			}
		} 
		
		catch (SocketTimeoutException e) {
				// Storing the code before rethrowing lets refresh report a timeout instead of
				// ERR_GENERIC.
				errore = parameters.ERR_SOCKET_CONNECTION_TIMEOUT;
				utils.writeLog3("Scattato timeout sul socket per la crl "+uriTotale+" - "+id+": " + e.getMessage());
		
				throw e;

		} 
		
	catch (Exception e) {
				e.printStackTrace();
				utils.writeLog3("Non e' stato possibile scaricare la crl "+uriTotale+" - "+id+": " + e.getMessage());
				throw e;
				
	}
	finally {
			try {
				if (in != null) { 
					in.close();
				}
			} catch (IOException e) {
				utils.writeLog3("Errore chiusura degli stream");
			}	
	}
	}



	/**
	 * Same flow as getCRLwithHTTP for https URLs. A redirect target may use either scheme, so it
	 * is held as Object and read through HttpURLConnection, which HttpsURLConnection extends.
	 */
	private void getCRLwithHTTPS() throws Exception {
		DataInputStream in = null;		
		try	{
			
			URL url = new URL(uriTotale);
			HttpsURLConnection crlConnect = (HttpsURLConnection) url.openConnection();
			
			setTimeOutConnection(crlConnect);
			boolean redirect = false;	
		
			int status = crlConnect.getResponseCode();
	
			if (status != HttpsURLConnection.HTTP_OK) {
				if (status == HttpsURLConnection.HTTP_MOVED_TEMP
					|| status == HttpsURLConnection.HTTP_MOVED_PERM || status == HttpsURLConnection.HTTP_SEE_OTHER)
						redirect = true;
			}
	
			Object o = crlConnect;
			if (redirect) {
				String newUrl = crlConnect.getHeaderField("Location");
	
				o = new URL(newUrl).openConnection();
	
				// The extra connection flags are set only when the redirect stays on https.
				if (o instanceof HttpsURLConnection) {
					((HttpsURLConnection) o).setDoInput(true);
					((HttpsURLConnection) o).setDoOutput(true);
					((HttpsURLConnection) o).setUseCaches(false);
					((HttpsURLConnection) o).setDefaultUseCaches(false);
				}
			} 
			in = new DataInputStream(((HttpURLConnection) o).getInputStream());
			
			FileOutputStream fos = null;
			X509CRL crl = null;

			try {
				crl = CRLUtils.makeX509CRL(in);
				if (crl == null) {
					errore = parameters.CRL_NULL;
					utils.writeLog3("Non e' stato possibile scaricare la crl " + uriTotale + " - "+id+": l'oggetto non e' una crl");
					return;
				}

				// Controllo che l'issuer rimanga uguale nel tempo
				String issuer_nuovo = crl.getIssuerDN().toString();
	
				if (issuer == null) {
					issuer = issuer_nuovo;
				} 

				if (! issuer.equalsIgnoreCase(issuer_nuovo)) {
					utils.writeLog3("ATTENZIONE: l'issuer della crl " + id + " e' cambiato da " + issuer + " in "+ issuer_nuovo + ". La crl sara' inserita in blacklist");
					scaricabile = 0;
					issuer = issuer_nuovo;
					fos = new FileOutputStream(crlpath+"_ERR");
					errore = parameters.ERR_ISSUER_CHANGED;
				}
				else {
					fos = new FileOutputStream(crlpath);
					nextupdate = crl.getNextUpdate().getTime();
					valida_da = crl.getThisUpdate().getTime();
				}

				// Same quarter-window rule as the HTTP path: 24 h of validity gives 6 h.
				refresh_interval =  (nextupdate-valida_da)/4;

		   } catch (Exception e) {
		   	e.printStackTrace();
		   	utils.writeLog3("La crl "+uriTotale+" - " +id+" potrebbe essere corrotta " + uriTotale + ": " + e.getMessage());
				throw e;
			}
			finally {
				if (crl != null) {
				byte[] b = crl.getEncoded();
				fos.write(b);
				}

				try {
					if (in != null) { 
						in.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					utils.writeLog3("Errore chiusura degli stream");
				}
			}
	}
	catch (SocketTimeoutException e1) {
				e1.printStackTrace();
				// Recording the timeout code before rethrowing keeps it through refresh's generic
				// catch.
				errore = parameters.ERR_SOCKET_CONNECTION_TIMEOUT;
				utils.writeLog3("non e' stato possibile scaricare la crl. " +uriTotale+" - "+id+" " + e1.getMessage());
		
				throw e1;

	}
	catch (Exception e) {
		e.printStackTrace();
		utils.writeLog3("non e' stato possibile scaricare la crl " + uriTotale + " - "+id+": " + e.getMessage());
		throw e;
	}finally {
			try {
				if (in != null) { 
					in.close();
				}
			} catch (IOException e) {
				utils.writeLog3("Errore chiusura degli stream");
			}
	}

}

	
	/**
	 * Fetches the CRL through JNDI. The host, port and base DN form the provider URL, and a
	 * subtree search with _filtro as the filter reads the CRL attribute as raw bytes, which are
	 * checked for the issuer and written to the cache file.
	 */
	private void getCRLwithLDAP() throws Exception {

		byte[] b = null;
		boolean bAttr = false;

		final String INITCTX = "com.sun.jndi.ldap.LdapCtxFactory";
		DirContext ctx = null;
		NamingEnumeration answer = null;
		String[] attrIDs = null;

		Hashtable<String, String> env = new Hashtable<String, String>(11);

		// Requires _baseDN to be set, i.e. an ldap URL of the form "filter,baseDN"; when it is
		// null this call throws.
		int posParam = _baseDN.lastIndexOf("?");
		if (posParam >= 0) {
			bAttr = true;
		}
		
		// The JNDI LDAP provider reads these timeouts as millisecond strings; for example, a
		// PAR_CONNECTION_TIMEOUT of 10 becomes "10000".
		env.put("com.sun.jndi.ldap.connect.timeout",new Integer(parameters.PAR_CONNECTION_TIMEOUT* 1000).toString());
		env.put("com.sun.jndi.ldap.read.timeout",new Integer(parameters.PAR_READ_TIMEOUT * 1000).toString());
		
		env.put(Context.INITIAL_CONTEXT_FACTORY, INITCTX);

		// Each space becomes %20 so the DN fits in the URL, e.g. "cn=CA, o=X" becomes
		// "cn=CA,%20o=X".
		String providerUrl = "ldap://" + sito + ":" + porta + "/"+myEncodeSpace(_baseDN, " ", "%20");
		
		env.put(Context.PROVIDER_URL, providerUrl);
		
		try {
			ctx = new InitialDirContext(env);

			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			ctls.setDerefLinkFlag(false); //  Do not dereference
			if (bAttr == true) {
				 attrIDs = new String[1];
				 attrIDs[0] = _baseDN.substring(posParam + 1);
			}
			else {
				 // Attribute names are tried in this order, and the first one present in a result
				 // is used.
				 attrIDs = new String[5];
				 	attrIDs[0]="certificaterevocationlist";
					attrIDs[1]="certificaterevocationlist;binary";
	
				 attrIDs[2]="certificateRevocationList;binary";
				 attrIDs[3]="certificateRevocationlist;binary";
				 attrIDs[4]="certificaterevocationList;binary";
				 
	 
			}
			ctls.setReturningAttributes(attrIDs);
			// The empty name searches from the base DN already given in the provider URL.
			answer = ctx.search("",_filtro,ctls);
			
		} 
	catch (CommunicationException e2) {
				// Every CommunicationException, not only a real timeout, is reported with the
				// timeout code.
				errore = parameters.ERR_SOCKET_CONNECTION_TIMEOUT;
				utils.writeLog2("non e' stato possibile scaricare la crl " +id +" "+uriTotale + ": CONNECTION TIMEOUT ");
				utils.writeLog4("Eccezione - porta: " + porta + " protocollo: " + protocollo + " id: " + id + "- totalUri: " + uriTotale + " _baseDN: " + _baseDN + " _filtro: " + _filtro+" "+e2.getMessage());
				throw e2;	
		} 
		catch (Exception e3) {
	 	utils.writeLog2("non e' stato possibile scaricare la crl " +id+" " +uriTotale+" "+e3.getMessage());
		utils.writeLog2("Eccezione - porta: " + porta + " protocollo: " + protocollo + " id: " + id + "- totalUri: " + uriTotale + " _baseDN: " + _baseDN + " _filtro: " + _filtro+" "+e3.getMessage());
		throw e3;
			
		}
		finally {
			// senza risposta la connessione si chiude subito, altrimenti dopo la lettura
			if (answer == null && ctx != null) {
				ctx.close();
			}
		}
		Attributes attr;
		Attribute att = null;
		try{
		// Each result overwrites b, so the last matching entry wins; a result without attributes
		// is skipped, but one lacking every requested attribute aborts the whole download.
		while (answer.hasMore()) {
			SearchResult sr = (SearchResult)answer.next();

			attr = sr.getAttributes();
			if (attr == null) {
				continue;
			}

		for (int x =0;x<attrIDs.length;x++){
			att = attr.get(attrIDs[x]);
		  if(att != null) break;
		}
			if (att == null) {
				utils.writeLog2("non e' stato possibile scaricare la crl "+id+" "+uriTotale+" 1");
				utils.writeLog2("non e' stato possibile scaricare la crl "+id+" "+uriTotale+": size " + (b == null ? 0 : b.length) + " att null");
				throw new Exception();
			}

			// Only the first value is read, and it must be a byte array; a string value throws
			// ClassCastException, which the catch below logs and rethrows.
			b = (byte[]) att.get();
		}
		}catch(Exception e){ 
				utils.writeLog2("non e' stato possibile scaricare la crl "+id+" "+uriTotale+" 2"+e.getMessage());
				utils.writeLog2("non e' stato possibile scaricare la crl "+id+" "+uriTotale+" 2"+" "+e.getMessage());
	
				throw e;
			}
		finally {
			// The context opened above stays open through the loop and is closed only here, after
			// reading.
			answer.close();
			ctx.close();
		}
		
		// An empty result counts as a consecutive error here and returns CRL_NULL without touching
		// the cache file.
		if ( (b == null) || b.length == 0) {
				utils.writeLog2("non e' stato possibile scaricare la crl "+id+" "+uriTotale+" 3");
				utils.writeLog2("la crl "+id+" "+uriTotale+" e' di 0 bytes ");
				num_subsequent_errors++;
				errore = parameters.CRL_NULL;
		}
		else {
			FileOutputStream crlFileStream = null;
			X509CRL crl = null;
		

			try {
					// Unlike the HTTP paths there is no null check, so input that is not a CRL
					// fails at getIssuerDN and reaches the catch below.
					crl = CRLUtils.makeX509CRL(b);
					// Controllo che l'issuer rimanga uguale nel tempo
					String issuer_nuovo = crl.getIssuerDN().toString();
					if (issuer == null) {
						issuer = issuer_nuovo;
					}
					if (! issuer.equalsIgnoreCase(issuer_nuovo)) {
						utils.writeLog2("ATTENZIONE: l'issuer della crl " + id + " e' cambiato da " + issuer + " in "+ issuer_nuovo + ". La crl sara' inserita in blacklist");
						scaricabile = 0;
						issuer = issuer_nuovo;
						errore = parameters.ERR_ISSUER_CHANGED; 
						crlFileStream = new FileOutputStream(crlpath+"_ERR");
						}else{
							crlFileStream = new FileOutputStream(crlpath);
							nextupdate = crl.getNextUpdate().getTime();
							valida_da = crl.getThisUpdate().getTime();
							
						}
				
					refresh_interval =  (nextupdate-valida_da)/4;
			}
				catch (Exception e) {
		   				e.printStackTrace();
		   				utils.writeLog2("La crl "+id+" e' corrotta " + uriTotale+" "+e.getMessage());
		   				utils.writeLog2("La crl "+id+" e' corrotta " + uriTotale+" "+e.getMessage());
						throw e;
				}	

	 // The raw LDAP bytes are written as received, not re-encoded, to the file chosen by the
	 // issuer check.
	 crlFileStream.write(b);
	 crlFileStream.close();
	}
}

public String getURL() {
		return uriTotale;
}

public String getId() {
	return id;
}
/**
 * Replaces every occurrence of the first character of _strBase, and only that character, with
 * _strConversion; for example "a b" becomes "a%20b".
 */
private String myEncodeSpace(String _stringToConvert, String _strBase,String _strConversion){
	char c;
	StringBuffer buffer = new StringBuffer();
	for (int x = 0; x < _stringToConvert.length();x++){
		c = _stringToConvert.charAt(x);
		if (c == _strBase.charAt(0)){
			buffer.append(_strConversion);
		}else{
			buffer.append(c);
		}
	}
	return buffer.toString();
}


public boolean setURL(String url) {
	

	try {
		
		int pos = 0;
		uriTotale = url;

		// A URL without "://" makes indexOf return -1, so substring throws and the method returns
		// false.
		protocollo = (url.toLowerCase().substring(0,url.indexOf("://"))).trim();
		pos = protocollo.length();
		char sep;
		if ((protocollo.equals("ldap"))) {
			sep = '/';
			porta = "389";
		}
		else {
			if (protocollo.equals("https")) {
				sep = '/';
				porta = "443";
			}
			else {
				sep = '/';
				porta = "80";
			}
		}

		// Skips the "://" so pos points at the first host character.
		pos += 3;

		char sep_porta = ':';
		if (url.indexOf(sep_porta,pos) > 0) {
			sito = url.substring(pos,url.indexOf(sep_porta,pos));
			pos = pos + sito.length() + 1;
			int ind = url.indexOf(sep, pos);
			if (ind > 0) {
				porta = url.substring(pos,ind);
			} else {
				porta = url.substring(pos);
			}
			pos += porta.length();
		}
		else { 
			sito = url.substring(pos,url.indexOf(sep,pos));
			pos += sito.length();
		}

		if (protocollo.equals("ldap")) {
			// Steps over the '/' that ends the host or port.
			pos++;
			String uri = url.substring(pos);
			int delta = uri.indexOf(',');
		if(delta>0){
			_filtro = uri.substring(0,delta);
			_baseDN = uri.substring(delta+1);
		
			//controllo se ci sono attributi
			int ldap_sep_attr = _baseDN.indexOf('?');
			// Only a '?' after the first character is cut off the base DN.
			if (ldap_sep_attr > 0){
				String appo= _baseDN.substring(0,ldap_sep_attr);
				_baseDN=appo;
			}
		}
	}
	} 
		
	catch (Exception e) {
		e.printStackTrace();
		utils.writeLog2("ERRORE lettura URL: " + url);
		// Fields assigned before the failure keep their values, and the failure is counted with
		// the consecutive errors.
		num_subsequent_errors++;
		return false;
	}
	
	return true;
}		

	public long getExpirationTime() {
		return expires;
	}

	/**
	 * A time already in the past is replaced by now plus the default interval; with a default of 0
	 * that is just now, so the entry expires almost at once.
	 */
	public void setExpirationTime(long time) {
		expires = time;
		if (expires < System.currentTimeMillis()) {
			expires = System.currentTimeMillis() + (1000 * 60 * defaultExpirationInterval);
		}
	}


	
	/**
	 * Sets the connect and read timeouts, in seconds times 1000, by looking up the setters through
	 * reflection. A missing method is skipped; reflective failures not caught here, such as
	 * InvocationTargetException, propagate to the caller.
	 */
	public static void setTimeOutConnection(HttpURLConnection connection) throws Exception {
		  Method meth = null;
		  
		  try { 
			    Class<?> clazz;
			    clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
			    Method[] methods = clazz.getMethods();
			    
			    //URLConnection.setConnectTimeout
			    Class[] args3 = new Class[1];
			    args3[0] = Integer.TYPE;
			    meth = clazz.getMethod(
			    "setConnectTimeout",args3);
			    meth.invoke(connection,new Integer(parameters.PAR_CONNECTION_TIMEOUT * 1000));   
			    	    
			  }
			  catch(NoSuchMethodException e) {
			    // Do nothing: without the method the connection keeps no connect timeout.
			  }
			  catch(NullPointerException e) {
				  e.printStackTrace();
				    // connection or something else is null - not available for this connection
			  }
			  catch(SecurityException e) {
				  e.printStackTrace();
				    // Access is not appropriate.
			  }
			  
			  try {
			  Class<?> clazz;
			    clazz = ClassLoader.getSystemClassLoader().loadClass("java.net.HttpURLConnection");
			    
			    //URLConnection.setReadTimeout
			    Class[] paramTypes = { Integer.TYPE };
			    meth = clazz .getMethod("setReadTimeout", paramTypes);
			    meth.invoke(connection,new Integer(parameters.PAR_READ_TIMEOUT * 1000));   
			  }
			  catch(NoSuchMethodException e) {
				utils.writeLog2("Non e' stato possibile impostare il timeout sulla read della connessione con il valore "+ parameters.PAR_CONNECTION_TIMEOUT);
		
			  }
			  catch(NullPointerException e) {
				  e.printStackTrace();
				    // connection or something else is null - not available for this connection
			  }
			  catch(SecurityException e) {
				  e.printStackTrace();
				    // Access is not appropriate.
			  }
		  }
	
	/**
	 * expires is 0 for a new or deserialized entry until refresh or setExpirationTime sets it, so
	 * such an entry always reports expired.
	 */
	public boolean hasExpired() {
		if (expires <= 0) {
			return true;
		}
		
		if (expires < System.currentTimeMillis()) {
			return true;
		}

		return false;
	}
	
	/**
	 * Reads the last accepted CRL from crlpath, never the "_ERR" file written on an issuer change.
	 */
	public byte[] getCRL() throws Exception {
		
		return util.getBytesFromFile(crlpath);
	}
}
