/*
 * Produces a detached CMS (PKCS#7) signature by hashing the input locally and sending only the
 * digest to the remote signing service, through the proxy shared in Signer. The stream overload
 * makes the call and reports every failure as an IOException whose message starts with a numeric
 * code and '#'. The overload that takes credentials first swaps in the caller's credentials and
 * parameters. It then parses that code to rethrow a typed exception. The file overload runs a file
 * through that path and, when an output path is given, combines the detached signature and the
 * original file into an encapsulated p7m with Pkcs7Utils.
 */
package evvalio.cytalix;

import evvalio.parameters;
import evvalio.utilInner;
import evvalio.utils;

import exceptions.CalcoloFirmaDetachedException;
import exceptions.CalcoloHashException;
import exceptions.CalcoloSigningCertificateException;
import exceptions.CommunicationException;
import exceptions.RepositoryException;
import exceptions.ServizioCytaLixException;

import cytalix.OperationResult;
import cytalix.ParametriServizio;
import cytalix.RemoteCredentialsAruba;

import it.ralvanex.arubasignservice.Auth;
import it.ralvanex.arubasignservice.Pkcs7Signhash;
import it.ralvanex.arubasignservice.SignRequestV2;
import it.ralvanex.arubasignservice.SignReturnV2;
import it.ralvanex.arubasignservice.TypeOfTransportNotImplemented_Exception;
import it.ralvanex.arubasignservice.TypeTransport;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.WebServiceException;

import utility.Pkcs7Utils;

