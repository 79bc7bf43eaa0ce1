/*
 * Maintains a certificate store on disk under the root PAR_CERTSSTORE, with a CA/<folder> area per
 * instance plus shared CIFRA, FIRMA and CRL areas. Certificates are copied in as <subject key
 * id>.cer and indexed in an IndexTable whose row holds the DN, the expiry date and, at position 2,
 * an id derived from the SHA1 digest of the encoded certificate. Integrity checks re-derive that
 * id from the file on disk and compare it with the stored one. The cipher, signature and CRL
 * tables are static and shared by every instance, while the CA table belongs to one instance and
 * must be filled by loadCA or setIndex before the checks, addFile with tipo "0"/"3", or removeOne
 * with "0". The tipo strings select the area: "0" CA folder, "1" cipher, "2" signature, "3" all of
 * them where a method handles it.
 */
package certstore;

import evvalio.CertificateUtils;
import evvalio.util;
import evvalio.utils;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import static evvalio.parameters.ERR_ISDIR;
import static evvalio.parameters.ERR_NOTCERT;
import static evvalio.parameters.ERR_NOTCIPHER;
import static evvalio.parameters.ERR_NOT_EXIST;
import static evvalio.parameters.PAR_CERTSSTORE;
import static evvalio.parameters.PAR_CERTSTOREKEY;
import static evvalio.parameters.TIPO_SUBJECT_KEYID;

public class CertsStoreUtils {

   /**
    * Index of the CA folder of this instance; stays null until loadCA or setIndex, and methods
    * that use it, such as recoverCARep and checkIntegrityCartella, do not guard against null.
    */
   private IndexTable index = null;
   /**
    * Static, so a table loaded or replaced through any instance is seen by every other instance.
    */
   private static IndexTable indexcifra = null;
   private static IndexTable indexcrl = null;
   private static IndexTable indexfirma = null;
   /**
    * Name of the CA subfolder under PAR_CERTSSTORE/CA that this instance reads and writes.
    */
   private String Cartella = "";

   /**
    * Costruttore
    *
    * @param dir cartella della CA all'interno del Certstore
    */
   public CertsStoreUtils(String dir) {
      this.Cartella = dir;
   }

   public IndexTable getIndex() {
      return index;
   }

   public void setIndex(IndexTable ind) {
      index = ind;
   }

   public static IndexTable getIndexCRL() {
      return indexcrl;
   }

   public static void setIndexCRL(IndexTable index) {
      indexcrl = index;
   }

   public static void setIndexCipher(IndexTable ind) {
      indexcifra = ind;
   }

   public static void setIndexFirma(IndexTable ind) {
      indexfirma = ind;
   }

   /**
    * Restituisce il puntatore alla tabella degli indici della cartella relativa
    * alla chiave di cifratura.
    */
   public static IndexTable getIndexCipher() {
      return indexcifra;
   }

   public static IndexTable getIndexFirma() {
      return indexfirma;
   }

   /**
    * Verifica che esista la cartella che contiene il Certificate Store
    */
   public void init() throws Exception {
      File f = new File(PAR_CERTSSTORE);
      if (!f.exists()) {
         utils.writeLog1("ERRORE - Certstore: " + PAR_CERTSSTORE + " doesn't exist");
         throw new Exception("Certstore: " + PAR_CERTSSTORE + " doesn't exist");
      }
   }

