/*
 * Keeps an in-memory Hashtable that maps String keys to value arrays describing store entries, and
 * moves it to and from disk with Java serialization. save and load write and read the table as it
 * is. secureSave and secureLoad add an RSA signature, kept next to the file in a .sig file, made
 * with key pair 1 of a PKCS12 vault. setSignKeys must open that vault before either secure method
 * runs, and because the vault is held in static fields it is shared by every instance. The list
 * methods read each value as an Object array whose element 0 is a String, element 1 a Date and,
 * for CA and cipher stores, element 2 a String.
 */
package certstore;

import evvalio.RSA;
import evvalio.Vault;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

public class IndexTable
{
	/**
	 * Replaced as a whole by load and secureLoad, so an iterator taken from getValues before a
	 * load keeps walking the old table.
	 */
	private Hashtable index=null;

	//Chiave utilizzata per firmare il file index	
	private static Vault _vault = null;
	/**
	 * Static, so the first successful setSignKeys call in the JVM fixes the vault for every
	 * IndexTable. It is set only after Open returns, so a failed open leaves it false and a later
	 * call tries again.
	 */
	private static boolean opened = false;

	public IndexTable() 
	{
		// Initial capacity 250 with load factor 0.75 means the table rehashes once it grows past
		// 187 entries (250 × 0.75 = 187.5, truncated).
		index = new Hashtable(250,(float)0.75);
	}
	
	/**
	 * Apre una sola volta il vault PKCS12 con le chiavi di firma dell'index
	 */
	public synchronized void setSignKeys(String repos, String pwd) throws Exception 
	{
		// Later calls return here even when given a different repository or password, so the first
		// vault opened stays in use.
		if (opened) return;
		_vault = new Vault(repos, "PKCS12", "BC",null); 
                _vault.Open(pwd);
		opened = true;

		return;
	}

	public int getSize() 
	{
        	// Counts the keys by walking the key set, which gives 0 for an empty table.
        	Iterator h = this.index.keySet().iterator();
        	int i=0;
        	while (h.hasNext()){
        		i++;
        		h.next();
        	}
        	return i;	
	}

        public Iterator getValues()
        {
                // Iterates keys only; each value must be read back with getValue.
                return this.index.keySet().iterator();
        }

	/**
	 * Logs the key and elements 0 to 2 of every entry whose element 0 contains da_cercare,
	 * ignoring case, then logs the match count. A null filter becomes the empty string, which
	 * matches every entry because indexOf("") is 0. Example: the filter "ROOT" matches "Root CA
	 * 1", since both sides are lowercased first.
	 */
	public void list(String da_cercare)
	{
        	Iterator h = this.index.keySet().iterator();
		int cont=0;
		Object[] val = null;
		if(da_cercare==null)
			da_cercare="";

        	while (h.hasNext())
        	{
                	Object key = h.next();
                	val = this.getValue((String)key);
			if(((String)val[0]).toLowerCase().indexOf(da_cercare.toLowerCase())!=-1)
			{
                		utils.writeLog4((String)key);
		               	utils.writeLog4("            "+(String)val[0]);
		               	utils.writeLog4("            "+(Date)val[1]);
		               	utils.writeLog4("            "+(String)val[2]);
				cont++;
			}
		}
		utils.writeLog4("");
		utils.writeLog4("Presenti "+cont+" elementi nello store dei certificati di CA");
		utils.writeLog4(" che rispettano i criteri di ricerca: "+da_cercare);
		utils.writeLog4("");
                return;
	}

	/**
	 * Same filter as list, but logs only the key, element 0 and the Date in element 1, so CRL
	 * entries need no element 2.
	 */
	public void listCRL(String da_cercare)
	{
		Iterator h = this.index.keySet().iterator();
		int cont=0;
                Object[] val = null;
		if(da_cercare==null)
			da_cercare="";
		while (h.hasNext())
		{
			Object key = h.next();
			val = this.getValue((String)key);
			if(((String)val[0]).toLowerCase().indexOf(da_cercare.toLowerCase())!=-1)
			{
				utils.writeLog4((String)key);
				utils.writeLog4("            "+val[0]);
				utils.writeLog4("            "+(Date)val[1]);
				cont++;
			}
		}
		utils.writeLog4("");
		utils.writeLog4("Presenti "+cont+" elementi nello store deelle CRL");
		utils.writeLog4(" che rispettano i criteri di ricerca");
		utils.writeLog4("");
		return;

	}

