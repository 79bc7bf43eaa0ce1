package evvalio;

import certstore.CertsStore;
import certstore.IndexTable;

import crl.DiskCacheEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLDecoder;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Classe che assegna il CDP di un certificato all'indice CRL
 * 
 * args[0]: file di proprieta'
 * args[1]: certificato da decodificare
 *  
 */

public class getCDP {

	public static void main(String[] args) throws Exception {

		new getCDP();
		String id = "";
		
		File fd = new File(args[0]);
		if ( ! fd.exists()) {
			utils.writeLog2("Il file " + args[0] + " non esiste");
			return;
		}

		fd = new File(args[1]);
		if ( ! fd.exists()) {
			utils.writeLog2("Il file " + args[1] + " non esiste");
			return;
		}
		
		initEnv.loadEnv(args[0]);

		X509Certificate  cert     = CertificateUtils.makeX509Cert(args[1]);
		utils.writeLog4("letto il certificato " + args[1]);
		
		String issuer = cert.getIssuerDN().toString();
		Object[] uri = GestoreCRL.GetCRLDP(cert);
		if (uri == null) {
			utils.writeLog2("Il certificato " + args[1] + " non ha CDP");
			return;
		}

		// carico la CRL dal disco
		CertsStore.loadCRL();

		// importo l'indice CRL
		IndexTable crlindex = CertsStore.getIndexCRL();

		for (int i=0; i < uri.length; i++) {
			
			String url = (String)uri[i];
			
			// A null slot ends the scan, so later entries are never read. This check must come
			// before the prefix test below, which would throw on null.
			if (uri[i] == null) break;
			
			// Only URIs starting with http or ldap, in any case, are used.
			if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("ldap")) {
				continue;
			}
			
			// decodifico la URI
			uri[i] = URLDecoder.decode((String)uri[i], "UTF-8");

			// uso come ID la concatenazione dell'Issuer e della URI
			id = util.newUniqueId(issuer+uri[i], "SHA1");

			System.out.println("letto CDP " + uri[i]);

			DiskCacheEntry entry = new DiskCacheEntry((String)uri[i], parameters.PAR_CERTSSTORE+"/CRL", id);
			entry.refresh();
			byte[] b = entry.getCRL();
			if (b == null) {
				utils.writeLog4("Non e' stato possibile scaricare la crl " );
				// Returning here skips saveCRL, so index entries added for earlier URIs in this
				// run are not saved.
				return;
			}
			
			new ByteArrayInputStream(b);

			// carico la CRL come oggetto java
			X509CRL crl1 = CRLUtils.makeX509CRL(b);
			
			// ricavo la data di scadenza
			Date scadenza = crl1.getNextUpdate();
			
			// aggiungo l'entry in coda
			Object[] indvalues = new Object[2];
			// Each index entry is keyed by issuer plus decoded URI and holds the URI and the CRL's
			// nextUpdate.
			indvalues[0] = uri[i];
			indvalues[1] = scadenza;
			crlindex.addValues(id, indvalues);
		}
		
		// salvo la CRL su disco
		CertsStore.saveCRL();

	}
	
}
