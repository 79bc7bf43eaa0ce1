/*
 * Loads, identifies and looks up X.509 certificates for signature verification. Certificates are
 * built from files or bytes through the "BC" provider, so installBCProvider must have registered
 * it before makeX509Cert runs, or the named-provider factory lookup fails. getCertificateId turns
 * a certificate's authority or subject key identifier plus a hash of the matching DN into a lookup
 * key. The getCACertificate overloads and validaCACertificate use that key to fetch certificates
 * from a CertsStore: a given store, the one CertStorePool keeps for a folder, or every store tied
 * to a policy. Other helpers check validity dates, CA status and a fixed fingerprint, and save or
 * re-encode certificates.
 */
package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertStorePool;
import certstore.CertsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 *
 * Utilita' per la gestione dei certificati X.509
 */


public class CertificateUtils {

	/**
	 * Makes registration and the provider listing happen once per class load; it is never reset,
	 * not even when removeBCProvider runs.
	 */
	static private boolean isInstalled = false;

	public static void main(String[] args) {
		CertificateUtils certificateutil = new CertificateUtils();
	}



	public synchronized static void installBCProvider(){
		if (!isInstalled){
			// Security.addProvider returns -1 when a provider of that name is already registered;
			// the old "BC" entry is then removed and a fresh instance is appended. isInstalled
			// becomes true even if the second attempt also returns -1.
			if(Security.addProvider(new BouncyCastleProvider()) < 0){
				removeBCProvider();
				if(Security.addProvider(new BouncyCastleProvider()) < 0){
					utils.writeLog2("Cannot even install BC provider again!");
				}
			}
			isInstalled = true;

			Provider[] provs = Security.getProviders();
			for(int i=0; i<provs.length; i++)
				utils.writeLog3("Provider " + i + ": " + provs[i].getName());

		}

	}

	synchronized private static void removeBCProvider(){
		Security.removeProvider("BC");
	}

	/**
	 * Identifies a signer the CMS way, by issuer name plus serial number; the issuer is re-parsed
	 * from the string form of getIssuerDN().
	 */
	public static SignerId getSignerId(X509Certificate cert) throws Exception
	{
		X500Name name = new X500Name(cert.getIssuerDN().getName());
		return new SignerId(name, cert.getSerialNumber());
	}

	public CertificateUtils()
	{

	}


	/**
	 * Keeps indexes aligned with pathcerts: a path that does not exist, or one for which
	 * makeX509Cert returns null, leaves null in that slot. It throws only when no slot was filled,
	 * for example an empty array. {"a.cer" missing, "b.cer" valid} gives {null, cert}.
	 */
	public static X509Certificate[] mkCertificates(String[] pathcerts) throws Exception
	{
		int len = pathcerts.length;
		X509Certificate[] certificates = new X509Certificate[len];
		File fdtemp1 = null;
		boolean trovato = false;

		for (int i=0; i < len; i++)
		{
			fdtemp1  = new File(pathcerts[i]);
			if (fdtemp1.exists())
			{
				certificates[i] = makeX509Cert( pathcerts[i]);
				if(certificates[i] == null)
					utils.writeLog2("ERROR: "+ pathcerts[i]+ " isn't a certificate");
				else
					trovato = true;
			}
		}
		if (!trovato)
			throw new Exception("Impossibile trovare i certificati specificati");
		return certificates;
	}


	/**
	 * getBasicConstraints gives -1 for a non-CA and the path length limit for a CA
	 * (Integer.MAX_VALUE when unlimited), so any value of zero or more means CA.
	 */
	public static boolean isCA(X509Certificate cert)
	{
		int ret;
		ret = cert.getBasicConstraints();
		if (ret < 0)
			return false;
		return true;
	}

	/**
	 * Returns false when no fingerprint can be computed. Otherwise the string from
	 * getFingerprintAsString must equal the fixed value exactly, so case and separators must match
	 * the parser's output.
	 */
	public static boolean ChekFingerprintSigner(X509Certificate signer) throws Exception
	{
		boolean iret = true;
		String fingerprint ;
		try
		{
			fingerprint= CertificateParse.getFingerprintAsString(signer);
		}
		catch (Exception e)
		{
			return false;
		}


		String s ="6b1103d8f8f8899b938c5e080053240a6b19fd21";
		utils.writeLog2("fingerprint found: "+fingerprint);
		utils.writeLog2("fingerprint to compare: "+s);


		if (fingerprint.equals(s))
			iret = true;
		else
			iret = false;
		return iret;
	}


