/*
 * Logs, for each CRL, its issuer or key, whether it is EXPIRED or VALID against the current time,
 * and its expiration date, all through utils.writeLog2. One overload parses every file in a
 * directory through CRLUtils.makeX509CRL. The other reads the CertsStore CRL index, where each
 * value array holds a name string at index 0 and a next-update Date at index 1, and keeps only the
 * entries whose name contains a case-insensitive filter.
 */
package evvalio;

import certstore.CertsStore;
import certstore.IndexTable;

import java.io.File;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/** Classe per la stampa di informazioni contenute nelle CRL */
public class CRL {

  public static void printInfo(String[] args, String dir) throws Exception
  {
    File fd = new File(dir);
    String[] filenames = fd.list();
    String filename = null;
    int count = filenames.length;
    // An empty directory only adds this log line, and the loop below then runs zero times.
    if (count == 0) {
      utils.writeLog2("Nessuna crl presente nella cartella " + dir);   
    }


    for (int j = 0; j < count; j++) {
      // The path is joined with a backslash separator before the whole file is read and parsed as
      // a CRL.
      filename = dir + "\\" + filenames[j];
      X509CRL crl = CRLUtils.makeX509CRL(util.getBytesFromFile(filename));
      
      Date scadenza = crl.getNextUpdate();
      Date oggi = new Date();
      
      utils.writeLog2("--------------->CRL " + crl.getIssuerDN().getName());
      
      // The comparison is strict, so a CRL whose next update equals the current instant is still
      // reported VALID.
      if (oggi.after(scadenza))
      {
    	  utils.writeLog2("                EXPIRED");
      }
      else
      {
    	  utils.writeLog2("                VALID");
      }
      
      utils.writeLog2("                EXPIRATION DATE: " + scadenza);
    }
  }
  
  
  public static void printInfo(String args)
  {
    IndexTable crlindex;
    String dir = null;
    dir = parameters.PAR_CERTSSTORE + "/CRL";
    crlindex = CertsStore.getIndexCRL();
    
    String filter;
    if (args == null) {
      // indexOf("") returns 0, so the empty filter lets every index entry pass the check below.
      filter = "";  // nessun filtro: tutte le crl
    }
    else {
      filter = args;
    }
    
    int countCRL = 0;
    String key;
    
    
    Iterator it = crlindex.getValues();

    Object s[] = null;
    while ( it.hasNext() ) {
      key = (String) it.next();
      
      s = crlindex.getValue(key);
      
      // This is a case-insensitive substring match on the name in s[0], so filter "Test" keeps "my
      // test ca". Entries without a match are skipped.
      if ( ((String) s[0]).toLowerCase().indexOf(filter.toLowerCase()) == -1 ) {
        continue;
      }
      
      {
        Date oggi = new Date();
        
        utils.writeLog2("--------------->CRL " + key);
        
        utils.writeLog2("                " + (String) s[0]);
        
        // s[1] must hold a Date, because the cast here and the log line below both rely on it.
        if (oggi.after( (Date) s[1] )) {
          utils.writeLog2("                EXPIRED");
        }
        else {
          utils.writeLog2("                VALID");
        }
        utils.writeLog2("                EXPIRATION DATE: " + (Date) s[1]);
        
        countCRL++;
      }
    }
  }
  
}
