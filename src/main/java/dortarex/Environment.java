package dortarex;

import evvalio.utils;

import java.security.Provider;
import java.security.Security;

public class Environment {
	
	static public Provider setXmlProvider(String provider) {
		// Il provider specificato viene inserito se non è già presente nell'elenco dei provider, altrimenti
		// viene ritornato:
		// E' possibile avere due diverse implementazioni THE "XMLDSig" (org.jcp.xml.dsig.internal.dom.XMLDSigRI)
		// and the "ApacheXMLDSig" (org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI) both exist in the JDK.
		
		Provider prov = Security.getProvider(provider);
		if (prov == null) {
			Class c = null;
			try {
				if (provider.equals("XMLDSig")) {				
					// 2 possibili classi (cambiano in base alla jdk):
					c = Class.forName("org.jcp.xml.dsig.internal.dom.XMLDSigRI");
				} else if (provider.equals("ApacheXMLDSig")) {
					c = Class.forName("org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");         		
				}
								
				if (c != null) {
					 prov =  ((Provider) c.newInstance());		              
					 // ripeto l'ultimo controllo in quanto il provider potrebbe aver un nome diverso da quello passato
		             if (Security.getProvider(prov.getName()) == null) {
		            	 utils.writeLog3("Adding XML Provider: " + prov.getName());
		            	 //l'elenco si costruisce in base all'ordine di inserimento 
		            	 // l'intenzione è inserire la classe più in alto in modo tale che, in fase di lettura 
		            	 // questa classe, prioritaria rispetto alle altre classi da cui eredita in termini di cast, 
		            	 // possa essere la prima ad essere "castata".
		            	 Security.insertProviderAt(prov, 1);// inserisco il provider la posizione 1
		            }
				} else if (provider.equals("IBMXMLCRYPTO")) {
					
					prov = Security.getProvider("IBMXMLCRYPTO");
					
				}       		
			} catch (Exception e) {
				return null;
			}
		}
		return prov; 
	}

	static public Provider setXmlDsigProvider(String provider) {
		Provider prov = Security.getProvider(provider);
		return prov;
	}	
	
	static public Provider setXmlDsigProvider() {
		Provider prov = null;
		Class c = null;
		try {		
			try {
				c = Class.forName("org.jcp.xml.dsig.internal.dom.XMLDSigRI");
			} catch (ClassNotFoundException e) {
				c = null;
			}
			
			if (c == null) {
				c = Class.forName("org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI");         		
			}								
			if (c != null) {
				prov =  ((Provider) c.newInstance());              
			} 		
			
			if (Security.getProvider(prov.getName()) == null) {
				utils.writeLog3("Adding XML Provider: " + prov.getName());					    	 
				Security.insertProviderAt(prov, 1);// inserisco il provider la posizione 1					     
			}
		} catch (Exception e) {
			return null;
		}	
		return prov;
	}
}