	/**
	 * Builds "<keyId>-<hex of DN hashCode>". TIPO_AUTHORITY_KEYID pairs the AKI with the issuer
	 * DN, and TIPO_SUBJECT_KEYID pairs the SKI with the subject DN. A certificate's AKI key
	 * therefore equals its issuer's SKI key when the identifiers match and the DNs print
	 * identically. Example: key id "ab12" and hash 0x1f give "ab12-1f". A negative hash prints as
	 * eight hex digits, so -1 gives "ffffffff".
	 */
	public static String getCertificateId(X509Certificate certificate, int tipo) throws Exception
	{
		String dn		=  certificate.getIssuerDN().toString();


		String hexDN	= "";
		try
		{
			// An exception while reading the extension returns null, which callers treat as not
			// found. A tipo matching neither branch leaves hexDN as "" and yields "-<hash>".
			if (tipo== parameters.TIPO_AUTHORITY_KEYID)
			{
				try
				{
					hexDN = CertificateParse.getAuthorityKeyIdAsString(certificate);
				}
				catch (Exception e)
				{
					return null;
				}
			}
			else if (tipo== parameters.TIPO_SUBJECT_KEYID)
			{
				try
				{
					hexDN = CertificateParse.getSubjectKeyIdAsString(certificate);
				}
				catch (Exception e)
				{
					return null;
				}
				dn	=  certificate.getSubjectDN().toString();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			utils.writeLog1("ERROR: failed to import certificate " + dn + " to CertStore. Subject key id not present");
		}

		// A parser that returns null for an absent extension still yields a key, made of the DN
		// hash alone, e.g. "-1f".
		if (hexDN == null){
			hexDN = "-"+Integer.toHexString(dn.hashCode());
		}else{
			String hash		= Integer.toHexString(dn.hashCode());
			hexDN += "-"+hash;
		}

		return hexDN;
	}


	/**
	 * Looks up the issuer by AKI key in the store CertStorePool keeps for cartella. Returns null
	 * when the key cannot be built or the store has no match.
	 */
	public static X509Certificate getCACertificate(X509Certificate certificate, String cartella) throws Exception
	{

		X509Certificate certAuthority = null;

		String hex = getCertificateId(certificate,parameters.TIPO_AUTHORITY_KEYID);
		if (hex == null)
		{
			utils.writeLog3("ERRORE nella lettura dell'AKI o SKI");
			return null;
		}
		CertsStore cs		= certstore.CertStorePool.getCertStore(cartella);

		certAuthority		= cs.getCertificate(hex,parameters.TIPO_CA);
		String fdtemp1 ;
		if (certAuthority != null){
			fdtemp1 		= parameters.PAR_CERTSSTORE+"/CA/"+cartella+"/"+ hex+".cer";
		}else{
			utils.writeLog1("CA certificate not found: "+ hex);
		}

		return certAuthority;
	}

	/**
	 * cartella and id_cert act as one-element output parameters: on a hit they receive the store's
	 * folder and the key, and on a miss both stay untouched.
	 */
	public static X509Certificate getCACertificate(X509Certificate certificate, certstore.CertsStore cs,String[] cartella,String[] id_cert) throws Exception
	{
		certificate.getIssuerDN().toString();
		String fdtemp1;

		String hex = getCertificateId(certificate, parameters.TIPO_AUTHORITY_KEYID);
		X509Certificate certAuthority = null;

		certAuthority		= cs.getCertificate(hex,parameters.TIPO_CA);
		if (certAuthority != null)
			cartella[0] = cs.getCartella();

		if (certAuthority != null)
		{
			fdtemp1 = parameters.PAR_CERTSSTORE+"/CA/"+cartella[0]+"/"+ hex+".cer";
			id_cert[0] =	hex	;

		}
		return certAuthority;
	}

	/**
	 * Looks the certificate up by its own SKI key, so the match is the store's entry for
	 * ca_certificate itself, not its issuer; the outputs behave as in getCACertificate.
	 */
	public static X509Certificate validaCACertificate(X509Certificate ca_certificate, certstore.CertsStore cs,String[] cartella,String[] id_cert) throws Exception
	{


		String fdtemp1;

		String hexDN	= CertificateUtils.getCertificateId(ca_certificate, parameters.TIPO_SUBJECT_KEYID);

		X509Certificate certAuthority = null;

		certAuthority		= cs.getCertificate(hexDN,parameters.TIPO_CA);
		if (certAuthority != null)
			cartella[0] = cs.getCartella();

		if (certAuthority != null)
		{
			fdtemp1 = parameters.PAR_CERTSSTORE+"/CA/"+cartella[0]+"/"+ hexDN+".cer";
			id_cert[0] =	hexDN	;

		}
		return certAuthority;
	}

	/**
	 * Each element of arr is a String[] whose index 1 names a folder; that folder's stores are
	 * searched in order. The first hit ends both loops and records the folder in cartella[0]. The
	 * inner break leaves only the inner loop, so trovato is what stops the outer one.
	 */
	public static X509Certificate getCACertificate (X509Certificate certificate,String pol, String[] cartella) throws Exception
	{


		String dn	= certificate.getIssuerDN().toString();
		String hex = getCertificateId(certificate, parameters.TIPO_AUTHORITY_KEYID);

		Object[] arr =CertStorePool.getAssociazione(pol);
		int size = arr.length;


		X509Certificate certAuthority = null;
		int j = 0;
		boolean trovato = false;
		for (int i = 0;i < size; i++)
		{
			String s = ((String[]) arr[i])[1];
			CertsStore[] cs = Certificato.getCertStores(s);
			for (j = 0; j <cs.length; j++)
			{
				certAuthority = cs[j].getCertificate(hex,parameters.TIPO_CA);
				if (certAuthority != null)
				{
					trovato = true;
					cartella[0] = s;
					break;
				}

			}
			if (trovato)
				break;
		}
		if(certAuthority == null){
			utils.writeLog3("CA Certificate not present: "+ dn+ ", id: "+ hex);
		}
		return certAuthority;
	}



	/**
	 * metodo per salvare un certificato su file; gli errori di codifica
	 * e di scrittura vengono ignorati
	 *
	 * @param certificate
	 * @param filename
	 * @throws Exception
	 */
	public static void saveCertificate(X509Certificate certificate,
			String filename) throws Exception {

		FileOutputStream os = null;
		try {
			byte[] buf = certificate.getEncoded();
			os = new FileOutputStream(filename);
			os.write(buf);
			os.close();
		} catch (CertificateEncodingException e) {
		} catch (IOException e) {
		}
		finally{
			// Closes the stream when writing failed after it was opened; on success it repeats the
			// close, which FileOutputStream ignores.
			try{
				if (os != null)
					os.close();
			} catch (Exception e) { }
		}

	}


	/**
	 * metodo per controllare la validita' temporale di un certificato:
	 * restituisce 82 se non ancora valido, 83 se scaduto, 0 altrimenti
	 * @param cert
	 * @return
	 * @throws Exception
	 */
	public static int IsCertvalid(X509Certificate cert) throws Exception
	{
		GregorianCalendar gc1 = new GregorianCalendar();

		java.util.Date data = cert.getNotAfter();
		gc1.setTime(data);
		Date oggi = new Date();
		long milli = gc1.getTimeInMillis();

		milli = milli- 7 *24*3600*1000 ;
		Date dataCertScadenza;

		dataCertScadenza = new Date(milli);

		// Uses the current clock and strict comparisons, so a certificate exactly at notBefore or
		// notAfter still counts as valid.
		if (oggi.before (cert.getNotBefore()  ) )
			return 82 ;
		if (oggi.after (data))
			return 83;


		return 0;
	}

	/**
	 * Returns null only when the file cannot be read; parse errors propagate from the byte-array
	 * overload.
	 */
	public static X509Certificate makeX509Cert(String certpath ) throws IOException, CertificateException, NoSuchProviderException
	{
		byte[] cert= util.getBytesFromFile(certpath);
		if (cert == null){
			utils.writeLog3("Error while reading "+certpath);
			return null;
		}
		return makeX509Cert(cert);
	}


	public static X509Certificate makeX509Cert(byte[] cert) throws IOException, CertificateException, NoSuchProviderException
	{

		// Throws NoSuchProviderException unless the "BC" provider is registered, which
		// installBCProvider does.
		CertificateFactory cf = CertificateFactory.getInstance("X.509",  "BC");

		X509Certificate certificate = null ;
		try {
			certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert));
		} catch (CertificateException e) {
			// Bouncy Castle (1.78) lancia, anziche' restituire null, sul base64 senza intestazioni PEM
		}
		// A second attempt treats the input as bare base64. Exceptions from decoding or from that
		// second parse reach the caller.
		if (certificate == null)
		{
			Base64 b64 = new Base64();
			byte[] buffer = Base64.decode(cert);
			certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(buffer));
		}
		return certificate;
	}


	public static byte[] getAuthorityKeyId(X509Certificate cert ) throws IOException
	{

		byte[] extvalue = cert.getExtensionValue("2.5.29.35");
		if (extvalue == null) return null;

		return null;
	}




	public static X509Certificate loadCertificate(String fileName) throws Exception
	{
		byte[] certdata = null;
		X509Certificate cert = null;
		File certfile = null;

		// A null fileName returns null without touching the disk, and a missing file throws.
		if (fileName != null)
		{
			certfile = new File(fileName);

			if (!certfile.exists())
			{
				Exception e  = new Exception("Il file "+fileName+" non esiste");
				throw e;
			}
			certdata	= util.getBytesFromFile(fileName);
			cert		= CertificateUtils.makeX509Cert(certdata);
		}
		return cert;

	}

	/**
	 * Ricrea il certificato tramite il CertificateFactory X.509 predefinito;
	 * restituisce null in caso di errore
	 *
	 * @param cert
	 * @return
	 */
	public static X509Certificate convert(X509Certificate cert){

		try{

			byte[] encoded = cert.getEncoded();
			ByteArrayInputStream bis = new ByteArrayInputStream(encoded);
			// With no provider named, the factory comes from the highest-priority provider
			// offering X.509, so a certificate built by BC becomes that provider's implementation.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(bis);

		}catch(CertificateEncodingException e){
		}catch(CertificateException e){
		}

		return null;
	}
}
