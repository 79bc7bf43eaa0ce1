/*
 * Builds and validates X.509 certificate paths with the Bouncy Castle PKIX implementation, with
 * revocation checking turned off in both cases. getIntermediateCerts collects the non-self-signed
 * CA certificates from a Bouncy Castle Store or a List. sortCerts then chains them from the user
 * certificate's issuer upward and reports the first and last links through one-element arrays. A
 * caller can turn an ordered list into a CertPath with getCertPath and validate it against a
 * single root. Alternatively, it can let CertPathBuilder search for a path from the store's
 * self-signed CA certificates.
 */
package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertsStore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Store;

/**
 *
 * class that provides methods for the certificate path validation.
 *
 */
public class CertPathVerifier{



  /**
   * It builds the certificate path using the self-signed certificates of the
   * certificates store as trust anchors.
   *
   */
  public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate certificate, Set intermediateCerts, CertsStore cs, Date data) throws CertPathBuilderException, GeneralSecurityException,InvalidAlgorithmParameterException, IOException{

    Set trustedRootCerts = null;

    // The trust anchors are the self-signed CA certificates of the store.
    trustedRootCerts = cs.getSelfSignedCertificates(parameters.TIPO_CA);
    return verifyCertificate(certificate, trustedRootCerts, intermediateCerts, data);
 }

 //verifica se il certificato e' autofirmato
 private static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException{
   // A certificate counts as self-signed when its own public key verifies its signature. A
   // SignatureException or an InvalidKeyException means false, and other exceptions propagate to
   // the caller.
   try{
       PublicKey key = cert.getPublicKey();
       cert.verify(key);
       return true;
   } catch(SignatureException sigEx){
       return false;
   } catch(InvalidKeyException keyEx){
       return false;
   }
 }

 public static ArrayList getCertPathList(Store cs, X509Certificate lastCert[], X509Certificate[]  firstCert,  X509Certificate user_cert) throws Exception {

   return getIntermediateCerts(cs, lastCert, firstCert, user_cert);
  }
  
  
 public static ArrayList getCertPathList(List certificati, X509Certificate lastCert[], X509Certificate[]  firstCert,  X509Certificate user_cert) throws Exception {

   return getIntermediateCerts(certificati, lastCert, firstCert, user_cert);
  }
  


 public static CertPath getCertPath(List certchain,  X509Certificate rootCert[]) throws Exception{
   CertPath cp = null;
   
   // The certificates keep their list order in the CertPath, which PKIX expects to run from the
   // target toward the root.
   cp = CertificateFactory.getInstance("X.509", "BC").generateCertPath(certchain);
   
   return cp;
 }

  public static ArrayList getIntermediateCerts(Store cs, X509Certificate lastCert[], X509Certificate[]  firstCert, X509Certificate user_cert)
        throws CertStoreException, CertificateException, NoSuchAlgorithmException,
               NoSuchProviderException, IOException
  {
 
    // A null selector makes a Bouncy Castle Store return every entry it holds.
    Collection coll = cs.getMatches(null);
    Iterator j = coll.iterator();
    ArrayList list = new ArrayList(coll);
    
    return getIntermediateCerts(list, lastCert, firstCert, user_cert);
    
  }
  
  
  public static ArrayList getIntermediateCerts(List list, X509Certificate lastCert[], X509Certificate[]  firstCert, X509Certificate user_cert)
        throws CertStoreException, CertificateException, NoSuchAlgorithmException,
               NoSuchProviderException, IOException
  {
    ArrayList intermediateCerts = new ArrayList();
    Iterator it = list.iterator();
    X509Certificate cert = null;
    while (it.hasNext())  {
      
      Object o = it.next();
      // Entries can be Bouncy Castle holders or JCA certificates. Both are re-encoded and parsed
      // into X509Certificate, and any other type fails the cast.
      if (o instanceof X509CertificateHolder) {
        X509CertificateHolder certHolder = (X509CertificateHolder) o;
        cert = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
      }
      else {
        cert = CertificateUtils.makeX509Cert(((X509Certificate) o).getEncoded());  
      }
      
      // Only CA certificates are kept, and self-signed roots are dropped, so the list ends up
      // holding intermediates only.
      if (CertificateParse.isCA(cert)) {
        //escludere i root certificate
        if (isSelfSigned(cert)) {
          utils.writeLog4("Scartato il certificato perche' root: " + cert.getSubjectDN());
          continue;
        }
        if (CertificateParse.isCA(cert)) {
          intermediateCerts.add(cert);
        }
      }
    }
    
    // Sorting is skipped for an empty list because sortCerts reads element 0. In that case
    // lastCert and firstCert are left as they were.
    if (intermediateCerts.size() > 0) {
      intermediateCerts = sortCerts(intermediateCerts, user_cert, lastCert, firstCert);
    }
 
    return intermediateCerts;
  }


 public static PKIXCertPathValidatorResult verifyCertificate(CertPath cp, Date data_verifica, X509Certificate rootCert)
        throws NoSuchAlgorithmException, NoSuchProviderException,
               InvalidAlgorithmParameterException, CertPathValidatorException
 {
   PKIXCertPathValidatorResult result = null;
   Set trust = new HashSet();

   Date data_rif = new Date();

   if (data_verifica != null) {
     data_rif = data_verifica;
   }

   // The single root becomes the only trust anchor, with no name constraints.
   trust.add(new TrustAnchor(rootCert, null));

   CertPathValidator cpv = CertPathValidator.getInstance("PKIX","BC");
   PKIXParameters param = new PKIXParameters(trust);


   param.setDate(data_rif);
   // Revocation is disabled, so the PKIX validator performs no CRL or OCSP checks.
   param.setRevocationEnabled(false);

   result = (PKIXCertPathValidatorResult)cpv.validate(cp, param);
   result.getPolicyTree();
   result.getPublicKey();

   return result;
 }


