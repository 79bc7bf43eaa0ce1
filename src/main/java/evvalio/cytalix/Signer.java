/*
 * Base for remote signers: it sets up the shared web-service proxy, the signer's authentication
 * identity, the trusted-CA keystore and process-wide HTTPS trust, and it manages the remote
 * session. A static initializer creates one proxy with read and connect timeouts for all
 * instances. The constructor builds the Auth identity from the credentials, loads the JKS
 * keystore, and then installs SSL trust from that keystore. openSession, for the "firma" domain,
 * stores the returned session id in credentials, where subclasses' sign calls and closeSession
 * read it. Replies starting with "KO-" become ServizioCytaLixException, and web-service failures
 * become CommunicationException.
 */
package evvalio.cytalix;

import evvalio.Vault;
import evvalio.parameters;
import evvalio.utils;

import exceptions.CommunicationException;
import exceptions.RepositoryException;
import exceptions.ServizioCytaLixException;

import cytalix.ParametriServizio;
import cytalix.RemoteCredentialsAruba;

import it.ralvanex.arubasignservice.ArubaSignServicePortProxy;
import it.ralvanex.arubasignservice.Auth;
import it.ralvanex.arubasignservice.Closesession;
import it.ralvanex.arubasignservice.Opensession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

public abstract class Signer
{
	protected static Vault _vault = null;
	protected static String providerName = "";
	protected static Provider provider = null;
	/**
	 * Single proxy shared by every instance; each operation sets its endpoint before calling it.
	 */
	protected static ArubaSignServicePortProxy signservice=null; 
	protected RemoteCredentialsAruba credentials=null;
	/**
	 * Loaded in the constructor; setSSLVerifier builds the default HTTPS trust from it.
	 */
	protected KeyStore caks;
	protected ParametriServizio parametri=null;
	/**
	 * Built once from the credentials given at construction and sent by openSession and
	 * closeSession.
	 */
	protected Auth identity=null;
	
	static
	{
		//instanzio il proxy (il servizio) e imposto i timeout del ws
		signservice=new ArubaSignServicePortProxy();
		ArubaSignServicePortProxy.Descriptor proxyDesc =  signservice._getDescriptor();
		BindingProvider proxyBp = (BindingProvider)proxyDesc.getProxy();
		Map<String, Object> proxyCtxt = proxyBp.getRequestContext();
		// The timeout parameters are multiplied by 1000, so they are read as seconds and set as
		// milliseconds (for example, 30 becomes 30000).
		proxyCtxt.put("com.sun.xml.ws.request.timeout", parameters.PAR_READ_WS_TIMEOUT * 1000);
		proxyCtxt.put("com.sun.xml.ws.connect.timeout", parameters.PAR_CONNECTION_WS_TIMEOUT * 1000);
	}
	
	public Signer(RemoteCredentialsAruba _credentials,ParametriServizio parametri,String keystorepath,String password) throws RepositoryException,CommunicationException
	{
		credentials=_credentials;
		this.parametri=parametri;
		FileInputStream fis = null;
	
		String user= credentials.getUsername();
		String pwd= credentials.getPassword();
		String OtpPWD = credentials.getOtp();
		String TypeOtpAuth= credentials.getDominio();
		identity= new Auth();
		identity.setTypeOtpAuth(TypeOtpAuth);
		identity.setTypeHSM("COSIGN");
		identity.setUser(user);
		identity.setUserPWD(pwd);
		identity.setOtpPwd(OtpPWD);
		
		
		
		// apertura keystore
		try
		{
			// Existence and readability are checked first so that the two cases get distinct
			// repository codes: 1 when the file is missing and 2 when it cannot be read. The
			// FileNotFoundException catch also uses 1.
			File fd = new File(keystorepath);
			if (!fd.exists())
				throw new RepositoryException("Il repository "+keystorepath+" non e' presente",1);
			if (! fd.canRead())
				throw new RepositoryException("Il repository "+keystorepath+" non puo' essere letto",2);
		
			fis = new FileInputStream(keystorepath);
			caks = KeyStore.getInstance("JKS");

			try
			{
				// Any load failure becomes code 2 "non puo' essere aperto". This covers a wrong
				// password, an unreadable format, or a null password, whose toCharArray throws
				// inside this try.
				caks.load(fis, password.toCharArray());
			}
			catch(Exception e)
			{
				throw new RepositoryException("Il repository "+keystorepath+" non puo' essere aperto",2);				
			}
		}
		catch(FileNotFoundException e)
		{
			throw new RepositoryException("Il repository "+keystorepath+" non e' presente",1);
		}
		catch(KeyStoreException e)
		{
			throw new RepositoryException("Il tipo di repository JKS non e' gestibile",2);
		}
		catch(IOException e)
		{
			System.out.println(e.getMessage());
		}
		finally
		{
			try {if (fis != null){fis.close();}} catch (Exception e) {}
		}
		
		// setta i certificati SSL da accettare
		setSSLVerifier();
	}
	public String openSession() throws CommunicationException,ServizioCytaLixException
	{
		String opres="";
		// Only the "firma" domain (ignoring case) opens a session. Other domains return "" without
		// calling the service and leave the session unset.
		if (credentials.getDominio().equalsIgnoreCase("firma"))
		{
			try
			{
				//Chiedo all'autorita' di certificazione l'apertura della sessione
				
				signservice._getDescriptor().setEndpoint(parametri.getEndpoint());
				Opensession requestopensession = new Opensession();
				requestopensession.setIdentity(identity);
				// The reply is either the session id or "KO-" followed by a code.
				opres = signservice.opensession(identity);
			}
			catch (WebServiceException e)
			{
				e.printStackTrace();
				throw new CommunicationException("34#Errore comunicazione servizio firma remota: "+e.getMessage());
			}
			if (opres.startsWith("KO-"))
			{
				// For example, "KO-0004" gives code "0004" and the description "Errore nel PIN";
				// unlisted codes leave the description empty. The thrown exception's code is
				// always ERR_SESSION_SERVIZIO_FIRMA_REMOTA, whatever the remote code was.
				String code = opres.substring(3);
				String descrizione = "";
				if (code.equals("0001"))
					descrizione="Errore generico nel processo di autenticazione";
				else if (code.equals("0002"))
					descrizione="Parametri non corretti";
				else if (code.equals("0003"))
					descrizione="Errore in fase di verifica delle credenziali";
				else if (code.equals("0004"))
					descrizione="Errore nel PIN";
				else if (code.equals("0010"))
					descrizione="User Cert Not Valid";
				utils.writeLog3("35#Errore apertura sessione servizio firma remota: "+code+"-"+descrizione);
				ServizioCytaLixException e = new ServizioCytaLixException("35#Errore apertura sessione servizio firma remota: "+code+"-"+descrizione);
				int ret = new Integer(code).intValue();
				e.setCode(parameters.ERR_SESSION_SERVIZIO_FIRMA_REMOTA);
				throw e;
			}
			else
			{
				utils.writeLog3("E' stata aperta la sessione: "+opres);
				// The stored id is what sign and closeSession later send.
				credentials.setSession(opres);
			}
		}
		return opres;
	}

