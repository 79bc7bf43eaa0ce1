/*
 * Holds at most capacity entries in access order and evicts the least recently used one when an
 * insert goes past that limit. find, set and read lock one static object shared by every instance,
 * and GestioneAccessoCRL locks it around remove.
 */
package crl;

import evvalio.utils;

import java.security.cert.X509CRL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

public class LRUCrlCache<K,V> extends LinkedHashMap<K,V>  {
	protected static Object sem=new Object();
	private final int capacity;
	private static final long serialVersionUID = 1L;
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
	  // Runs after each put: with capacity 20, a 21st key makes size 21, so the least recently
	  // accessed entry is removed.
	  if(size()>capacity) return true;
	  return false;
	}
	
	public LRUCrlCache(int capacity) {
		// The true argument selects access order, so get or put on an existing key moves it to the
		// most-recent end.
		super(capacity+1,1,true);
		this.capacity=capacity;
	}
	
	public V find(K key) {
		synchronized(sem) {
			// containsKey leaves the order unchanged; only the get on a hit marks the entry as
			// recently used.
			if(containsKey(key)) {
			  	    return super.get(key);
			}
		  	 else
		  		return null;
			}
		}
	
	public void set(K key, V value) {
		synchronized(sem) {
			if(!containsKey(key)) {
				super.put(key,value);
				utils.writeLog3("crl "+(String)key+" aggiunta in memoria ");
			}
			else {
				super.put(key,value);
				utils.writeLog3("crl "+(String)key+" aggiunta in memoria con priorita piu alta");
			} 
		}
	}
	
	
	public String[] read() {
		utils.writeLog4("Richiesta la lettura della cache ");
		String[] crls=null;
		int curr=0;
		Iterator<K> keySetItr=null;
		LinkedHashMap map=null;
		synchronized(sem) {
			utils.writeLog5("Entrato nel blocco sincronizzato: ");
			map=(LinkedHashMap)this.clone();
			// The copy and the key list are taken inside the lock, so the loop below runs without
			// it; keys must be Strings and values X509CRL.
			keySetItr=new ArrayList<K>(this.keySet()).iterator();
			int count=size();
			crls=new String[count];
			utils.writeLog5("La dimensione della cache è: "+count);
		}
		while(keySetItr.hasNext()) {
			String key=(String)keySetItr.next();
			X509CRL crl_entry=(X509CRL)map.get(key);
			String s="";
			// Pads indexes below 10 to two digits, so 3 gives "03:".
			if(curr<10) {
				s="0"+curr+":";
			} 
			else s=curr+":";
			/**
			 * Data di scadenza
			 */
			Date data=crl_entry.getNextUpdate();
			DateFormat formatter = new SimpleDateFormat("ddMMyyyy:HHmmss"); 
	        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
	        String dateFormatted = formatter.format(data);
	        
			s=s+key+"-"+crl_entry.getIssuerDN()+"-"+dateFormatted;
	    	
	    	utils.writeLog4(s);
				
			crls[curr]=s;curr++;
		}
		return crls;
	}
    
	
    public static void main(String[] args) throws Exception {
    	LRUCrlCache<String,String> cache=new LRUCrlCache(20);
    	cache.put("1","1"); cache.put("2","2"); cache.put("3","3");
    }
	
}
