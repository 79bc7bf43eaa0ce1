package certstore;

import evvalio.parameters;
import evvalio.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * Classe pubblica che mantiene l'elenco delle policy e dei certificatori riconosciuti globalmente
 */

public class CertStorePool
{
	static boolean loaded = false;
	/**
	 * The instance holds no state. All tables are static and shared by every caller.
	 */
	private static final CertStorePool INSTANCE = new CertStorePool();
	private static Logger logger = Logger.getLogger("evvalio"); 
 
	//contiene i percorsi di tutti i certstores dove sono mantenuti i certificatori riconosciuti
	// nella chiave vi e' il percorso/nome del certstore
	private static Hashtable certstores_dirs = new Hashtable();
    // insieme dei certstore caricati
	private static HashSet certstores = new HashSet();
	// array di associazioni delle policy. La chiave e' il nome della policy e il valore e' una array.
	// ciascun elemento di questo array e': array:[tipo di certificato, store], dove tipo e' il tipo di 
	// certificato richiesto da questa policy, store indica una certstore di riferimento in cui ci
	// si aspetta di poter trovare i certificatori riconosciuti per validare certificati di questo tipo
	private static Hashtable tabella = new Hashtable();
	// INUTILIZZATO
	private static Hashtable policy = new Hashtable();
	
	private CertStorePool()
	{ 
	}

	public static CertStorePool getInstance()
	{
		return INSTANCE;
	}

	public static Iterator getAssociazioni()
	{
		return tabella.keySet().iterator();
	}
	
	public static int getNumAssociazioni()
	{
		return tabella.size();
	}
	
	public static Set getcertstores_dirs()
	{
		return certstores_dirs.keySet();
	}

	/**
	 * Returns the pool's own set, so changes made by callers affect the pool.
	 */
	public static HashSet getCertstores()
	{
		return certstores; 
	}
	
	/**
	 * The key is the store name as written in the policy file or as passed to addCertStore.
	 * Returns null for an unknown key.
	 */
	public static CertsStore getCertStore(String indice)
	{
		return (CertsStore)certstores_dirs.get(indice);
	}
	
	public static Object[] getAssociazione(String ass) throws Exception
	{
		return (Object[])tabella.get(ass);
	}

	/**
	 * Returns null for an unknown policy. Otherwise returns the store (second field) of each pair,
	 * in the policy's order.
	 */
	public static String[] getCartelle(String indice) throws Exception
	{
		Object[] ob = getAssociazione(indice);
		String[] s = null;
		if (ob != null)
		{
			s = new String[ob.length];
			for (int i=0; i<ob.length; i++)
			{
				s[i] = ((String[])ob[i])[1];
				utils.writeLog3(s[i]);
			}
		}
		else
		{
			return s;
		}
		
		return s;
	}
		
	//pol1, pol2, policy_metadata, policy_dualuse
    //esempio chiave associata ad un array di array: firma=[[CNIPA, enti],[CEN, enti],[localhost, certstores/localhost]] 
	/**
	 * Caricamento di una policy da file properties -> aggiornamento delle strutture dati con questa policy
	 * @param p
	 * @param pol
	 * @throws Exception
	 */
	public static void loadPolicy(Properties p, String password, String pol, String inner_policy, HashSet hash) throws Exception
	{
		String token = "";
		StringTokenizer st = null;
		CertsStore certstore = null;
		
		// The top-level call passes "" so the policy pol itself is read. Recursive calls pass the
		// VER_ name to resolve.
		if (inner_policy.equals(""))
			token = p.getProperty(pol); // restituisce il valore della policy pol
		else
			token = p.getProperty(inner_policy);
		
		if (token != null)
		{
			
				st = new StringTokenizer(token, ";");
				// Consecutive separators yield no empty tokens, so count matches the entries
				// consumed below.
				int count = st.countTokens();
				StringTokenizer st2 = null;
				String elem, tipo, store;
				String[] arr = null;
				String[] cartelle = new String[count];
				for (int i=0; i<count; i++)
				{
					elem = st.nextToken();
					if (!elem.startsWith("VER_"))
					{
						// Each plain entry is "tipo,store". For example "firma=CNIPA,enti;VER_X"
						// adds [CNIPA, enti] followed by the pairs of VER_X. An entry without a
						// comma throws NoSuchElementException.
						st2 = new StringTokenizer(elem, ",");
						tipo = st2.nextToken(); 
						store = st2.nextToken(); 
		
						arr = new String[2];
						arr[0] = tipo; 
						arr[1] = store;
						// A fresh store is built and loaded for every mention, so a store listed
						// in several policies is read once per mention.
						certstore = new CertsStore(store);
						certstore.init();
						certstore.loadCA(password);
						if (!certstores_dirs.containsKey(store))
						{
							utils.writeLog5("Caricato certstore " + arr[1]);
						}
						// una rilettura sostituisce il certstore caricato in precedenza
						certstores.remove(certstores_dirs.put(store, certstore));
						certstores.add(certstore);
						// String[] uses identity equality, so repeated pairs are all kept, in file
						// order.
						hash.add(arr);
					}
					else
					{
						// riferimento ad un'altra policy: la risolve ricorsivamente
						loadPolicy(p, password, pol, elem, hash);
					}
				}
		}
		else
			utils.writeLog3("Non e' stato possibile risolvere la policy " + inner_policy);
	
	}
	
