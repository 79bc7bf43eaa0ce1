package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;

/**
 * <p>Description: estensione generica della classe per la firma elettronica EUROPEA</p>
 */
public class FIRMAEUROPEA
    extends CertificatoFirma {

  /**
   * Reading the certificate, the check ends here, so the key-usage rule comes from the certificate
   * alone.
   */
  private static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

  /**
   *
   * @param _certificato X509Certificate
   * @param _cartella String
   * @param _check_crl Boolean
   * @throws Exception
   */
  public FIRMAEUROPEA(final X509Certificate _certificato, final String _cartella,
                      final Boolean _check_crl) throws Exception {
    super(_certificato, _cartella, _check_crl);
  }

  public FIRMAEUROPEA(final String _cartella, final Boolean _check_crl) throws
      Exception {
    super(_cartella, _check_crl);
  }

  /**
   * Funzione che estrae l'id del titolare della firma (CF) dal subjectDN
   * del certificato
   *
   * @return IDSigner Codice Fiscale del titolare della firma
   */

  public String leggiIDSigner() {
    // Returns null when the subject DN has no serialnumber attribute, and then Check leaves the CF
    // fields untouched.
    String codf = "";
    int sep = 0;
    //Prendo l'indentificativo dal SubjectDN
    String DN = cert.getSubjectDN().toString();
    codf = CertificateParse.getPartFromDN(DN, "serialnumber");
    if (codf != null) {
      // The prefix is matched case-insensitively and only at the very start, e.g. "it:ABC" gives
      // "ABC". A value with neither prefix comes back unchanged.
      sep = codf.toUpperCase().indexOf("IT:");
      if (sep == 0) {
        codf = codf.substring(sep + 3);
      }
      else {
        // The "TINIT-" prefix is six characters, so "TINIT-ABC123" gives "ABC123".
        sep = codf.toUpperCase().indexOf("TINIT-");
        if (sep == 0) {
          codf = codf.substring(sep + 6);
        }
      }

    }
    return codf;
  }
  /**
   * Legge il nome ed il cognome del percipiente dal subject DN
   * nel caso della Firma EUROPEA sono "NULL" per indicare
   * che non sono presenti tali informazioni
   *
   * @return String[] array contenente Nome e Cognome
   */
  public String[] leggiNome() {
    String[] arr = new String[2];
    arr[0] = "NULL"; //nome percipiente
    arr[1] = "NULL"; // cognome percipiente
    return arr;

  }
  /**
   * Esegue il controllo key usage
   *
   * @param risultati Risultati
   * @return boolean true se la verifica ha successo
   *
   * @throws Exception
   */
  public boolean KUCheck(Risultati risultati) throws Exception {
    boolean flag = true;
    //recupero la classe con i risultati evolutia
    VerifyChecks vc = ( (RisultatiVerifica) risultati).getVerifyChecks();

    //recupero il keyUsage
    boolean[] flags = cert.getKeyUsage();

    // getKeyUsage returns null when the certificate has no key usage extension, which is reported
    // as code 165.
    if (flags == null) {
      ( (RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
      ( (RisultatiVerifica) risultati).getVerifyChecks().
          setKeyUsageCodeCheck(165);
      flag = false;
    }
    else { //il keyusage è valorizzato
      // Index 0 is digitalSignature and index 1 is nonRepudiation. Either one is enough to pass.
      if (flags[1] || flags[0]) { //controllo del supporto per digitalSignature o nonRepudiation

        ( (RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(0);
        ( (RisultatiVerifica) risultati).getVerifyChecks().
            setKeyUsageCodeCheck(0);

      }
      else { // il keyusage non supporta ne digitalSignature ne nonRepudiation

        ( (RisultatiVerifica) risultati).getVerifyChecks().setKeyUsageCheck(1);
        ( (RisultatiVerifica) risultati).getVerifyChecks().
            setKeyUsageCodeCheck(163);
        flag = false;
      }
    }

    utils.writeLog5("Eseguito il controllo del keyusage");

    return flag;

  }

  /**
   * Controlla che tutti i qcstatements attesi siano presenti
   *
   * @param risultati RisultatiVerifica
   * @return boolean true se tutti i qcstatement attesi sono presenti
   * @throws Exception
   */
  public boolean QCCheck(RisultatiVerifica risultati) throws Exception {
    //estraggo al prima parte del Qcstatement
    Collection coll = CertificateParse.getQcStatementIds(cert);
    boolean flag = true;
    //recupero la classe con i risultati evolutia
    VerifyChecks vc = risultati.getVerifyChecks();
    // An empty statement list stops here with code 158, before any per-statement flags are set on
    // risultati.
    int size = coll.size(); //numero degli oidi della coll
    if (size == 0) {
      flag = false;

      vc.setQCCheck(0);
      vc.setQCCodeCheck(158);
      return flag;

    }
    boolean QcCompliance = false;
    boolean QcRetention = false;
    boolean QcSSCD = false;
    if (coll != null) {
      Iterator i = coll.iterator();
      String oid = "";
      while (i.hasNext()) {
        oid = (String) i.next();
        // Limit value is recorded when present but does not count towards the result. Only
        // Compliance, Retention and SSCD are required.
        if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance.getId())) {
          risultati.setQcCompliance(true);
          QcCompliance = true;
        }
        else if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue.getId())) {
          String limit = CertificateParse.getQcStatementValueLimit(cert);
          risultati.setQcLimitValue(limit);
        }
        else if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod.getId())) {
          int ret = CertificateParse.getQcStatementRetentionLimit(cert);
          risultati.setQcRetentionPeriod(new Integer(ret).toString());
          QcRetention = true;
        }
        else if (oid.equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.getId())) {
          risultati.setQcsscd(true);
          QcSSCD = true;
        }
      }

    }
    // When several statements are missing, each assignment overwrites the one before. So SSCD
    // (161) wins over Compliance (160), which wins over Retention (159).
    if (!QcRetention) {
      vc.setQCCodeCheck(159);
    }
    if (!QcCompliance) {
      vc.setQCCodeCheck(160);
      risultati.setQcCompliance(false);
    }
    if (!QcSSCD) {
      vc.setQCCodeCheck(161);
      risultati.setQcsscd(false);
    }
    
  
    if (QcRetention&&QcCompliance&&QcSSCD)
    	flag=true;
    else
    	flag = false;
    
    return flag;
  }

  public boolean Check(Risultati risultati) throws Exception {
    boolean flag = true;
    // The parent checks run first. The QC and CF checks run even if the parent check failed, so
    // their result fields are always filled.
    flag = super.Check(risultati);
    VerifyChecks vc = ( (RisultatiVerifica) risultati).getVerifyChecks();
    boolean ret = QCCheck( (RisultatiVerifica) risultati);
    if (ret) {
      // Both branches leave QCCheck at 0 so that getWarnings reads the code. A QC failure surfaces
      // as a warning code, not as a failed check outcome.
      vc.setQCCheck(0);
      vc.setQCCodeCheck(0);
    }
    else
      vc.setQCCheck(0);
    // The return value is false if either the parent checks or the QC statements fail.
    flag = ret&&flag;
    //CHEK CF
    String tmp = leggiIDSigner();
    if ( (tmp != null)) {
      vc.setCFCheck(0);
      vc.setCFCodeCheck(0);
      ( (RisultatiVerifica) risultati).setSignerId(tmp);
    }
    return flag;
  }
  /**
   *
   * @param risultati Risultati
   * @throws Exception
   * @return Vector[]
   */
  public Vector[] getFormatErrors(Risultati risultati) throws Exception {
    Vector[] v = super.getFormatErrors(risultati);
    return v;
  }

  /**
   *
   * @param risultati Risultati
   * @throws Exception
   * @return Vector[]
   */
  public Vector[] getCertificateFormatErrors(Risultati risultati) throws
      Exception {
    return super.getCertificateFormatErrors(risultati);
  }
  /**
   *
   * @param risultati Risultati
   * @throws Exception
   * @return Vector[]
   */
  public Vector[] getWarnings(Risultati risultati) throws Exception {
    // v[0] holds the messages and v[1] the matching codes at the same index.
    Vector[] v = new Vector[2];
    v[0] = new Vector();
    v[1] = new Vector();
    String warn = "";
    //codice dell'esito del controllo
    int code = 0;
    VerifyChecks vc = ( (RisultatiVerifica) risultati).
        getVerifyChecks();
    //controllo del QCStatements
    code = vc.getQCCheck();
    switch (code) {
      case 0:
        // Only when QCCheck is 0 is the detail code turned into a warning text.
        code = vc.getQCCodeCheck();
        switch (code) {
          case 0:
            utils.writeLog4("QCStatement presenti");
            break;
          case 158:
            warn = "QCStatement non presenti";
            break;
            case 159:
            warn = "QCstatements non conformi: QCRetention non presente";
            break;
            case 160:
            warn = "QCstatements non conformi: QCompliance non presente";
            break;
            case 161:
            warn = "QCstatements non conformi: QCSSCD non presente";
            break;
        }
        break;
        // Outcome 32 is only logged and adds no warning.
        case 32:
        utils.writeLog5("QCstatements non valutati");
        break;
        default:
        utils.writeLog2("*QCstatements non valutati*");

    }

    if (!warn.equals("")) {
      utils.writeLog2(warn);
      v[0].add(warn);
      v[1].add(new Integer(code));
    }

    return v;
  }

  /**
   *
   * @param risultati Risultati
   * @throws Exception
   */
  public void verificaFormato(Risultati risultati, Date data) throws Exception {

    //precondizioni

    if (! (risultati instanceof RisultatiVerifica))
      throw new Exception(
          "la verifica del formato nella classe richiede il tipo risultativerifica");

    // invocazione della funzione della classe base
    super.verificaFormato(risultati, data);

    //controllo che la firma e cades
    int tipoverifica = ( (RisultatiVerifica) risultati).getTipoVerifica();
    // Only verification type 0 evaluates the signature format.
    if (tipoverifica == 0) {

      int res = risultati.getSignatureFormat();

      //recupero la classe con i risultati evolutia
      VerifyChecks vc = ( (RisultatiVerifica) risultati).
          getVerifyChecks();

      if (res == parameters.IS_CADES) {
        vc.setIsCadesCodeCheck(0);
        vc.setIsCadesCheck(0);// nessun errore

      }

      else if (res == parameters.IS_CADES_V1) {
        // CAdES V1 is kept as its own code with outcome 0, so it is a warning rather than an
        // error.
        vc.setIsCadesCodeCheck(parameters.IS_CADES_V1);
        vc.setIsCadesCheck(0);//warning
      }
      else {
        // Any other format is recorded as PKCS7 with outcome 1, an error.
        vc.setIsCadesCodeCheck(parameters.IS_PKCS7);
        vc.setIsCadesCheck(1);//errore
      }

      utils.writeLog5("Eseguito il controllo del formato firma");

    }

  } // fine verificaformato
}
