/*
 * Signs a PDF by sending the SHA-256 digest of the bytes PDFBox passes to sign to a remote signing
 * web service, which returns the PKCS#7 signature bytes. The web service proxy is static and
 * shared by every instance; its timeouts are set once at class load, and each sign call sets the
 * endpoint from ParametriServizio before sending. The credentials supply the session, user,
 * password, OTP and OTP type for every request. setSSLVerifier2 builds trust managers from the CA
 * keystore and installs them as the process-wide HttpsURLConnection socket factory.
 */
package pdfsign;

import evvalio.parameters;
import evvalio.utils;

import exceptions.CommunicationException;

import cytalix.OperationResult;
import cytalix.ParametriServizio;
import cytalix.RemoteCredentialsAruba;

import it.ralvanex.arubasignservice.ArubaSignService;
import it.ralvanex.arubasignservice.ArubaSignServicePortProxy;
import it.ralvanex.arubasignservice.ArubaSignServiceService;
import it.ralvanex.arubasignservice.Auth;
import it.ralvanex.arubasignservice.Pkcs7Signhash;
import it.ralvanex.arubasignservice.SignRequestV2;
import it.ralvanex.arubasignservice.SignReturnV2;
import it.ralvanex.arubasignservice.TypeOfTransportNotImplemented_Exception;
import it.ralvanex.arubasignservice.TypeTransport;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

public class CreateRemoteInvisibleSignature extends CreateInvisibleSignatureBase implements SignatureInterface {
	private RemoteCredentialsAruba credentials = null;
    private KeyStore caks;
    private ParametriServizio parametri = null;
    /**
     * Shared by all instances, so the endpoint set by the latest sign call stays in force for the
     * next request.
     */
    static ArubaSignServicePortProxy signservice=null;

    static {
        signservice=new ArubaSignServicePortProxy();
        ArubaSignServicePortProxy.Descriptor desc = signservice._getDescriptor();
        BindingProvider bp = (BindingProvider) desc.getProxy();
        Map<String, Object> ctxt = bp.getRequestContext();        
        // Settings are in seconds and converted to milliseconds, so 30 becomes 30000. They are
        // read once when the class loads.
        ctxt.put("com.sun.xml.ws.request.timeout", parameters.PAR_READ_WS_TIMEOUT * 1000);                               
        ctxt.put("com.sun.xml.ws.connect.timeout", parameters.PAR_CONNECTION_WS_TIMEOUT *1000);
    }
   
    public CreateRemoteInvisibleSignature(RemoteCredentialsAruba credentials, ParametriServizio parametri)  {
        this.credentials = credentials;
        this.parametri=parametri;
    }
    
    @Override
    public byte[] sign(final InputStream content) throws IOException {
    	
    	utils.writeLog5 ("Sto chiamando il servizio firma remota aruba per la firma pdf detached");
        //Calcola hash
        byte[] fdata;
        
        try {
            // This reads the stream to its end, and any hash failure becomes an IOException
            // prefixed "23#".
            fdata = calcola_hash(content);
        } catch (NoSuchAlgorithmException nsae) {
        	throw new IOException("23#Errore calcolo hash: " + nsae.getMessage());
        } catch( IOException ioe) {
        	throw new IOException("23#Errore generico calcolo hash: " + ioe.getMessage());
        }
        try {            
	    	Pkcs7Signhash pkcs7Signhash = new Pkcs7Signhash();
	        
	        // The endpoint must be set on the shared proxy before the request is sent.
	        signservice._getDescriptor().setEndpoint(parametri.getEndpoint());    

	        SignRequestV2 requestv2=new SignRequestV2();
	        
		    requestv2.setTransport(TypeTransport.BYNARYNET);
		   	// The binary input is just the 32-byte digest, not the document, and no signing time
		   	// is sent.
		   	requestv2.setBinaryinput(fdata); 
			requestv2.setSigningTime(null);										

		    String session = credentials.getSession();

			if(session != null) {
				requestv2.setSessionId(session);	
			} else {
				requestv2.setSessionId(null);
			}
		    
			// Built anew for each request from the current credentials, including the OTP.
			Auth identity = impostaIdentity();
		    
			requestv2.setIdentity(identity);
		    requestv2.setNotifyId(null);            
		    // The certificate ID and profile are fixed values, not taken from the parameters.
		    requestv2.setCertID("AS0");
		    requestv2.setProfile("NULL"); 

	    	SignReturnV2 opres = new SignReturnV2();

	    	opres = signservice.pkcs7Signhash(requestv2,false);
	    	
		    String ret = opres.getStatus();
		    
		    // Any status other than STATUS_OK, compared without case, becomes an IOException
		    // prefixed "33#" with the service's return code and description.
		    if (!ret.equalsIgnoreCase(OperationResult.STATUS_OK)) {		    	
		    	throw new IOException("33#Errore servizio firma remota: " + opres.getReturnCode() + ": " + opres.getDescription());
		    }

		    byte[] binario_ritorno = opres.getBinaryoutput();
		    
			utils.writeLog3("RITORNO FIRMA REMOTA ARUBA PDF: "+opres.getStatus());
		    // Returned unchanged, and PDFBox stores these bytes as the signature contents.
		    return binario_ritorno;
		    
        } catch (TypeOfTransportNotImplemented_Exception toti) {
        	// Transport, socket and web-service failures all share the prefix "34#".
        	throw new IOException("34#Errore comunicazione servizio firma remota: " + toti.getMessage());
        } catch (SocketException se) {
        	throw new IOException("34#Errore comunicazione servizio firma remota: " + se.getMessage());
        } catch (WebServiceException wse) {
        	throw new IOException("34#Errore comunicazione servizio firma remota: " + wse.getMessage());
        }
    }
    
    
    public Auth impostaIdentity(){
    	
    	String user = credentials.getUsername();
    	String password = credentials.getPassword();    	    	
    	String OtpPWD = credentials.getOtp();
    	// The credentials' domain value is used as the OTP authentication type.
    	String TypeOtpAuth = credentials.getDominio();

	    Auth identity = new Auth();
	    identity.setTypeOtpAuth(TypeOtpAuth);
		identity.setTypeHSM("COSIGN");
		identity.setUser(user);
		identity.setUserPWD(password);
		identity.setOtpPwd(OtpPWD);
		return identity;
    }
  
