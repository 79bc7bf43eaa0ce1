package certstore;

import evvalio.initEnv;

import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

/**
 *   Classe pubblica per la gestione del certstore
 *   <br>  PUBLIC METHODS: <br>
 *   <br>  1) init <br>
 *   <br>  2) loadCA  <br>
 *   <br>  6) isIn  <br>
 *   <br>  9) checkIntegrityOne <br>
 *   <br> 11) checkIntegrityCartella <br>
 * 	<br> 12) Save <br>
 * 	<br> 13) addFile <br>
 *	<br> 14) addAll <br>
 * 	<br> 15) removeAll <br>
 * 	<br> 16) removeOne <br>
 *	<br> 19) getCertificate <br>
 * 	<br> 21) getSelfSignedCertificates <br>
 */

public class CertsStore
{
	private static Logger logger = Logger.getLogger("evvalio"); 
	static private initEnv CT = new initEnv();
	private String Cartella = "";

	private CertsStoreUtils certsStoreutils = null;
	
	/**
	 * Each store owns one helper bound to its folder. All per-folder state, such as the index and
	 * loaded CAs, lives in that helper.
	 */
	public CertsStore(String dir)
{
		Cartella = dir;
		certsStoreutils = new CertsStoreUtils(dir);
	}

	public IndexTable getIndex()
	{
		return certsStoreutils.getIndex();
	}
	
	public void setCartella(String dir)
{
		// Replacing the helper discards any index set or CAs loaded before, so init and loadCA
		// have to run again.
		Cartella = dir;
		certsStoreutils = new CertsStoreUtils(dir);
	}

	public String getCartella()
	{
		return Cartella;
		
	}

	public void setIndex(IndexTable index)
{
		// Applies to the current helper only. A later setCartella discards it.
		certsStoreutils.setIndex(index);
		
	}
	
	public static IndexTable getIndexCRL()
	{
		// The CRL and cipher indexes are static, shared by all stores rather than kept per folder.
		return CertsStoreUtils.getIndexCRL();
		
	}
	public static void setCartellaPolicy(String dir)
	{
		
	}

	public static void setIndexCipher(IndexTable index)
	{
		CertsStoreUtils.setIndexCipher(index);
	}

	public static IndexTable getIndexCipher()
	{
		return CertsStoreUtils.getIndexCipher();
	}

    /**
	-- INIZIALIZZAZIONE INIZIALIZZAZIONE INIZIALIZZAZIONE--
      <br> Inizializza il certstore della cartella
	  @throws Exception
    */
	public void init() throws Exception
	{
		// Must run before loadCA. CertStorePool always calls them in this order.
		certsStoreutils.init();
	}

	/**
	 * Salvataggio delle crl
	 */
	public static void saveCRL()
	{
		CertsStoreUtils.saveCRL();
	}
	
	
	/**
	* Ritorna il puntatore al CertStore della policy specificata
	* @param pol
	* @throws Exception
	* @return
	*/
	public static CertsStore getInstance(String pol) throws Exception
	{
		// Looks the argument up among CertStorePool store keys, so a policy name matches only if a
		// store has that same key. Returns null otherwise.
		return CertStorePool.getCertStore(pol);
	}
	
	/**
	 *	-- APERTURA CRL APERTURA CRL APERTURA CRL --
	 *	<p>
	 *	Caricamento delle crl in memoria
	 *	<p>
	 */
	public static int loadCRL()
	{
		// CertStorePool.load calls this once, after all stores of the selected policies are
		// loaded.
		return CertsStoreUtils.loadCRL();
	}

	public static int loadCipher() throws Exception
	{
		return CertsStoreUtils.loadCipher();
	}

	public static int loadFirma() throws Exception
	{
		return CertsStoreUtils.loadFirma();
	}
/**
-- CARICAMENTO CERT STORE CARICAMENTO CERT STORE CARICAMENTO CERT STORE --
Carica i certificati del certstore
@throws Exception
 */
	public int loadCA(String password) throws Exception
	{
		return certsStoreutils.loadCA(password);
	}
/**
* Un certificato e' in certStore se e' conosciuto e se il suo ID corrisponde
* @param id
* @param tipo
* @throws Exception
* @return
*/
public boolean isIn(String id, String tipo) throws Exception
	{
	return certsStoreutils.isIn(id, tipo);
	}