	public void listCipher(String da_cercare)
	{
		Iterator h = this.index.keySet().iterator();
		int cont=0;
		Object[] val = null;
		if(da_cercare==null)
			da_cercare="";
		while (h.hasNext())
		{
			Object key = h.next();
			val = this.getValue((String)key);
			if(((String)val[0]).toLowerCase().indexOf(da_cercare.toLowerCase())!=-1)
			{
				utils.writeLog4((String)key);
				utils.writeLog4("            "+((String)val[0]));
				utils.writeLog4("            "+((Date)val[1]));
				// Element 2 is a flag string: exactly "1" logs the entry as preselected, and any
				// other value logs it as not preselected.
				if(((String)val[2]).equals("1"))
					utils.writeLog4("            preselezionato");
				else
					utils.writeLog4("            non preselezionato");
				cont++;
			}
		}
		utils.writeLog4("");
		utils.writeLog4("Presenti "+cont+" elementi nello store dei certificati di CIFRA");
		utils.writeLog4(" che rispettano i criteri di ricerca");
	
		utils.writeLog4("");
		return;

	}

        public void addValues(String key,Object[] value) 
        { 	
                // Adds the array or overwrites the one already under key; Hashtable rejects a null
                // key or value with NullPointerException.
                index.put(key,value);
		int i=index.size();
		return;
        }

	public void addValues(String key,String value)
	{
		index.put(key,value);
		return;
	}

        public void removeValue(String key)
	{
		index.remove(key);
		return;
	}

        public Object[] getValue(String key)
	{
		// Returns null when the key is absent.
		return (Object[])index.get(key);
	}

	/**
	 * Serializes the whole Hashtable to filename, overwriting the file. IOExceptions are logged
	 * and not rethrown, so only other exceptions reach the caller.
	 */
	public void save(String filename) throws Exception
	{
		try
		{
			FileOutputStream fos		= 	new FileOutputStream(filename);
			ObjectOutputStream out 		= 	new ObjectOutputStream(fos);
			out.writeObject(index);
			out.flush();
			out.close();
		}
		catch(IOException e)
 		{
			e.printStackTrace();
			utils.writeLog1("Fallito aggiornamento degli index"+e.getMessage());
		}	
		return;
	}

	/**
	 * Salva l'index su file e ne scrive la firma RSA in filename.sig
	 */
	public void secureSave(String filename,String password) throws Exception
	{
		FileOutputStream fos 		= 	null;
		FileOutputStream sigFos 	= 	null;
		ObjectOutputStream out 		= 	null;
		
		try
		{
			int count = index.size();
			// An empty table writes neither the index nor its signature, so any existing files are
			// left as they are.
			if(count > 0)
			{
				File file = new File(filename);
				if(!file.exists())
					utils.writeLog4("Il file "+filename+" non esiste. Il file sara' creato e aggiornato con "+ count+ " entries");
				fos			= 	new FileOutputStream(filename);
				out 		= 	new ObjectOutputStream(fos);
				out.writeObject(index);
				// The flush pushes the serialized bytes into the file, so the read just below
				// signs exactly what was written.
				out.flush();
	
				// The signature covers the raw bytes of the file on disk, not the in-memory table.
				byte[] sensitivedata = util.getBytesFromIs(new FileInputStream(file),0);
				// The index file has already been rewritten at this point, so a missing vault
				// leaves the new index with either an older .sig file or none.
				if(_vault == null)
				{
					utils.writeLog1("Chiavi di firma non impostate. Vault null");
					throw new Exception("Chiavi di firma non impostate");
				}
				// Key pair 1 of the vault signs here, and secureLoad reads the same slot, so the
				// two must stay on one pair.
				RSA.setData((RSAPrivateKey)_vault.getPrivateKey(1),(RSAPublicKey)_vault.getPublicKey(1),sensitivedata);
	
				byte[] signedData = RSA.sign((RSAPrivateKey)_vault.getPrivateKey(1));
				file = new File(filename+".sig");
				if(!file.exists())
					utils.writeLog5("Il file "+filename+".sig non esiste. Il file sara' creato e aggiornato");
				// The .sig file holds only the raw signature bytes and is overwritten on each
				// save.
				sigFos = new FileOutputStream(filename+".sig");
				sigFos.write(signedData);
			}
		}
		catch(IOException e)
 		{
			e.printStackTrace();
			// Unlike save, I/O errors are rethrown after being printed; other exceptions also
			// propagate.
			throw e;
		}finally {
			// Each stream is closed in its own try, so one failing close does not skip the others.
			try{ 
				if(fos != null) 
					fos.close();
			}catch (Exception e){}
			try{ 
				if(sigFos != null) 
					sigFos.close();
			}catch (Exception e){}
			try{ 
				if(out != null) 
					out.close();
			}catch (Exception e){}
		}
		return;
	}