    /* Metodi specifici di questa classe remota */
    public byte[] calcola_hash(final InputStream is) throws NoSuchAlgorithmException, IOException {

		// Reads 2048-byte chunks until read reports end of stream; the SHA-256 result is always 32
		// bytes.
		MessageDigest md = MessageDigest.getInstance("SHA-256"); 
        byte[] bindata = new byte[2048];
 		byte [] digest;
	 	int iread;
	 	
	 	while((iread=is.read(bindata))>0) {
 			md.update(bindata,0,iread);
	 	}
        digest = md.digest();

		return digest;
    }    

    private ArubaSignService changeWSPort(String endpoint) throws Exception {
		                
		ArubaSignServiceService service = new ArubaSignServiceService();
		ArubaSignService port = service.getArubaSignServicePort(); 
		    
		BindingProvider bp = (BindingProvider) port;
	
	    // Uses the standard JAX-WS endpoint property on a newly created port, not on the shared
	    // proxy.
	    bp.getRequestContext().put("javax.xml.ws.service.endpoint.address", endpoint);
	    return port;
	}
    
    /**
     * Tentativo di set ssl verifier.
     * 
     */
    public void setSSLVerifier2() throws CommunicationException {
      
        /* Creazione trust manager per certificati 'OK' */
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() 
        {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() 
            {
                return null;
            }
            public void checkClientTrusted(X509Certificate[] certs, String authType) 
            {
                  
            }
            public void checkServerTrusted(X509Certificate[] certs, String authType) 
            {
                  
            }
          }
        };
        TrustManagerFactory tmf = null;

        // caks must be set first; otherwise CommunicationException is thrown and nothing is
        // installed.
        if (caks != null) {
            try {
                tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(caks);


                SSLContext sc = SSLContext.getInstance("SSL");
                HostnameVerifier hv = new HostnameVerifier() 
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session) 
                    {
                        System.err.println("hostname: " + hostname);
                        System.err.println("SSLSession: " + session);
                        System.err.flush();
                        return true;
                    }
                };
                // No key managers are passed, so no client certificate is offered, and the trust
                // managers come from caks.
                sc.init(null, tmf.getTrustManagers(), new SecureRandom());
                // This changes the default factory for every later HttpsURLConnection in the JVM,
                // not just this service.
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (NoSuchAlgorithmException e) {
            	// Each checked exception becomes a CommunicationException naming its type.
            	throw new CommunicationException("Errore configurazione ssl: NoSuchAlgorithmException");
            } catch (KeyStoreException e) {
            	throw new CommunicationException("Errore configurazione ssl: KeyStoreException");
            } catch (KeyManagementException e) {
            	throw new CommunicationException("Errore configurazione ssl: KeyManagementException");
			} 
        } else{
        	throw new CommunicationException("Keystore delle CA fidate non specificato");
        }
    }
}