public static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert, Set trustedRootCerts, Set intermediateCerts, Date dataverifica)
    throws GeneralSecurityException, CertPathBuilderException,
                  InvalidAlgorithmParameterException, IOException
  {
    // Create the selector that specifies the starting certificate
    X509CertSelector selector = new X509CertSelector();

    // The selector picks the target by serial number plus issuer encoding, so the builder starts
    // its path from cert.
    selector.setSerialNumber(cert.getSerialNumber());

    selector.setIssuer(cert.getIssuerX500Principal().getEncoded());
    // No validity constraint is placed on the selector. Dates are checked through setDate below.
    selector.setCertificateValid(null);
    // Create the trust anchors (set of root CA certificates)
    Set trustAnchors = new HashSet();
    int sizetrust = trustedRootCerts.size();
    for(Iterator i = trustedRootCerts.iterator(); i.hasNext(); ) {
      X509Certificate trustedRootCert = (X509Certificate)i.next();
      trustAnchors.add(new TrustAnchor(trustedRootCert, null));
    }
    // Configure the PKIX certificate builder algorithm parameters
    // il certificato da verificare viene aggiunto agli intermediateCerts
    intermediateCerts.add(cert);
    // The caller's set is modified: cert is added to it so that the collection store can supply
    // the target to the selector.
    CollectionCertStoreParameters params = new CollectionCertStoreParameters(intermediateCerts);
    CertStore store = CertStore.getInstance("Collection", params);
    PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, selector);
    pkixParams.setRevocationEnabled(false);
    pkixParams.addCertStore(store);
    // A null date makes PKIX use the current time.
    pkixParams.setDate(dataverifica);
    CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "BC");



    // A CertPathBuilderException is thrown when no path reaches a trust anchor.
    PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(pkixParams);

    return result;
  }


 //Riceve i certificati della ca in un arraylist e il certificato dell'utente
 //e li ordina a partire dall'emittente del certificato utente.
 //firstCert[0] riceve il primo certificato della catena, lastCert[0] l'ultimo
 public static ArrayList sortCerts(ArrayList certs, X509Certificate user_cert, X509Certificate lastCert[], X509Certificate[]  firstCert)
 {
   firstCert[0] = null;
   
   // certs must not be empty. A single certificate is returned as both first and last without
   // checking that it issued user_cert.
   if (certs.size() < 2) {
     lastCert[0] = (X509Certificate)certs.get(0);
     firstCert[0] = (X509Certificate)certs.get(0);
     return certs;
   }
   
   ArrayList retList = new ArrayList(certs.size());
   X500Principal issuer = user_cert.getIssuerX500Principal();

   boolean stop = false;
   int len = certs.size();

   int count = 0;

   // Each pass looks for a certificate, not yet taken, whose subject equals the current issuer. It
   // appends that certificate and moves up to its issuer. The walk stops when a pass finds
   // nothing. For example, with user issued by B and certs [A, B], where B is issued by A and A is
   // issued by R, the result is [B, A], with firstCert B and lastCert A. Certificates that do not
   // link into the chain are omitted.
   while(!stop) {
     boolean trovato = false;
     for (int j=0; j<len; j++) {

       X509Certificate c = (X509Certificate)certs.get(j);

       // The contains check stops the walk from taking the same certificate twice when subjects
       // repeat.
       if (issuer.equals(c.getSubjectX500Principal()) && !retList.contains(c)) {
         retList.add(c);
         issuer = c.getIssuerX500Principal();
         lastCert[0] = c;
         trovato = true;
         // count is 0 only on the first pass, so firstCert is the direct issuer of the user
         // certificate. It stays null when nothing matches.
         if (count == 0) {
           firstCert[0] = c;
         }
         break;
       }
       else {
         trovato = false;
       }
     }

     count++;
     if (!trovato) {
       stop = true;
     }
   }

   stampaListaOrdinata(retList);
   
   return retList;
 }
  
 

 public static void stampaListaOrdinata(ArrayList list)
 {
   for (int j=0; j<list.size(); j++) {
     utils.writeLog5("CA " + j + " nel certpath " + ": " + ( (X509Certificate) list.get(j)).getSubjectX500Principal().getName());
   }
 }
}
