/*
 * Static facade over signing: every operation except getVault forwards its arguments to a matching
 * static method of signerutil and returns that method's result unchanged. setVault and
 * setProviderName keep a copy of their value here and push it into both signerutil and
 * countersigner, so those classes share one configuration. setProvider reaches only signerutil.
 * The configuration setters are static, so any value set applies to every later call in the
 * process.
 */
package evvalio;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;

public class signer {
/**
 * Nothing is stored here and countersigner is not updated, unlike the other two setters.
 */
public static void setProvider(Provider provider){
    signerutil.setProvider(provider);
  }
  /**
   * The field is assigned first, so signerutil and countersigner both receive the same reference
   * that getVault later returns.
   */
  public static void setVault(evvalio.Vault vault) {
  _vault=vault;
    signerutil.setVault(_vault);
  countersigner.setVault(_vault);
 }
  /**
   * Returns null until setVault has been called.
   */
  public static evvalio.Vault getVault() {
    return _vault;
  }
  /**
   * Updates the public field as well as both helper classes; writing providerName directly skips
   * the propagation to countersigner and signerutil.
   */
  public static void setProviderName(String provider) {
  providerName=provider;
  countersigner.setProviderName(provider);
   signerutil.setProviderName(provider);
 }
  public static void addSignature(String p7mname, evvalio.Vault vault[]) throws Exception {
    signerutil.addSignature(p7mname, vault);
  }

  /**
   * Same as the two-argument form but also hands the PrintWriter to signerutil.
   */
  public static void addSignature(String p7mname, evvalio.Vault vault[], PrintWriter out) throws
      Exception {
    signerutil.addSignature(p7mname, vault, out);
  }
  
  

  /**
   * Stream variant that returns the resulting CMSSignedData instead of working on a named file.
   */
  public static CMSSignedData addSignature(InputStream p7min, evvalio.Vault vault[]
                                          ) throws Exception {
    return signerutil.addSignature(p7min, vault);
  }

  public static int getSignersNum(CMSSignedData sigdata, String p7m) throws
      Exception {
    return signerutil.getSignersNum(sigdata, p7m);
  }

  public static int getp7mNum(String tobeVerified) throws Exception {
    return signerutil.getp7mNum(tobeVerified);
  }

  public static CMSSignedData sign(String filetoberemoved, String filetosaveencoded, evvalio.Vault vault[],X509Certificate signCert[], X509Certificate otherCerts[]) throws Exception {
    return signerutil.sign(filetoberemoved, filetosaveencoded, vault, signCert, otherCerts);
  }

  /**
   * The overloads without vault or certificates call a separate two-argument signerutil method
   * rather than passing nulls.
   */
  public static CMSSignedData sign(String filetoberemoved, String filetosaveencoded) throws Exception {
    return signerutil.sign(filetoberemoved, filetosaveencoded);
  }

  public static CMSSignedData sign(InputStream filetoberemoved, OutputStream filetosaveencoded) throws Exception {
    return signerutil.sign(filetoberemoved, filetosaveencoded);
  }

  public static CMSSignedData sign(InputStream filetoberemoved, OutputStream filetosaveencoded, evvalio.Vault vault[],X509Certificate signCert[], X509Certificate otherCerts[]) throws Exception {
    return signerutil.sign(filetoberemoved, filetosaveencoded, vault, signCert, otherCerts);
  }

  /**
   * Passes null for vault, signCert and otherCerts, keeping only the encapsulated flag.
   */
  public static void streamSign(String filetoberemoved, String filetosaveencoded, boolean encapsulated) throws Exception {
      signerutil.streamSign(filetoberemoved, filetosaveencoded, null, null, null, encapsulated);
  }

  public static void streamSign(String filetoberemoved, String filetosaveencoded,
                          evvalio.Vault vault[],
                          X509Certificate signCert[],
                          X509Certificate otherCerts[], boolean encapsulated) throws Exception {
      signerutil.streamSign(filetoberemoved, filetosaveencoded, vault, signCert, otherCerts, encapsulated);
  }

  /**
   * Stream form of the null-filled call above.
   */
  public static void streamSign(InputStream filetoberemoved, OutputStream filetosaveencoded, boolean encapsulated) throws Exception {
      signerutil.streamSign(filetoberemoved, filetosaveencoded, null, null, null, encapsulated);
  }

  public static void streamSign(InputStream filetoberemoved, OutputStream filetosaveencoded,
                          evvalio.Vault vault[],
                          X509Certificate signCert[],
                          X509Certificate otherCerts[], boolean encapsulated) throws Exception {
      signerutil.streamSign(filetoberemoved, filetosaveencoded, vault, signCert, otherCerts, encapsulated);
  }

  /**
   * Payload, certificate, vault array and byte array are forwarded as given.
   */
  public static CMSSignedData rimuoviFirma(CMSSignedData payload, X509Certificate certificato, evvalio.Vault vault[], byte[] firma) throws
      Exception {
    return signerutil.rimuoviFirma(payload, certificato, vault, firma);
  }
  
  
    public static CMSSignedData addSignature(CMSSignedData signedDataO, evvalio.Vault vault[]) throws Exception{
        return signerutil.addSignature(signedDataO, vault);
    }

  public static boolean saveSignature(CMSSignedData payload, String destp7mfile) throws
      Exception {
    return signerutil.saveSignature(payload, destp7mfile);
  }

  /**
   * Takes only the payload; no vault or certificate is passed.
   */
  public static CMSSignedData rimuoviUltimaFirmaCatena(CMSSignedData payload) throws Exception {
    return signerutil.rimuoviUltimaFirmaCatena(payload);
  }
  
    static final boolean DEBUG = false;
  static final int REMOVE = 11;
  /**
   * Written only by setVault.
   */
  private static evvalio.Vault _vault = null;
  /**
   * Starts as an empty string until setProviderName or a direct write changes it.
   */
  public static java.lang.String providerName="";
}