	/**
	 * Chiude una sessione remota
	 * @return String risposta del servizio remoto
	 * @throws CommunicationException Eccezione di comunicazione
	 * @throws ServizioCytaLixException Eccezione servizio firma remota
	 */
	public String closeSession() throws ServizioCytaLixException,CommunicationException
	{
		String opres="";
		try
		{
			//Chiede la chiusura della sessione sul servizio remoto
			signservice._getDescriptor().setEndpoint(parametri.getEndpoint());
			Closesession requestclosesession = new Closesession();
			requestclosesession.setIdentity(identity);
			// Closes the session currently held in credentials, using the identity built at
			// construction.
			opres = signservice.closesession(identity, credentials.getSession());
		}
		catch (WebServiceException e)
		{
			e.printStackTrace();
			throw new CommunicationException("34#Errore comunicazione servizio firma remota: "+e.getMessage());
		}
		if (opres.startsWith("KO-"))
		{
			// Same "KO-" handling as openSession, but without mapping the code to a description.
			String code = opres.substring(3);
			int ret = new Integer(code).intValue();
			utils.writeLog3("35#Errore chiusura sessione servizio firma remota: "+code);
			ServizioCytaLixException e = new ServizioCytaLixException("35#EErrore chiusura sessione firma remota: "+code);
			e.setCode(parameters.ERR_SESSION_SERVIZIO_FIRMA_REMOTA);
			throw e;
		}
		else
		{
			utils.writeLog3("La sessione "+credentials.getSession()+" è stata chiusa correttamente ");
		}
		return opres;
	}

	public void setSSLVerifier() throws CommunicationException
	{

		TrustManager[] trustAllCerts = new TrustManager[] {
				new X509TrustManager() {
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					public void checkClientTrusted(X509Certificate[] certs, String authType) {
					}
					public void checkServerTrusted(X509Certificate[] certs, String authType) {
					}
				}
		};
		TrustManagerFactory tmf=null;
		
		// A keystore is required; without one, no SSL setup happens and a CommunicationException
		// is thrown.
		if (caks != null)
		{
			try
			{
				// The trust managers come from caks, so server certificates are checked against
				// the CAs in that keystore.
				tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(caks);
				SSLContext sc = SSLContext.getInstance("SSL");
				HostnameVerifier hv = new HostnameVerifier() {
					
					public boolean verify(String hostname, SSLSession session) {
						System.err.println("hostname: "+hostname);
						System.err.println("SSLSession: "+session);
						System.err.flush();
						return true;
					}
				};
				
				sc.init(null, tmf.getTrustManagers(), new SecureRandom());
				// This replaces the default socket factory for every HttpsURLConnection in the
				// JVM, not only this signer's proxy. The most recently constructed Signer's
				// keystore therefore decides trust for all of them.
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			}
			catch(NoSuchAlgorithmException e)
			{
				// All three setup failures are reported with the same message.
				throw new CommunicationException("Errore configurazione ssl");
			}
			catch(KeyStoreException e)
			{
				throw new CommunicationException("Errore configurazione ssl");
			}
			catch(KeyManagementException e)
			{
				throw new CommunicationException("Errore configurazione ssl");
			}
		}
		else	
			throw new CommunicationException("Keystore delle CA fidate non specificato");
	}
}