	public void load(String filename) throws Exception
	{
		// A missing file fails early with its name. Any read or cast failure is rethrown as a
		// generic loading error, and in that case index keeps its previous table because the
		// assignment never happens.
		File ind = new File(filename);
		if(!ind.exists())
			throw new Exception("Il file "+filename+" non esiste");
			
		try
		{
			FileInputStream fis 	= 	new FileInputStream(filename);
			ObjectInputStream in 	= 	new ObjectInputStream(fis);
			index 					=	(Hashtable)in.readObject(); 
			in.close(); 
		}
		catch(Exception e)
 		{
			e.printStackTrace();
			throw new Exception("Errore di caricamento di "+filename);
		}
		return;
	}

	/**
	 * Carica l'index della cartella dopo averne verificato la firma; restituisce 1 in caso di errore
	 */
	public int secureLoad(String cartella,String password) throws Exception
	{
		String param	=	System.getProperty("user.dir");
		// The path is fixed under the store root: for cartella "X" the index is PAR_CERTSSTORE +
		// "/CA/X/index", and its signature is the same path plus ".sig".
		String indice	=	parameters.PAR_CERTSSTORE+"/CA/"+cartella+"/index";
		File signed		=	new File(indice + ".sig");	
		File ind		=	null;
		// Returns 0 when the table was verified and loaded. Returns 1 when either file is missing,
		// the signature does not verify or the bytes do not deserialize, and in every such case
		// the current table is kept.
		int ret			=	0;
		FileInputStream in1 = 	null;
		FileInputStream in2	=	null;
		try
		{	
			if (signed.exists())
			{
				ind 		= 	new File(indice); 
				if(ind.exists())
				{
					in1 			= 	new FileInputStream(signed);
					byte[] signedData= 	util.getBytesFromIs(in1,0);

					in2				=	new FileInputStream(ind);
					byte[] sensitivedata = util.getBytesFromIs(in2,0);
					RSA.setData((RSAPrivateKey)_vault.getPrivateKey(1),(RSAPublicKey)_vault.getPublicKey(1),sensitivedata);
	
					// The signature is checked against the full index file bytes, which matches
					// what secureSave signed.
					boolean res = RSA.verify(signedData,sensitivedata);
					if(!res)
					{
						utils.writeLog1("Il file "+indice+" non e' integro");
						return 1;
					}	
					// The file is read again and deserialized from memory, so index is replaced
					// only after the signature check has passed.
					byte[] indexdata 		= 	util.getBytesFromIs(new FileInputStream(ind),0);
     				ByteArrayInputStream fis=	new ByteArrayInputStream(indexdata);
					try
					{
                        ObjectInputStream oin 	= 	new ObjectInputStream(fis);
					    index 					=	(Hashtable)oin.readObject(); 
						oin.close(); 
					}
					catch(Exception e)
					{
						e.printStackTrace();
						utils.writeLog1("ERRORE di lettura in memoria di "+indice);
						return 1;
					}
				}
				else 
				{
					utils.writeLog5("Il file "+indice+" non e' presente");
					ret=1;
				}
			}
			else 
			{
				utils.writeLog5("Il file "+indice+".sig non e' presente");
				ret=1;
			}
		}catch(Exception e){ throw e;}
		finally {
			try
			{
				if(in1 != null)
					in1.close();
				if(in2 != null)
					in2.close();
			}catch (Exception e ){}
		}
		return ret;
	}	
}