	/**
	 * Caricamento file policy: carica tutte le policy definite e i certstore da esse indicati
	 */ 
	public static void load(String password, String properties, boolean reload) throws Exception
	{
		load(password, properties, null, reload);
	}
	
	/**
	 * Caricamento file policy: carica la sola policy tipo_policy, oppure tutte le policy se tipo_policy e' null
	 * @param password
	 * @param properties
	 * @param tipo_policy
	 * @param reload
	 * @throws Exception
	 */
	public static void load(String password, String properties, String tipo_policy,
							boolean reload) throws Exception
	{
		// With reload false, only the first call in the process reads anything.
		boolean rileggi = (reload ? true : !loaded);
		
		if (rileggi)
		{
			InputStream is=null; 
			InputStream is2=null;
			
			// This is set before the file is read. If reading or any policy fails, later calls
			// without reload do nothing.
			loaded = true;
	
			//caricamento parametri di sistema
			Properties p2 = System.getProperties(); 
			System.setProperties(p2);
	
			// caricamento file con la definizione delle policy
			
			Properties p = new Properties();
			try
			{
				// ricerca del file nel classpath
				is = new CertStorePool().getClass().getClassLoader().getResourceAsStream(properties);
		    	// A missing resource gives null and p.load then throws, which falls back to the
		    	// disk file. A failure there propagates to the caller.
		    	p.load(is);
		    	is.close();
			}
			catch (Exception e)
			{ 
					// seconda opzione: file su disco
			    	is2 = new FileInputStream(new File(properties));
			    	p.load(is2); 
			}
			finally
			{
				if (is != null)
					try { is.close(); } catch (Exception e2) { }
				if (is2 != null)
					try { is2.close(); } catch (Exception e2) { }
			}
	
			// Every key, including VER_ entries, is treated as a policy and gets its own table
			// entry. Properties enumerates keys in no set order.
			Enumeration en = p.keys(); 
			String s, token = "";
			HashSet hash = null;
			 
			while(en.hasMoreElements())
			{
				s = (String)en.nextElement();
				token = p.getProperty(s);
				boolean add = false;
				// Matching is case-insensitive. Entries loaded earlier for other policies stay in
				// the table.
				if (tipo_policy == null)
					add = true;
				else if (s.toLowerCase().equals(tipo_policy.toLowerCase()))
					add = true;
				else
					add = false;
				if (add)
				{
					hash = new LinkedHashSet(); // associo alla policy l'insieme di certstore
					loadPolicy(p, password, s, "", hash);
					// inserisco nella tabella pubblica delle associazioni l'insieme di certstores (non un singolo certstore!)
					Object[] o = hash.toArray();
					tabella.put(s, o);
				}
			}
	 
			// CRLs are loaded only after every selected policy's stores are in place.
			CertsStore.loadCRL(); 
			print();
		
		}
		
	}

	/**
	 * The store goes only into the name map, not into the loaded set or any policy. An existing
	 * store with the same dir is replaced.
	 */
	public static CertsStore addCertStore(String dir, String password) throws Exception
	{
		CertsStore certstore = null;
		
		certstore = new CertsStore(dir);
		certstore.init();
		certstore.loadCA(password);
		certstores_dirs.put(dir, certstore);
		return certstore;
		
	}
	
	/**
	 * Stampa la definizione delle policy in memoria (con relativi certstores)
	 * @throws Exception
	 */
	public static void print() throws Exception
	{
		// Logs each policy in the file's format with VER_ references already expanded, e.g.
		// "firma=CNIPA,enti;CEN,enti". A policy with no pairs prints "firma=".
		Iterator it = getAssociazioni();
		int count = 0;
		utils.writeLog3("********Policy file********");
		while (it.hasNext())
		{
			String key = (String)it.next();
			String pol_tmp = key + "=";
			Object[] arr = getAssociazione(key);
			count = arr.length;
			StringBuilder builder = new StringBuilder();
			builder.append(pol_tmp);

			for (int i=0; i<count; i++)
			{
				if (i == (count-1))
				{
					builder.append(((String[])arr[i])[0]);
					builder.append(",");
					builder.append(((String[])arr[i])[1]);
				}
				else
				{
					builder.append(((String[])arr[i])[0]);
					builder.append(",");
					builder.append(((String[])arr[i])[1]);
					builder.append(";");
				}
			}
			utils.writeLog3(builder.toString());
		}
	}
	
	public int checkIntegrityAll() throws Exception
	{
		Iterator it = getAssociazioni();
		int iret = 0;
		// Both the firma and marca policies must be loaded, otherwise ass is null and ass.length
		// throws NullPointerException. The value returned is that of the last check run, or 0 if
		// neither policy has pairs.
		Object[] ass = getAssociazione(parameters.PAR_POLICY_FIRMA);
		int len = ass.length;
		boolean trovato = false;
		for (int i=0; i<len; i++)
		{
			String tipo_cert = ((String[])ass[i])[0];
			String policy = ((String[])ass[i])[1];
			CertsStore cs = CertsStore.getInstance(policy);
			iret = cs.checkIntegrityAll();
		}
		ass = getAssociazione(parameters.PAR_POLICY_MARCA);
		len = ass.length;
		trovato = false;
		for (int i=0; i<len; i++)
		{
			String tipo_cert = ((String[])ass[i])[0];
			String policy = ((String[])ass[i])[1];
			CertsStore cs = CertsStore.getInstance(policy);
			iret = cs.checkIntegrityAll();
		}
		
		return iret;
	}
	
		
};
