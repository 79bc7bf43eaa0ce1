/*
 * Loads X.509 CRLs through the Bouncy Castle ("BC") CertificateFactory, builds lookup ids from the
 * authority key identifier plus a hash of the issuer DN, finds the issuing CA in a CertsStore, and
 * checks CRL status. The checkCRLStatus overloads return numeric codes: 0 for a usable CRL, 87 or
 * 88 when the CA is not yet valid or has expired, 114 when the CRL is not yet valid, 116 when it
 * is past its next update, 117 when the signature does not verify, and 118 when no CA is found.
 * The signature is always checked before the dates. When a Date is passed in, it is overwritten
 * with the CRL's nextUpdate.
 */
package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertsStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.encoders.Hex;

public class CRLUtils {
    
    
    public static void main(String[] args) {
        
        
        CRLUtils client = new CRLUtils();
        
        
    }
    
 
  public static String getKeyId(X509CRL crl) throws Exception  {

    String id = null;

    try {
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      // getExtensionValue returns the DER-encoded extension octets, so the hex string also
      // includes the wrapping bytes around the key identifier. It returns null when the extension
      // is absent.
      byte[] authext = crl.getExtensionValue(Extension.authorityKeyIdentifier.getId());
      if (authext == null) {
        return null;
      }
      id = new String (Hex.encode(authext));
    }
    catch (Exception e) {
      // On any failure, an error is logged and id stays null, so the caller gets null instead of
      // an exception.
      utils.writeLog2("ERROR reading crl key identifier of " + crl.getIssuerDN().toString());
    }

    return id;
  }
    
  // Builds the id used to look up the CRL from the authority key identifier
  // and the hash of the issuer DN of the certificate
  public static String getIdCRL(X509Certificate cert) throws Exception  {

    // The id has the form "<authority key id>-<hex of DN hashCode>", or only "-<hash>" when there
    // is no key id. For example, a DN whose hashCode is -1 gives "-ffffffff".
    String dn = cert.getIssuerDN().toString();
    String hex = CertificateParse.getAuthorityKeyIdAsString(cert);

    if (hex == null) {
      hex="-"+Integer.toHexString(dn.hashCode());
    }
    else {
      hex += "-"+Integer.toHexString(dn.hashCode());
    }
    return hex;
  }
  
  public static String getIdCRL(X509CRL crl) throws Exception  {

    // This uses the same format as the certificate overload, so a certificate and a CRL with the
    // same issuer DN and key id produce equal ids.
    String dn = crl.getIssuerDN().toString();
    String hex = CertificateParse.getAuthorityKeyIdAsString(crl);

    if (hex == null) {
      hex="-"+Integer.toHexString(dn.hashCode());
    }
    else {
      hex += "-"+Integer.toHexString(dn.hashCode());
    }
    return hex;
  }  
    
  
  public static X509Certificate getCACertificate(String hex, CertsStore cs) throws Exception  {
    

    X509Certificate certAuthority = null;
    
    // The store result is returned unchanged, and the status checks treat null as code 118.
    certAuthority = cs.getCertificate(hex, parameters.TIPO_CA);
  
    return certAuthority;
  }

  
  public static X509Certificate getCACertificate(X509CRL crl, CertsStore cs) throws Exception  {
    
    String issuerdn = crl.getIssuerDN().toString();
    X509Certificate certAuthority = null;
    
    String hex = getIdCRL(crl);

    certAuthority = cs.getCertificate(hex, parameters.TIPO_CA);
  
    return certAuthority;
  }

