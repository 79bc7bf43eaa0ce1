package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

/**
 * <p>Description: <dr> Estensione generica della classe certificato per rispondere alle
 * chiamate ai metodi del certificato su di un certificato che non è un Firma Italia
 * o Firma Europea</p>
 */
public class GENERICO
    extends Certificato {

  /**
   *
   * @param _certificato X509Certificate
   * @param _cartella String
   * @param _check_crl Boolean
   * @throws Exception
   */
  public GENERICO(final X509Certificate _certificato, final String _cartella,
                  final Boolean _check_crl) throws Exception {
    // This class is used for certificates that are neither a Firma Italia nor a Firma Europea.
    super(_certificato, _cartella, _check_crl);
  }

  // Metodo che esegue il controllo sulla verifica, in questo caso viene impostato
  // sempre un esito positivo senza codice di errore
  public boolean Check(Risultati risultati) throws Exception {

// tipo errore
    risultati.getVerifyChecks().setIsCadesCodeCheck(0);
    // esito
    risultati.getVerifyChecks().setIsCadesCheck(0);
    // The CAdES fields are always set to no error, whatever the certificate holds.
    return true;

  }
  /**
   * Metodo che esegue il controllo key usage
   * In questo caso viene restituito sempre un esito positivo
   *
   * @param risultati Risultati
   * @throws Exception
   * @return boolean
   */
  public boolean KUCheck(Risultati risultati) throws Exception {
    // Key usage is never evaluated for this type of certificate.
    return true;
  }

  // metodo che recupera l'id del firmatario
  // come convenzione lo viene recuperato dal common name del certificato
  // fino al primo simbolo '/'

  public String leggiIDSigner() {

    String classe = this.getClass().getName();
    int ind = classe.lastIndexOf('.');
    if (ind > 0) {
      classe = classe.substring(ind + 1);
    }

    int sep = 0;
    String codf = null;
    String DN = cert.getSubjectDN().toString();
    String CF = CertificateParse.getPartFromDN(DN, "cn");
    // sep > 0 means the CN must contain text before the first '/'. "ABC/123" gives "ABC", while
    // "/123" or a CN with no '/' gives "".
    sep = CF.indexOf('/');
    if (sep > 0) {
      codf = CF.substring(0, sep);

    }

    // An id is never returned as null here, unlike FIRMAEUROPEA.leggiIDSigner, so Check-style
    // callers always get a string.
    if (codf == null || codf.equals("")) {
      //se l'id firmatario e' nullo restituisco una stringa vuota
      codf = "";
    }

    return codf;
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
  public Vector[] getErrors(Risultati risultati) throws Exception {
    return super.getErrors(risultati);
  }

  /**
   *
   * @param risultati Risultati
   * @throws Exception
   */
  public void verificaFormato(Risultati risultati, Date data) throws Exception {
    super.verificaFormato(risultati, data);
  }
}