	/**
	 * Controlla un certificato nello store
	 * @param hashDN
	 * @return
	 * @throws Exception
	 */
	public int checkIntegrityOne(String hashDN) throws Exception
	{
		return certsStoreutils.checkIntegrityOne(hashDN);
	}	
	
	/**
	 * -- RECUPERO CARICAMENTO CERT STORE RECUPERO CARICAMENTO CERT STORE RECUPERO CERT STORE   --
	 * Recupero del repository dei certificati
	 * @return
	 * @throws Exception
	 */
	public int recoverCARep() throws Exception
	{
		return certsStoreutils.recoverCARep();
	}	
	public static int checkIntegrityAll() throws Exception
	{
		// Static: it does not use this store's folder, and gives the same result whichever
		// instance it is called on.
		return CertsStoreUtils.checkIntegrityAll();
	}
	

/**
 * -- CONTROLLO CERT STORE CONTROLLO CERT STORE CONTROLLO CERT STORE --
 * verifica la cartella con l'indice
 * @throws Exception
 */

	public int checkIntegrityCartella() throws Exception
	{
		// The batch check treats 0 as a good folder and any other value as a failure.
		return certsStoreutils.checkIntegrityCartella();
	}

/**
 * -- SALVATAGGIO CERT STORE SALVATAGGIO CERT STORE SALVATAGGIO CERT STORE --
 * Salvataggio del certstore
 * @throws Exception
 */
	public void Save(String tipo,String password) throws Exception
	{
		certsStoreutils.Save(tipo, password);
	}

	
	/**
	 *
	 * -- AGGIUNTA FILE CERTSTORE AGGIUNTA FILE CERTSTORE AGGIUNTA FILE CERTSTORE --
	 * Aggiunge al certstore il certificato letto da file
	 * <br> INPUT:  filename
	 */
	public int addFile(String filename, String tipo) throws Exception
	{
		return certsStoreutils.addFile(filename, tipo);
	}



/**
 * -- AGGIUNTA CERTIFICATO CERTSTORE --
 * Stessa funzione del metodo addFile, a partire dal certificato gia' letto
 * @param x509
 * @param tipo
 * @return
 * @throws Exception
 */
public int addFile(X509Certificate x509, String tipo) throws Exception
{
	return certsStoreutils.addFile(x509, tipo);
}
	
	/**
	 * -- AGGIUNTA FILE CERTSTORE AGGIUNTA FILE CERTSTORE AGGIUNTA FILE CERTSTORE   --
	 * Aggiunge al certstore tutti i certificati presenti nella cartella indicata
	 * @param dir  path con i certificati da aggiungere
	 * @throws Exception
	 */
	public int addAll(String dir, String tipo, Vector errori) throws Exception
	{
		return certsStoreutils.addAll(dir, tipo, errori);
	}


	/**
	 * -- RIMOZIONE FILE CERTSTORE RIMOZIONE FILE CERTSTORE RIMOZIONE FILE CERTSTORE --
	 * Rimuove i certificati del percorso indicato
	 */
	public void removeAll(String path)
	{
		certsStoreutils.removeAll(path);
	}

	
	/**
	 * Rimuove dalla cartella dei certificati un certificato di cui conosco hashDN
	 * @param hashDN
	 */
	public int removeOne(String hashDN, String tipo)
	{
		return certsStoreutils.removeOne(hashDN, tipo);
	}
	
	
	/**Ritorna il certificato che ha l'hash del DN specificato
	 * @param hashDN 
	 * @throws Exception
	 */
	public X509Certificate getCertificate(String hashDN, String tipo) throws Exception
	{
		return certsStoreutils.getCertificate(hashDN, tipo);
	}
	
	/**
	* Ritorna tutti i certificati auto-firmati del certstore
	 * @param tipo
	 * @see <code>CertsStore</code>
	 * */
	public Set getSelfSignedCertificates(String tipo) throws IOException, CertificateException, NoSuchProviderException
	{
		return certsStoreutils.getSelfSignedCertificates(tipo);
	}
	
	
	/**
	 * Ritorna il certificato con nome filename
	 * @param filename
	 * @return
	 * @throws Exception
	 */
	public X509Certificate getCertificateByFilename(String filename) throws Exception
	{
		// Delegates to a static helper method, so the lookup does not go through this store's own
		// folder helper.
		return CertsStoreUtils.getCertificateByFilename(filename);
	}
}