  public static int checkCAExpiration(X509Certificate certAuthority, Date data) throws Exception  {
    
    // A null data means the check runs against the current time. The result is 87 before
    // notBefore, 88 after notAfter, and 0 otherwise.
    int iret = 0;
    Date oggi;
    
    if (data == null) {
      oggi = new Date();
    }
    else {
      oggi = data;
    }

    if (oggi.before(certAuthority.getNotBefore())) {
      iret = 87;
      utils.writeLog2("Certificato di ca non ancora valido. Inizio validita': " + certAuthority.getNotBefore() + " - " + certAuthority.getSubjectDN());
    }
    else if (oggi.after(certAuthority.getNotAfter()))  {
      iret = 88;
      utils.writeLog2("Il certificato di ca e' scaduto. Fine validita': " + certAuthority.getNotAfter() + " - " + certAuthority.getSubjectDN());
    }
    
    return iret;
  }

  // Verifica l'integrita' della crl passata usando il certificato di autorita'.
  // In caso di fallimento della firma usando il certificato della CA, 
  // viene tentata la verifica usando il certificato della subCA.
  public static int checkCRLStatus(X509Certificate cert_subca, X509Certificate certAuthority, X509CRL crl, String crl_name, Date data, boolean is_subca) throws Exception  {

    int iret = 1;

    try {
      
      // The CA key is tried first. On success, the log line depends on whether the CRL belongs to
      // a subCA.
      crl.verify(certAuthority.getPublicKey());
      
      if (is_subca) {
        utils.writeLog3("crl " + crl_name + " relativa alla subca " + cert_subca.getSubjectDN() + " validata dalla CA " + certAuthority.getSubjectDN());  
      }
      else {
        utils.writeLog3("crl " + crl_name + " validata dalla CA " + certAuthority.getSubjectDN());  
      }
    }

    catch (SignatureException e) {
      // After a bad signature, the subCA key is tried when one is given, but the outcome of that
      // attempt is only logged. The method then returns 117.
      utils.writeLog2("Errore verifica firma crl " + crl_name + ", emessa da " + certAuthority.getIssuerDN() + " " + e.getMessage());  
      
      //si prova la verifica con il certificato della subca            
      if (cert_subca != null) {
        try {
          crl.verify(cert_subca.getPublicKey());
          utils.writeLog3("Crl " + crl_name + " relativa alla subca " + cert_subca.getSubjectDN() + " validata dalla CA " + cert_subca.getSubjectDN());  
        }
        catch (Exception e2) {
          utils.writeLog2("Errore verifica firma per crl " + crl_name + " relativa alla subca " + cert_subca.getSubjectDN() + " " + e2.getMessage()); 
        }
      }
      
      return 117;
    }
    catch (Exception e) {
      // Other failures, such as an unusable key, also end with 117.
      e.printStackTrace();
      utils.writeLog2("Errore verifica firma crl " + crl_name);  
      return 117;
    }

    Date next_up = crl.getNextUpdate();
    Date updated = crl.getThisUpdate();
    // The validity window is always checked against the current time, never against data.
    Date oggi = new Date();
    
    if (data != null) {
      // data works as an output parameter here: the caller's Date receives the CRL's nextUpdate.
      data.setTime(next_up.getTime());  
    }
    
    // A thisUpdate in the future gives 114, and a nextUpdate already passed gives 116.
    if (oggi.before(updated)) {
      iret = 114;
      utils.writeLog2("Crl " + crl_name + " not yet valid");
    }
    else if (oggi.after(next_up))
    {
      iret = 116;
      utils.writeLog2("Crl " + crl_name + " EXPIRED on " + next_up);
    }
    else
    {
      iret = 0;
    }
          
    return iret;
  }
  
  
  public static int checkCRLStatus(String hex, X509CRL crl, String crl_name, CertsStore cs, Date data) throws Exception  {
    
    int iret = 0;
    X509Certificate certAuthority = null;
    
    // The CA is looked up by the id the caller supplies, and 118 is returned when the store has no
    // match.
    certAuthority = getCACertificate(hex, cs);
    
    if (certAuthority == null) {
      iret = 118;
      return iret;
    }
    
    // The CA's validity is checked at data before data is overwritten with nextUpdate below.
    // Reordering these steps would check the CA against the CRL's date instead. A nonzero code
    // here is returned without verifying the CRL.
    iret = checkCAExpiration(certAuthority, data);
    
    if (iret == 0) {
      try {
        crl.verify(certAuthority.getPublicKey());
        utils.writeLog3("crl " + crl_name + " validata dalla CA " + cs.getCartella() + "/" + hex + ".cer");
      }
      catch (Exception e) {
        // Any verification exception becomes 117, and the dates are then not examined.
        utils.writeLog3("crl " + crl_name + " non validata dalla CA " + cs.getCartella() + "/" + hex + " " + e.getMessage());  
        return 117;
      }
      
      Date next_up = crl.getNextUpdate();
      Date updated = crl.getThisUpdate();
      Date oggi = new Date();
      
      if (data != null) {
        data.setTime(next_up.getTime());  
      }
      
      if (oggi.before(updated)) {
        iret = 114;
        utils.writeLog3("Crl " + crl_name + " non ancora valida");
      }
      else if (oggi.after(next_up))
      {
        iret = 116;
        utils.writeLog3("Crl " + crl_name + " scadulta il " + next_up);
      }
      else
      {
        iret = 0;
      }
    }
    
    return iret;
  }
  
  
  public static int checkCRLStatus(X509CRL crl, String crl_name, CertsStore cs, Date data) throws Exception  {
    
    int iret = 0;
    X509Certificate certAuthority = null;
    
    // This overload works like the id-based one, but derives the lookup id from the CRL itself
    // through getIdCRL.
    certAuthority = getCACertificate(crl, cs);
    
    if (certAuthority == null) {
      iret = 118;
      return iret;
    }
    
    iret = checkCAExpiration(certAuthority, data);
    
    if (iret == 0) {
      
      try {
        crl.verify(certAuthority.getPublicKey());
        utils.writeLog3("crl " + crl_name + " integra");
      }
      catch (Exception e) {
        e.printStackTrace();
        
        utils.writeLog2("The public key of ca certificate doesn't verify signature for crl " + crl_name);
        return 117;
        
      }
      
      Date next_up = crl.getNextUpdate();
      Date updated = crl.getThisUpdate();
      Date oggi = new Date();
      
      if (data != null) {
        data.setTime(next_up.getTime());  
      }
      
      if (oggi.before(updated)) {
        iret = 114;
        utils.writeLog2("Crl " + crl_name + " not yet valid");
      }
      else if (oggi.after(next_up))
      {
        iret = 116;
        utils.writeLog2("Crl " + crl_name + " EXPIRED on " + next_up);
      }
      else
      {
        iret = 0;
      }
      
    }
    
    return iret;
  }

  public static X509CRL makeX509CRL(InputStream crl) throws Exception{
    X509CRL Crl = null;
   	CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
    // Exactly one CRL is read from the stream. The caller owns the stream and closes it.
    Crl = (X509CRL) cf.generateCRL(crl);
    return Crl;
  }

  public static X509CRL makeX509CRL(byte[] crl) throws Exception{
    X509CRL Crl = null;
    CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
    Crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(crl));
    return Crl;
  }

  public static X509CRL makeX509CRL(String path_crl) throws Exception {
    X509CRL crl = null;
    File fd = null;
    FileInputStream fis = null;
    
    fd = new File(path_crl);
    // A missing path gives null rather than an exception.
    if (!fd.exists()) {
      return null;
    }

    fis = new FileInputStream(fd);
    crl = makeX509CRL(fis);
    fis.close();
    
    return crl;
  }

  public static X509CRL getCRLByName(String crl_name, String dir) throws Exception {
    X509CRL crl = null;
    File fd = null;

    // The directory and name are joined with '/'. A missing file gives null.
    String path_crl = dir + "/" + crl_name;

    fd = new File(path_crl);
    if (!fd.exists()) {
      return null;
    }

    crl = makeX509CRL(path_crl);
    
    return crl;
  }


}