   /**
    * Failures to save are printed and swallowed, so callers get no signal that the CRL index was
    * not written.
    */
   public static void saveCRL() {
      if (indexcrl != null) {
         try {
            indexcrl.save(PAR_CERTSSTORE + "/" + "indexcrl");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public static int loadCRL() {
      // A fresh table replaces the previous one before loading, so after a failed load the old
      // contents are gone.
      indexcrl = new IndexTable();
      try {
         File f = new File(PAR_CERTSSTORE + "/indexcrl");
         // A missing index file is not an error: the result is 0 with an empty table.
         if (f.exists()) {
            indexcrl.load(PAR_CERTSSTORE + "/indexcrl");
         }
         return 0;
      } catch (Exception e) {
         return 1;
      }
   }

   public static int loadCipher() throws Exception {
      indexcifra = new IndexTable();
      // A blank store path or a missing indexcipher file is only logged; the method still returns
      // 0 and leaves an empty table, and 1 is returned only when the load itself throws.
      try {
         if (PAR_CERTSSTORE == null || PAR_CERTSSTORE.equals("")) {
            utils.writeLog1("Il path del certstore non e' stato impostato");
         } else {
            File f = new File(PAR_CERTSSTORE + "/indexcipher");
            if (f.exists()) {
               indexcifra.load(PAR_CERTSSTORE + "/indexcipher");
            } else {
               utils.writeLog1("Il file " + PAR_CERTSSTORE + "/indexcipher " + " non esiste");
            }
         }
         return 0;
      } catch (Exception e) {
         e.printStackTrace();
         return 1;
      }
   }

   /**
    * Same flow as loadCipher, for the indexfirma file and the signature table.
    */
   public static int loadFirma() throws Exception {
      indexfirma = new IndexTable();
      try {
         if (PAR_CERTSSTORE == null || PAR_CERTSSTORE.equals("")) {
            utils.writeLog1("Il path del certstore non e' stato impostato");
         } else {
            File f = new File(PAR_CERTSSTORE + "/indexfirma");
            if (f.exists()) {
               indexfirma.load(PAR_CERTSSTORE + "/indexfirma");
            } else {
               utils.writeLog1("Il file " + PAR_CERTSSTORE + "/indexfirma " + " non esiste");
            }
         }
         return 0;
      } catch (Exception e) {
         e.printStackTrace();
         return 1;
      }
   }

   /**
    * Carica la CA specificata dal file index
    *
    * @param password password per la verifica del file index
    */
   public int loadCA(String password) throws Exception {
      // The table is recreated on every call, so with a null password the instance ends up with an
      // empty index and the result is 0 without anything being read.
      index = new IndexTable();
      int ret = 0;
      if (password != null) {
         if (PAR_CERTSSTORE == null || PAR_CERTSSTORE.equals("")) {
            throw new Exception("Il parametro CERTSTORE non e' impostato");
         }
         if (PAR_CERTSTOREKEY == null || PAR_CERTSTOREKEY.equals("")) {
            throw new Exception("Il parametro CERTSTOREKEY non e' impostato");
         }
         // The signing keys must be set before secureLoad, which is given the same password; a
         // failure here is wrapped into a generic error naming the key file.
         try {
            index.setSignKeys(PAR_CERTSTOREKEY, password);
         } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("Errore di apertura di " + PAR_CERTSTOREKEY);
         }
         ret = index.secureLoad(Cartella, password);
      }
      return ret;
   }

   /**
    * Controlla l'integrita di un solo certificato all'interno del Certstore
    *
    * @return intero indicante il risultato del controllo (OK: 0 , ERRORE: 1)
    */
   public int checkIntegrityOne(String hashDN) throws Exception {
      Object value[] = null;
      String hexcert = null;
      String filename = null;
      File fd = null;
      String files[] = null;
      int indice = 0, i;
      String file_to_found = hashDN + ".cer";
      boolean trovato_parziale = false;
      boolean trovato_completo = false;

      // A key starting with "-" is treated as a suffix: the first file in the folder whose name
      // ends with key+".cer" is taken, and hashDN becomes that file name without ".cer". For
      // example "-ab" matching "12-ab.cer" turns hashDN into "12-ab", which is then used for the
      // index lookup.
      if (hashDN.startsWith("-")) {
         File fd2 = new File(PAR_CERTSSTORE + "/CA/" + Cartella);
         if (fd2.exists()) {
            files = fd2.list();
            for (i = 0; i < files.length; i++) {
               filename = PAR_CERTSSTORE + "/CA/" + Cartella + "/" + files[i];
               if (files[i].endsWith(file_to_found)) {
                  indice = files[i].indexOf(".cer");
                  hashDN = files[i].substring(0, indice);
                  trovato_parziale = true;
                  break;
               }
            }
         }
      } else {
         filename = PAR_CERTSSTORE + "/CA/" + Cartella + "/" + hashDN + ".cer";
         fd = new File(filename);
         if (fd.exists()) {
            trovato_completo = true;
         }
      }
      // When no suffix match was found, the path is rebuilt from hashDN so the existence flags
      // decide the result below.
      if (!trovato_parziale) {
         filename = PAR_CERTSSTORE + "/CA/" + Cartella + "/" + hashDN + ".cer";
      }
      if (filename == null) {
         utils.writeLog2(file_to_found + " non trovato");
         return 1;
      } else {
         if (!(trovato_completo || trovato_parziale)) {
            utils.writeLog5(filename + " non trovato");
            return 1;
         }
      }
      if (index == null) {
         utils.writeLog1("ERRORE GRAVE: LA HASHTABLE NON E' INIZIALIZZATA");
         return 1;
      }
      // The lookup uses the possibly expanded hashDN, so a suffix key only passes if the full file
      // stem is an index key.
      value = index.getValue(hashDN);
      if (value == null) {
         index.list("");
         Iterator iter = index.getValues();
         int size = index.getSize();
         if (size == 0) {
            utils.writeLog4("Index size of " + PAR_CERTSSTORE + "/CA/" + Cartella + " is " + size);
         }
         utils.writeLog2("Controllo integrita' fallito: il certificato di CA " + hashDN + " non e' presente nel file index");
         return 1;
      } else {
         // The id is rebuilt the same way addFile builds it: DER encoding, SHA1 digest, then
         // newUniqueId; any change to the file bytes gives a different id than value[2].
         X509Certificate x509 = CertificateUtils.makeX509Cert(filename);
         byte[] certarr = x509.getEncoded();
         byte[] certarrhash = util.digest(certarr, "SHA1");
         hexcert = util.newUniqueId(certarrhash, "SHA1");
         if (!value[2].equals(hexcert)) {
            utils.writeLog2("INTEGRITY CHECK FAILED: ");
            utils.writeLog2((String)value[0]);
            utils.writeLog2("(" + hashDN + ".cer)");
            utils.writeLog2("is tampered");
            return 1;
         }
         return 0;
      }
   }

   /**
    * Rimuove dalla tabella degli indici le voci non coerenti con i certificati
    * presenti nel CertStore (file mancanti o alterati)
    *
    * @throws Exception
    */
   public int recoverCARep() throws Exception {
      Iterator iter = index.getValues();
      String filename = null;
      Object key = null;
      File fd = null;
      Vector v = new Vector();
      Object[] value = null;
      // The iterator yields the index keys, which double as file stems.
      while (iter.hasNext()) {
         key = iter.next();
         filename = PAR_CERTSSTORE + "/CA/" + Cartella + "/" + (String) key + ".cer";
         fd = new File(filename);
         if (!fd.exists()) {
            // Keys are only collected here and removed after the loop, so the table is not changed
            // while it is being iterated.
            v.add(key);
            utils.writeLog2("THE CERTIFICATE " + filename
                    + " DOESN'T EXIST ANYMORE. THE ENTRY WILL BE REMOVED");
            continue;
         }

         value = index.getValue((String) key);
         X509Certificate x509 = CertificateUtils.makeX509Cert(filename);
         byte[] certarr = x509.getEncoded();
         byte[] certarrhash = util.digest(certarr, "SHA1");
         String hexcert = util.newUniqueId(certarrhash, "SHA1");
         if (!value[2].equals(hexcert)) {
            v.add(key);
            utils.writeLog2("INTEGRITY OF CERTIFICATE " + filename
                    + " CANNOT BE GUARANTEEDED.\n THE FILE WILL BE REMOVED");
         }
      }
      if (v.size() > 0) {
         for (int i = 0; i < v.size(); i++) {
            index.removeValue((String) v.elementAt(i));
         }
         utils.writeLog2("Certificate store restored after integrity check failure");
      } else {
         utils.writeLog2("INTEGRITY OF CERTSTORE CAN'T BE GUARANTEEDED");
      }
      return 0;
   }

   /**
    * Controlla l'esistenza della struttura di directory del Certstore
    *
    * @return intero indicante il risultato del controllo (OK: 0 , ERRORE: 1)
    */
   public static int checkIntegrityAll() throws Exception {
      int iret = 0;
      File f = new File(PAR_CERTSSTORE);
      if (!f.exists()) {
         utils.writeLog2("THE DIRECTORY " + PAR_CERTSSTORE + " DOESNT'T EXIST");
         iret = 1;
         return iret;
      }
      f = new File(PAR_CERTSSTORE + "/CA/");
      if (!f.exists()) {
         utils.writeLog2("THE DIRECTORY " + PAR_CERTSSTORE + "/CA/ " + "DOESNT'T EXIST");
         iret = 1;
         return iret;
      }
      f = new File(PAR_CERTSSTORE + "/CRL");
      if (!f.exists()) {
         utils.writeLog2("THE DIRECTORY " + PAR_CERTSSTORE + "/CRL/ " + "DOESNT'T EXIST");
         iret = 1;
         return iret;
      }
      utils.writeLog3("CertStore structure OK");
      return 0;
   }

   /**
    * Controlla l'integrita di tutti i certificati della cartella della CA
    * all'interno del Certstore
    *
    * @throws Exception
    * @return intero indicante il risultato del controllo (OK: 0 , ERRORE: 1)
    */
   public int checkIntegrityCartella() throws Exception {
      File f = new File(PAR_CERTSSTORE + "/CA/" + Cartella);
      int iret = 0;
      // A missing CA folder is logged but reported as 0, the same value as a successful check.
      if (!f.exists()) {
         utils.writeLog2("THE DIRECTORY " + PAR_CERTSSTORE + "/CA/" + Cartella + " DOESNT'T EXIST");
         return iret;
      }
      // The load result gates the loop: if secureLoad returns non-zero, no certificate is checked
      // and that value is returned as is.
      iret = index.secureLoad(Cartella, null);
      utils.writeLog3("Index size of " + Cartella + ": " + index.getSize());
      Iterator iter = index.getValues();
      Object key = null;
      while (iret == 0 && iter.hasNext()) {
         key = iter.next();
         iret = checkIntegrityOne((String) key);
         if (iret == 1) {
            break;
         }
      }
      if (iret == 1) {
         utils.writeLog1("Fallito il controllo di integrita' della cartella " + Cartella);
      } else {
         utils.writeLog3("Certificate integrity OK");
      }
      return iret;
   }

   /**
    * Acquisisce la stringa che identifica i dati anagrafici da un oggetto
    * Certificate
    *
    * @param x509 l'oggetto X509Certificate
    */
   public String getNameFromDN(X509Certificate x509) throws Exception {
      String dn = x509.getSubjectDN().toString(), serial = null, GN = null, SN = null, CN = null, elem = "";
      StringTokenizer st = new StringTokenizer(dn, ",");
      while (st.hasMoreElements()) {
         elem = (String) st.nextElement();
         elem = elem.trim();
         if (elem.toLowerCase().startsWith("sn=")) {
            SN = elem.substring(3);
         }
         if (elem.toLowerCase().startsWith("givenname")) {
            // The offsets 3, 10 and 13 skip "sn=", "givenname=" and "serialnumber=" including the
            // equals sign.
            GN = elem.substring(10);
         }
         if (elem.toLowerCase().startsWith("serialnumber")) {
            serial = elem.substring(13);
         }
         if (elem.toLowerCase().startsWith("cn=")) {
            CN = elem.substring(3);
         }
         if (GN != null && SN != null) {
            return SN + "," + GN;
         }
         if (serial != null) {
            return serial;
         }
         if (CN != null) {
            return CN;
         }
      }
      return "";
   }

   /**
    * Restituisce i dati associati alla chiave nella tabella degli indici
    *
    * @param key chiave del certificato
    */
   public Object[] getValue(String key, String tipo) {
      return index.getValue(key);
   }

   /**
    * Salva le tabelle degli indici del Certificate Store indicate dal tipo
    *
    * @param tipo tipo di tabella da salvare
    * @param password password per il salvataggio del file index della CA
    */
   public void Save(String tipo, String password) throws Exception {
      if (tipo.equals("1") || tipo.equals("3")) {
         try {
            if (indexcifra != null) {
               indexcifra.save(PAR_CERTSSTORE + "/" + "indexcipher");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      if (tipo.equals("2") || tipo.equals("3")) {
         try {
            if (indexfirma != null) {
               indexfirma.save(PAR_CERTSSTORE + "/" + "indexfirma");
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      if (tipo.equals("0") || tipo.equals("3")) {
         try {
            if (index != null) {
               int i = index.getSize();
               String ind = PAR_CERTSSTORE + "/CA/" + Cartella + "/index";
               File ft = new File(ind);
               try {
                  // The CA index is written with secureSave under the given password into the
                  // folder of this instance, unlike the other two tables which use a plain save at
                  // the store root.
                  index.secureSave(ind, password);
               } catch (Exception e) {
                  throw e;
               }

            }
         } catch (Exception e) {
            e.printStackTrace();
            throw e;
         }
      }
   }

   /**
    * Aggiunge al CertStore il file di cui e' stato passato in input l'oggetto
    * X509Certificate
    *
    * @param x509 il certificato
    */
   public int addFile(X509Certificate x509, String tipo) throws Exception {
      byte[] certarr = null;
      String dn = x509.getSubjectDN().toString();
      boolean[] ku = x509.getKeyUsage();
      Date scadenza = x509.getNotAfter();
      String hexDN = CertificateUtils.getCertificateId(x509, TIPO_SUBJECT_KEYID);
      certarr = x509.getEncoded();
      byte[] certarrhash = util.digest(certarr, "SHA1");
      // This id is what the integrity checks later recompute and compare against.
      String hexcert = util.newUniqueId(certarrhash, "SHA1");
      Object arr[] = null;
      utils.writeLog4("              Hexadecimal(key):" + hexDN);
      if (tipo.equals("1") || tipo.equals("3")) {
         File fd;
         // A missing key usage extension gives a null array, which rejects the certificate for the
         // cipher area.
         if (ku != null && ku[2]) { // cartella che contiene le chiavi per la cifratura
            arr = new Object[4];
            // Cipher rows hold "name|DN" using getNameFromDN, and a fourth element set to "0".
            arr[0] = new String(getNameFromDN(x509) + "|" + dn);
            arr[1] = scadenza;
            arr[2] = hexcert;
            arr[3] = "0";
            utils.writeLog4("              DN(1):" + arr[0]);
            utils.writeLog4("              Expiration date(2):" + arr[1]);
            utils.writeLog4("              preselected(4):" + arr[3]);
            fd = new File(PAR_CERTSSTORE + "/CIFRA");
            if (!fd.exists()) {
               fd.mkdir();
            }
            // The file is copied even when the cipher table is null, in which case only a log line
            // is written and 0 is still returned.
            util.fileCopy(x509, hexDN + ".cer", PAR_CERTSSTORE + "/CIFRA");
            if (indexcifra == null) {
               utils.writeLog2("CIPHER HASHTABLE NOT INITIALIZED");
            } else {
               indexcifra.addValues(hexDN, arr);
            }
            return 0;
         } else if (tipo.equals("1")) {
            utils.writeLog2("THE CERTIFICATE ISN'T A CIPHER CERTIFICATE");
            return ERR_NOTCIPHER;
         }
      }
      if (tipo.equals("2") || tipo.equals("3")) {
         if (ku != null && ku[1]) {
            arr = new Object[3];
            arr[0] = dn;
            arr[1] = scadenza;
            arr[2] = hexcert;
            utils.writeLog4("              DN(0):" + arr[0]);
            utils.writeLog4("              Expiration date(1):" + arr[1]);
            // Unlike the CIFRA branch, no directory is created here before the copy.
            util.fileCopy(x509, hexDN + ".cer", PAR_CERTSSTORE + "/FIRMA");
            if (indexfirma == null) {
               utils.writeLog2("SIGNATURE HASHTABLE NOT INITIALIZED");
            } else {
               indexfirma.addValues(hexDN, arr);
            }
            return 0;
         } else if (tipo.equals("2")) {
            utils.writeLog2("THE CERTIFICATE ISN'T A SIGNATURE CERTIFICATE");
            // The signature rejection returns the literal 919 rather than a named constant.
            return 919;
         }
      }
      if (tipo.equals("0") || tipo.equals("3")) {
         // CA rows record the folder name as a fourth element; this step runs for tipo "0", or for
         // "3" when neither earlier area accepted the certificate.
         arr = new Object[4];
         arr[0] = dn;
         arr[1] = scadenza;
         arr[2] = hexcert;
         arr[3] = Cartella;
         utils.writeLog4("              DN(1):" + arr[0]);
         utils.writeLog4("              Expiration date(2): " + arr[1]);
         utils.writeLog4("              cartella(4): " + arr[3]);
         File fd = new File(PAR_CERTSSTORE + "/CA/" + Cartella);
         if (!fd.exists()) {
            fd.mkdir();
         }
         util.fileCopy(x509, hexDN + ".cer", PAR_CERTSSTORE + "/CA/" + Cartella);
         // Uses the instance index without a null check, so loadCA or setIndex must have run
         // first.
         index.addValues(hexDN, arr);
      }
      utils.writeLog4("Certificate " + hexDN + ".cer imported into CertStore");
      return 0;
   }

   /**
    * Controlla se il file X509Certificate e' contenuto in una determinata
    * cartella del Certificate Store
    *
    * @param id identificativo del certificato
    * @param tipo cartella (cifra, firma, CA)
    */
   public boolean isIn(String id, String tipo) throws Exception {
      File f = null;
      if (tipo.equals("1") || tipo.equals("3")) {
         f = new File(PAR_CERTSSTORE + "/CIFRA/" + id + ".cer");
         if (f.exists()) {
            return true;
         } else {
            return false;
         }
      } else if (tipo.equals("2") || tipo.equals("3")) {
         f = new File(PAR_CERTSSTORE + "/FIRMA/" + id + ".cer");
         if (f.exists()) {
            return true;
         } else {
            return false;
         }
      } else if (tipo.equals("0") || tipo.equals("3")) {
         f = new File(PAR_CERTSSTORE + "/CA/" + Cartella + "/" + id + ".cer");
         if (f.exists()) {
            return true;
         } else {
            return false;
         }
      }
      return false;
   }

   /**
    * Aggiunge al Certstore il file indicato tramite il parametro ingresso
    * tramite file
    *
    * @param filename nome del file da importare
    */
   public int addFile(String filename, String tipo) throws Exception {
      File fdtemp = null;
      X509Certificate x509 = null;
      fdtemp = new File(filename);
      utils.writeLog4("Adding certificate " + filename + " to " + Cartella);
      if (fdtemp.isDirectory()) {
         utils.writeLog2("****FILE " + filename + " IS A DIRECTORY");
         return ERR_ISDIR;
      }
      if (!fdtemp.exists()) {
         utils.writeLog2("****FILE " + filename + " DOESN'T EXIST");
         return ERR_NOT_EXIST;
      }
      try {
         x509 = CertificateUtils.makeX509Cert(filename);
      } catch (Exception e) {
         utils.writeLog2("****FILE " + filename + " ISN'T A CERTIFICATE");
         return ERR_NOTCERT;
      }
      if (x509 == null) {
         utils.writeLog2("****FILE " + filename + " ISN'T A CERTIFICATE");
         return ERR_NOTCERT;
      }
      return addFile(x509, tipo);
   }

   /**
    * Aggiunge al Certstore tutti i file presenti sotto una certa directory
    * (dir)
    *
    * @param dir directory della lista file
    */
   public int addAll(String dir, String tipo, Vector errori) throws Exception {
      File fd = new File(dir);
      // A missing directory is created, so the listing that follows normally succeeds but is empty
      // and the result is 0.
      if (!fd.exists()) {
         utils.writeLog2("DIRECTORY " + dir + " NOT EXISTING. The directory will be created");
         fd.mkdir();
      }
      String[] filenames = fd.list();
      String filename = null;
      if (filenames == null) {
         utils.writeLog2("NO CERTIFICATE IN " + dir);
         return 915;
      }
      int size = filenames.length;
      int iret = 0;
      int ret = 0;
      for (int i = 0; i < size; i++) {
         filename = dir + "/" + filenames[i];
         iret = addFile(filename, tipo);
         if (iret != 0) {
            errori.add(filenames[i] + ": " + util.getMessage(iret));
            if (ret == 0) {
               ret = 1;
            }
         }
      }
      return ret;
   }

   /**
    * Rimuove tutti i file contenuti nella directory indicata
    */
   public void removeAll(String path) {
      util.deletefilesInDir(path);
   }

   /**
    * Rimuove un certificato dal Certstore
    *
    * @param hashDN Hash DN del certificato
    * @return l'esito della rimozione (OK: 0, file inesistente: 1)
    */
   public int removeOne(String hashDN, String tipo) {
      String filename = null;
      File fd = null;
      if (tipo.equals("1")) {
         filename = PAR_CERTSSTORE + "/CIFRA/" + hashDN + ".cer";
      } else if (tipo.equals("0")) {
         filename = PAR_CERTSSTORE + "/CA/" + Cartella + "/" + hashDN + ".cer";
      } else if (tipo.equals("2")) {
         filename = PAR_CERTSSTORE + "/FIRMA/" + hashDN + ".cer";
      }
      fd = new File(filename);
      if (fd != null) {
         if (!fd.exists()) {
            utils.writeLog2("FILE " + filename + " DOESN'T EXIST");
            return 1;
         }
         fd.delete();
      }
      if (tipo.equals("0")) {
         index.removeValue(hashDN);
      } else if (tipo.equals("2")) {
         indexfirma.removeValue(hashDN);
      } else {
         indexcifra.removeValue(hashDN);
      }
      utils.writeLog2(filename + "DELETED");
      return 0;
   }

   /**
    * Restituisce l'oggetto X509Certificate contenuto nel Certificate Store in
    * base ad un certificato identificato dal DN
    *
    * @param hashDN:
    * Hash DN del certificato
    */
   public X509Certificate getCertificate(String hashDN, String tipo) throws Exception {
      String filename = null;
      int iret = 0;
      if (tipo != null) {
         if (tipo.equals("0")) {
            if (!hashDN.startsWith("-")) {
               filename = PAR_CERTSSTORE + "/CA/" + Cartella + "/" + hashDN + ".cer";
            } else {
               File fd2 = new File(PAR_CERTSSTORE + "/CA/" + Cartella);
               if (fd2.exists()) {
                  String files[] = fd2.list();
                  for (int i = 0; i < files.length; i++) {
                     if (files[i].endsWith(hashDN + ".cer")) {
                        filename = PAR_CERTSSTORE + "/CA/" + Cartella + "/" + files[i];
                        break;
                     }
                  }
               }
            }
            utils.writeLog5("Richiesta la ricerca di: " + filename);
         } else if (tipo.equals("2")) {
            filename = PAR_CERTSSTORE + "/FIRMA/" + hashDN + ".cer";
         } else {
            filename = PAR_CERTSSTORE + "/CIFRA/" + hashDN + ".cer";
         }
      }
      X509Certificate cert = null;
      if (filename != null) {
         File fd2 = new File(filename);
         if (fd2.exists()) {
            if (tipo.equals("0")) {
               // The original hashDN is passed on, so checkIntegrityOne repeats the suffix search
               // and the index lookup on its own.
               iret = checkIntegrityOne(hashDN);
               if (iret == 1) {
                  return null;
               }
            }
            cert = getCertificateByFilename(filename);
         } else {
            utils.writeLog5(filename + " non trovato");
         }
      }
      return cert;
   }

   /**
    * Parses every certificate listed in the CA index whose file exists in this folder; no
    * self-signature test is made on them. Other tipos, a null tipo or a missing folder give an
    * empty set.
    */
   public Set getSelfSignedCertificates(String tipo) throws IOException, CertificateException, NoSuchProviderException {
      String filename = null;
      Set list = new HashSet();
      if (tipo != null) {
         if (tipo.equals("0")) {
            File fd2 = new File(PAR_CERTSSTORE + "/CA/" + Cartella);
            if (fd2.exists()) {
               for (Iterator it = index.getValues(); it.hasNext();) {
                  String key = (String) it.next();
                  filename = PAR_CERTSSTORE + "/CA/" + Cartella + "/" + key + ".cer";
                  File f = new File(filename);
                  if (f.exists()) {
                     X509Certificate certificate = CertificateUtils.makeX509Cert(filename);
                     list.add(certificate);
                  }
               }
               return list;
            }
         }
      }
      return list;
   }

   /**
    * Parse errors are printed and turned into a null result, so callers must check for null rather
    * than catch an exception.
    */
   public static X509Certificate getCertificateByFilename(String filename)
           throws Exception {
      try {
         return CertificateUtils.makeX509Cert(filename);
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

}