public class CMSArubaSigner extends Signer
{
	public CMSArubaSigner ( RemoteCredentialsAruba _credentials, ParametriServizio parametri, String keystorepath, String password )throws RepositoryException,CommunicationException
	{
		super(_credentials,parametri,keystorepath,password);
	}
	/**
	 * @param is input stream
	 * @return byte[] firma cms detached
	 * @throws IOException
	 */
	public byte[] sign(InputStream is) throws IOException
	{
		byte[] fdata=null;
		try
		{
			// Only this digest is sent to the service, never the file content. Both hash failures
			// get the same numeric prefix, so the caller's switch handles them alike.
			fdata = utilInner.calcola_hash(is);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException("23#Errore calcolo hash: " + e.getMessage());
		}
		catch (IOException e)
		{
			throw new IOException("23#Errore generico calcolo hash: " + e.getMessage());
		}

		utils.writeLog5("Sto chiamando il servizio firma remota aruba per la firma CMS detached");
		try
		{
			// The proxy is static and shared by every Signer, so the endpoint is set again from
			// this instance's parametri before each call.
			signservice._getDescriptor().setEndpoint(parametri.getEndpoint());
			SignRequestV2 requestv2 = new SignRequestV2();
			requestv2.setTransport(TypeTransport.BYNARYNET);
			// The session id is whatever openSession stored in credentials; with none, the request
			// goes out without a session.
			String session= credentials.getSession();
			if (session != null)
				requestv2.setSessionId(session);
			else
				requestv2.setSessionId(null);
			requestv2.setBinaryinput(fdata);
			requestv2.setSigningTime(null);
			// The identity is rebuilt from the current credentials rather than taken from the
			// identity field set at construction, so credentials swapped in by the five-argument
			// sign are the ones used here.
			requestv2.setIdentity(impostaIdentity2());
			requestv2.setNotifyId(null);
			requestv2.setCertID("AS0");
			requestv2.setProfile("NULL");
			SignReturnV2 opres=new SignReturnV2();
			Pkcs7Signhash signservice_1 = new Pkcs7Signhash();
			opres = signservice.pkcs7Signhash(requestv2,false);
			String ret = opres.getStatus();
			// Any status other than OperationResult.STATUS_OK (compared ignoring case) becomes an
			// IOException carrying the service's return code and description. The caller later
			// scans that text for a zero-padded code.
			if (ret.equalsIgnoreCase(OperationResult.STATUS_OK))
			{
				byte[] binario_ritorno=opres.getBinaryoutput();
				utils.writeLog3("RITORNO FIRMA REMOTA ARUBA: "+opres.getStatus());
				return binario_ritorno;
			}
			else
			{
				throw new IOException("33#Errore servizio firma remota: "+opres.getReturnCode()+": "+opres.getDescription());
			}

		}
		catch ( TypeOfTransportNotImplemented_Exception e)
		{
			// All three transport and network failures share one prefix, so they reach the same
			// case in the caller's switch.
			throw new IOException("34#Errore comunicazione servizio firma remota: "+e.getMessage());
		}
		catch(SocketException e)
		{
			throw new IOException("34#Errore comunicazione servizio firma remota: "+e.getMessage());
		}
		catch(WebServiceException e)
		{
			throw new IOException("34#Errore comunicazione servizio firma remota: "+e.getMessage());
		}
	}
	public byte[] sign(InputStream is, RemoteCredentialsAruba credentials,ParametriServizio parametri,X509Certificate[] signer_cert,X509Certificate[] cert_path) throws Exception
	{
		byte[] detached=null;
		// These assignments replace this instance's credentials and parametri for sign and
		// impostaIdentity2. The identity field built in the constructor is left unchanged.
		this.credentials=credentials;
		this.parametri=parametri;
		try {
			detached = sign(is);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			String delim = "#";
			// The message must start with digits followed by '#'. For example, "33#Errore servizio
			// firma remota: 0004: x" matches and is split into "33" and the text after it, and
			// that text is what reaches the typed exception. Messages without the prefix are
			// rethrown unchanged.
			String regex = "([0-9]+[#].*)";
			String messaggio = e.getMessage();
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(messaggio);

			if (matcher.matches())
			{
				String[] rets = messaggio.split(delim);
				int code=new Integer(rets[0]).intValue();
				switch(code)
				{
					case parameters.ERR_CALCOLO_HASH://errore nel calcolo hash del file
					{
						throw new CalcoloHashException(rets[1],e,code);
					}
					case parameters.ERR_SERVIZIO_FIRMA_REMOTA://se provengo da questo errore devo distinguere se provengo da pin errato, se dominio digitale, da pin scaduto, se dominio elettronico
					{
						// The code is taken from the service's return code in the message. For
						// "...: 0004: x", regex2 finds "0004", and pattern3 then extracts "4" from
						// it, so codice becomes 4. The "33" prefix never matches because regex2
						// needs a leading zero.
						String regex2 = "[0]+[1-9]+";
						String messaggio2 = e.getMessage();
						Pattern pattern2 = Pattern.compile(regex2);
						Matcher matcher2=null;
						String cod="";
						String codice_s2="";
						int codice=0;
						try
						{
							matcher2 = pattern2.matcher(messaggio2);
							// The loop keeps the last zero-padded number found. If there is none,
							// codice stays 0.
							while(matcher2.find())
							{
								cod=matcher2.group();
								Pattern pattern3 = Pattern.compile("[1-9][0-9]*");
								Matcher matcher3=null;
								matcher3 = pattern3.matcher(cod);
								while (matcher3.find())
								{
									codice_s2=matcher3.group();
									codice=new Integer(codice_s2).intValue();
								}
							}
						}
						catch(IllegalStateException e2)
						{
							//impossibile trovare il codice specifico del ritorno
							throw new ServizioCytaLixException(rets[1],e,code);
						}
						// This exception carries the service-specific number rather than the
						// switch's code.
						throw new ServizioCytaLixException(rets[1],e,codice);
					}
					case parameters.ERR_COMUNICAZIONE_SERVIZIO_FIRMA_REMOTA://errore nella comunicazione
					{
						throw new CommunicationException(rets[1],e,code);
					}
					case parameters.ERR_CALCOLO_FIRMA_DETACHED_1:
					{
						throw new CalcoloFirmaDetachedException(rets[1],e,code);
					}
					case parameters.ERR_CALCOLO_FIRMA_DETACHED_2:
					{
						throw new CalcoloFirmaDetachedException(rets[1],e,code);
					}
					case parameters.ERR_CALCOLO_SIGNINGCERTV2:
					{
						throw new CalcoloSigningCertificateException(rets[1],e,code);
					}
				}

			}
			else
			{
				throw e;
			}
		}
		// Reached on success. It is also reached when the numeric prefix matched none of the
		// cases, in which case detached is still null.
		return detached;

	}
	/**
	 * Crea un file di firma cms encapsulated
	 *
	 * @param filedafirmare String file da firmare
	 * @param filefirmato String file firmato
	 * @param credentials credenziali del firmatario
	 * @param parametri parametri del servizio
	 * @param signer_cert certificati del firmatario
	 * @param cert_path catena dei certificati
	 * @throws Exception
	 */
	public void sign(String filedafirmare,String filefirmato,RemoteCredentialsAruba credentials,ParametriServizio parametri,X509Certificate[] signer_cert,X509Certificate[] cert_path) throws Exception
	{
		// The stream is opened outside the try, so a missing input file propagates as
		// FileNotFoundException. Signing and p7m errors inside the try are swallowed.
		InputStream is=new FileInputStream(filedafirmare);
		byte[] detached=null;
		try {
			detached=sign(is, credentials,parametri,signer_cert,cert_path);
			// With a null filefirmato, the detached signature is computed and then discarded.
			if (filefirmato != null)
			{
				//genera file p7m
				ByteArrayInputStream istream=new ByteArrayInputStream(detached);
				Pkcs7Utils.DetachedToEncapsulated(filedafirmare,istream,filefirmato);
			}
		}
		catch(Exception e)
		{
			// gli errori di firma non vengono propagati
		}
		finally
		{
			if (is != null)
				try	{is.close();} catch (Exception e) {}
		}
	}

	/**
	 * Costruisce l'identita' di autenticazione dalle credenziali
	 *
	 * @return Auth
	 */
	public Auth impostaIdentity2()
	{
		// Reads whatever credentials holds now and fills the same fields as the constructor's
		// identity, with a fixed HSM type.
		String user = credentials.getUsername();
		String password = credentials.getPassword();
		String OtpPWD = credentials.getOtp();
		String TypeOtpAuth = credentials.getDominio();
		Auth identity= new Auth();
		identity.setTypeOtpAuth(TypeOtpAuth);
		identity.setTypeHSM("COSIGN");
		identity.setUser(user);
		identity.setUserPWD(password);
		identity.setOtpPwd(OtpPWD);
		return identity;
	}


}
