/*
 * Validates one signer's X.509 certificate and records each outcome as a flag plus a numeric code
 * in the Checks held by a Risultati object. The trust steps find an issuing CA in a CertsStore and
 * either verify the certificate's signature directly or build a PKIX path from the last
 * intermediate to a trust anchor. They then check revocation of chain members through a CRL, with
 * OCSP as the fallback. Other methods read validity dates, key usage and the authority key
 * identifier, and check CMS signature integrity and the CAdES signing-certificate attribute. The
 * get*Errors methods later read those codes back as parallel message and code lists, so the check
 * methods must run first.
 */
package evvalio;

import certificateinfo.CertificateParse;

import certstore.CertStorePool;
import certstore.CertsStore;

import crl.GestioneAccessoCRL;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import ocsp.OcspHelper;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.Store;

import patch.BackwardSignerInformation;

/**
 * Base for certificate kinds: subclasses supply the signer id, the key-usage check and the overall
 * check. State shared here is the certificate under test and the store opened from cartella. Every
 * check method writes into the Checks of the Risultati passed in rather than keeping results on
 * the instance.
 */
public abstract class Certificato {
    /**
     * Defaults to true, but both constructors overwrite it with their crl_check argument; it is
     * read through CRLCheckenbled().
     */
    protected boolean CRLCHECKENABLE = true;

    /**
     * Certificate under verification. It stays null when the instance is built with the
     * constructor that takes no certificate; verificaIntegrita then reports code 401 for a
     * RisultatiVerifica.
     */
    protected X509Certificate cert = null;
    protected X509Certificate cert_authority = null;
    protected String policy;
    /**
     * CA lookup store opened from cartella. trovaCA and the path check use it only when it is
     * non-null, and GestioneAccessoCRL.getCRL receives it when fetching a CRL.
     */
    protected CertsStore certsstore = null;
    /**
     * Folder name the store was opened from; it is also copied into the results through
     * setCartellaCertStore and shown in log lines.
     */
    protected String cartella = null;
    protected String tipo = "";
    /**
     * Identifier stored by setId(String) and shown in the log lines of checkCertificateTrust.
     */
    protected String hex = "";
    /**
     * Receives the id of the trust anchor found by trovaCAValida or by the path check; it stays
     * empty until one of them succeeds.
     */
    private String issuer_id ="";

    public abstract String leggiIDSigner();
    public abstract boolean KUCheck(Risultati ris) throws Exception;
    public abstract boolean Check(Risultati ris) throws Exception;

    /**
     * Opens the store for the given folder through CertsStore.getInstance; an exception from that
     * lookup propagates, so the constructor fails instead of returning an instance without a
     * store.
     */
    public Certificato(X509Certificate certif, String _cartella, Boolean crl_check) throws Exception{
        this.cert = certif;
        this.cartella = _cartella;
        this.CRLCHECKENABLE = crl_check;
        this.certsstore = CertsStore.getInstance(_cartella);
    }

    public void setId(String _hex){
        this.hex = _hex;
    }

    /**
     * Reads back the value stored by setId(String).
     */
    public String setId(){
        return hex;
    }

    /**
     * Returns true when the parser yields an authority key identifier and false when it yields
     * null; readInfo maps false to code 157.
     */
    public static boolean getAKI(X509Certificate certificato) throws Exception{
        boolean flag = true;
        byte[] aki = CertificateParse.getAuthorityKeyId(certificato);
        if (aki == null)
            flag = false;
        return flag;
    }

    public CertsStore getCertstore(){
        return certsstore;
    }

    public X509Certificate getCertificato(){
        return cert;
    }

    public boolean CRLCheckenbled(){
        return CRLCHECKENABLE;
    }

    /**
     * Same as the first constructor but without a certificate, so cert stays null and every method
     * that dereferences it needs it set first.
     */
    public Certificato(String _cartella, Boolean crl_check) throws Exception{
        this.cartella = _cartella;
        this.CRLCHECKENABLE = crl_check;
        this.certsstore = CertsStore.getInstance(_cartella);
    }

    /**
     * Re-resolves certsstore from the current value of the cartella field.
     */
    public void init() throws Exception{
        this.certsstore = CertsStore.getInstance(cartella);
    }

    /**
     * Replaces only certsstore. The cartella field keeps its old value, and that field is what the
     * log lines print and what the trust methods copy into the results.
     */
    public void setCartella(String cartella) throws Exception{
        this.certsstore = CertsStore.getInstance(cartella);
    }

    /**
     * Maps a policy name to its folders through CertStorePool and opens one store per folder, in
     * the same order. It returns null, not an empty array, when the pool has no folders for the
     * policy.
     */
    public static CertsStore[] getCertStores(String pol) throws Exception{
        CertsStore[] certsstores = null;
        // The null check must come before dirs.length is read.
        String[] dirs = CertStorePool.getCartelle(pol);
        if (dirs==null)
            return null;
        int len = dirs.length;
        certsstores = new CertsStore[len];
        for(int i=0;i<len;i++){
            certsstores[i] = CertsStore.getInstance(dirs[i]);
        }
        return certsstores;
    }

    /**
     * The one-element oid array is handed to the parser and not read afterwards; only the CPS URI
     * string is returned.
     */
    public String getCertificatePolicy() throws Exception{
        String[] oid = new String[1];
        oid[0] = "";
        String CPSuri = CertificateParse.getCertificatePolicyCPURI(cert, oid);
        return CPSuri;
    }

    /**
     * Looks up the issuer of cert in the instance store, and id_cert[0] receives the identifier of
     * the matching CA entry, which is later used for issuer_id and log paths. A null result,
     * including the case where no store is open, becomes code 89 in checkCertificateTrust.
     */
    public X509Certificate trovaCA(Risultati risultati, String[] id_cert) throws Exception{
        X509Certificate certAuthority = null;
        String[] cartella_ = new String[1];
        if(certsstore!=null){
            // cartella_ is passed as an output slot and not read afterwards.
            certAuthority = CertificateUtils.getCACertificate(cert, certsstore, cartella_,id_cert);
        }else{
            utils.writeLog3("La cartella del CertStore "+cartella+" non trovata. Controlla la correttezza della policy nel file Policy");
        }
        return certAuthority;

    }

    /** Ricerca trust anchor per l'ultimo certificato intermedio e chiama la verifica CertPath per validare il certificato
     * @param risultati Risultati risultati correnti della verifica
     * @param lista_certs_subca ArrayList certificati delle CA intermedie
     * @param lastintermediatecertAuthority X509Certificate ultimo certificato intermedio del path
     * @return int codice esito della validazione (0 = ok)
     * @throws Exception
     */
    public int trovaCAValidaNelCertPathEValidaCert(Risultati risultati, ArrayList lista_certs_subca,
        X509Certificate lastintermediatecertAuthority) throws Exception{
        Checks vc = null;
        // Both vc lookups in this method read the same Checks of the one results object, so writes
        // through either reach the caller.
        vc = risultati.getVerifyChecks();
        int iret = 0;
        String[] cartella_ = new String[1];;
        String[] id_cert = new String[1];
        // Logs identify the certificate by its subject key identifier string; this local hides the
        // hex field.
        String hex = CertificateParse.getSubjectKeyIdAsString(cert);
        RisultatiVerifica ris = (RisultatiVerifica)risultati;


        if(risultati instanceof RisultatiVerifica){

            // The anchor is searched for the last intermediate, not for cert itself. Without an
            // intermediate the method records 91 and skips path building.
            if(lastintermediatecertAuthority!=null){
                X509Certificate certAuthority = null;
                if(certsstore!=null){
                    certAuthority = CertificateUtils.getCACertificate(lastintermediatecertAuthority, certsstore,
                        cartella_,id_cert);
                    // On success the anchor is kept both as issuer_id and as the results' issuer
                    // certificate, which the short readStatus form later uses as the default
                    // parent.
                    if (certAuthority!=null){
                        utils.writeLog4("Trovato trust anchor per "+hex+" "+parameters.PAR_CERTSSTORE +
                         "/CA/"+cartella+"/"+id_cert[0]);
                        this.issuer_id = id_cert[0];
                        risultati.setIssuerCert(certAuthority);
                        iret= 0;
                    }else{
                        utils.writeLog5("trust anchor non trovato per "+hex);
                        iret= 89;
                    }
                }else{
                    utils.writeLog3("trust anchor non trovato per "+hex+": certstore null");
                    iret = 89;
                }
                // A non-zero code here is 89, either because no store is open or because the
                // lookup returned null. The trust check is marked failed and no path is built.
                if (iret!=0){
                    vc = ris.getVerifyChecks();
                    vc.setSignerTrustCheck(1);
                    vc.setSignerTrustCodeCheck(iret);
                }else{

                    PKIXCertPathValidatorResult result = null;
                    // Starts at 1 so that a caught exception leaves a non-zero code. Every catch
                    // then sets 81, so callers see a single code for any validation failure and
                    // only the log tells the causes apart.
                    iret = 1;
                    try{
                        Set trustAnchors = new HashSet();
                        trustAnchors.add(certAuthority);
                        // The anchor set holds only the CA found above, and the intermediates are
                        // passed as a set copied from the list. Validation is done at the results'
                        // reference date, not the current time.
                        Set intcerts = new HashSet(lista_certs_subca);

                        //Validazione CertPath
                        result = CertPathVerifier.verifyCertificate(cert, trustAnchors, intcerts, risultati.getVerificaRispettoA());
                        iret = 0;
                        utils.writeLog3("Validazione certpath OK per "+hex);
                    }catch(NoSuchAlgorithmException e2){
                        iret = 81;
                        utils.writeLog3("ERRORE validazione certpath("+cartella+"): "+e2.getMessage()+" "+e2.getCause());
                    }catch(NoSuchProviderException e){
                        iret = 81;
                        utils.writeLog3("ERRORE validazione certpath("+cartella+") per "+hex+": "+e.getMessage()+" "+e.getCause());
                    }catch(InvalidAlgorithmParameterException e2){
                        iret = 81;
                        utils.writeLog3("ERRORE validazione certpath("+cartella+") per "+hex+": "+e2.getMessage()+" "+e2.getCause());
                    }catch(CertPathValidatorException e2){
                        iret = 81;
                        utils.writeLog3("ERRORE validazione certpath ("+cartella+") per "+hex+": "+e2.getMessage()+" "+e2.getCause());
                    }catch(CertPathBuilderException e2){
                        e2.printStackTrace();
                        iret = 81;
                        utils.writeLog3("ERRORE CertPathBuilderException per "+hex+":"+e2.getMessage());
                    }catch(Exception e2){
                        e2.printStackTrace();
                        iret = 81;
                        utils.writeLog3("Altri errori("+cartella+") per "+hex+": "+e2.getMessage()+" "+e2.getCause());
                    }

                    // After a valid path only the intermediates are checked for revocation here,
                    // each as a CA; the signer's own certificate is not part of this loop.
                    if(iret==0){
                        vc = risultati.getVerifyChecks();
                        vc.setSignerTrustCheck(0);
                        vc.setSignerTrustCodeCheck(0);
                        ris.setCartellaCertStore(cartella);
                        //Controllo lo stato di revoca delle CA della catena di certificazione appartenenti allo stesso certstore del certificato del firmatario
                        int size = lista_certs_subca.size();
                        int ret = 0;
                        boolean is_ca =true;
                        // Each intermediate is checked against the next list element as its
                        // issuer, and the last one against the anchor. With three entries, entry 0
                        // is checked against 1, 1 against 2, and 2 against the anchor. This only
                        // works when the list runs upward from the signer's issuer.
                        for(int i=0;i<size;i++){
                            X509Certificate subca_son = (X509Certificate)lista_certs_subca.get(i);
                            utils.writeLog3("Richiesta la validazione dello stato di revoca del certificato della subca "+
                                (i+1)+" "+subca_son.getSubjectDN());
                            if(i==size-1){

                                // Passing null as the CRL makes readStatus fetch the CRL itself
                                // through certificateStatus.
                                ret = readStatus(subca_son,certAuthority, risultati, null,is_ca);
                            }else{
                                X509Certificate subca_father = (X509Certificate)lista_certs_subca.get(i+1);
                                ret = readStatus(subca_son,subca_father, risultati, null,is_ca);
                            }
                            // readStatus resets and then sets the CRL fields of this same Checks,
                            // so the flag is read here rather than ret. The first revoked or
                            // unverifiable intermediate ends the loop, and its CRL code is
                            // returned.
                            if(vc.getCRLCheck()!=0){
                                return vc.getCRLCodeCheck();
                            }
                        }
                        return iret;
                    }else{
                        vc = ris.getVerifyChecks();
                        vc.setSignerTrustCheck(1);
                        vc.setSignerTrustCodeCheck(iret);
                    }
                }
            }else{
                // 91 marks a missing last intermediate and fails the trust check without any
                // lookup.
                iret = 91;
                ris.getVerifyChecks().setSignerTrustCodeCheck(iret);
                ris.getVerifyChecks().setSignerTrustCheck(1);
            }

        }
        return iret;
    }

    public String getIssuer_id() {
        return issuer_id;
    }

    public void setIssuer_id(String issuer_id) {
        this.issuer_id = issuer_id;
    }

    /**
     * Convenience entry that takes the path list and its last element from a RisultatiVerifica.
     * Any other type only logs and returns 1 without touching the checks.
     */
    public int trovaCAValidaNelCertPathEValidaCert(Risultati risultati) throws Exception{
        int iret = 1;
        RisultatiVerifica ris = null;
        if(risultati instanceof RisultatiVerifica){
            ris = (RisultatiVerifica)risultati;
            X509Certificate lastintermediatecertAuthority = ris.getLastPathCert();
            ArrayList certpath = ris.getCertPath();
            iret = trovaCAValidaNelCertPathEValidaCert(risultati,certpath,lastintermediatecertAuthority);
        }else{
            utils.writeLog3("ERRORE di validazione del CertPath: atteso un oggetto di tipo RisultatiVerifica");
        }
        return iret;
    }
    /** Ricerca trust anchor e valida certificato
     * @param risultati Risultati risultati correnti della verifica
     * @return int codice esito della validazione (0 = ok)
     * @throws Exception
     */
    public int trovaCAValida(Risultati risultati) throws Exception{
        int iret=0;
        // Same as the three-argument form with check_date false, so the anchor's own validity
        // dates are not checked.
        iret = trovaCAValida(risultati,null,false);
        return iret;
    }
    /**
     * Accepts only RisultatiVerifica or RisultatiVerificaMarca and returns 1 for anything else
     * before any lookup. Unlike the path method, it verifies cert's signature directly against the
     * issuer found in the store.
     */
    public int trovaCAValida(Risultati risultati, Date data, boolean check_date) throws Exception{
        Checks vc = null;
        int iret = 0;
        if(risultati instanceof RisultatiVerifica){
            RisultatiVerifica verifica = (RisultatiVerifica)risultati;
        }else if(risultati instanceof RisultatiVerificaMarca){
            RisultatiVerificaMarca marca = (RisultatiVerificaMarca)risultati;
        }else{
            iret = 1;
            return iret;
        }

        X509Certificate certAuthority = null;

        String[] id_cert = new String[1];;
        certAuthority = trovaCA(risultati, id_cert);
        // checkCertificateTrust returns 89 for a missing issuer and 81 when the signature does not
        // verify. Either code marks the trust check failed and is returned here.
        iret = checkCertificateTrust(certAuthority,risultati,id_cert);
        //Controllo l'esistenza e la validita' del trust anchor
        Risultati ris = risultati;
        if (iret!=0){
            vc = ris.getVerifyChecks();
            vc.setSignerTrustCheck(1);
            vc.setSignerTrustCodeCheck(iret);
            return iret;
        }else{
            vc = risultati.getVerifyChecks();
            vc.setSignerTrustCheck(0);
            vc.setSignerTrustCodeCheck(0);
            // Success records the store folder and the issuer id. With check_date set, the
            // anchor's validity dates can still turn the result into 87 or 88.
            ris.setCartellaCertStore(cartella);
            this.issuer_id = id_cert[0];
            if (check_date && certAuthority!=null){
                iret = checkCAExpiration(certAuthority, risultati);
            }
            return iret;
        }

    }

    /**
     * Joins the names of the set key-usage bits with commas, in the index order used by
     * X509Certificate.getKeyUsage; for example, flags with only entries 0 and 1 true give
     * "digitalSignature,nonRepudiation". Null yields an empty string. A non-null array must have
     * at least nine entries, or an index exception is thrown.
     */
    public static String getKU(boolean[] flags){
        String Tipo ="";
        if (flags==null){
            return Tipo;
        }
        if (flags[0]==true){
            // The empty-string test decides whether a separator is needed, so the first name gets
            // no leading comma.
            if (Tipo.equals("")){
                Tipo ="digitalSignature";
            }else{
                Tipo +=",digitalSignature";
            }
        }
        if (flags[1]==true){
            if (Tipo.equals("")){
                Tipo ="nonRepudiation";
            }else{
                Tipo +=","+"nonRepudiation";
            }
        }
        if (flags[2]==true){
            if (Tipo.equals("")){
                Tipo ="keyEncipherment";
            }else{
                Tipo +=","+"keyEncipherment";
            }
        }
        if (flags[3]==true){
            if (Tipo.equals("")){
                Tipo ="dataEncipherment";
            }else{
                Tipo +=","+"dataEncipherment";
            }
        }
        if (flags[4]==true){
            if (Tipo.equals("")){
                Tipo ="keyAgreement";
            }else{
                Tipo +=","+"keyAgreement";
            }
        }
        if (flags[5]==true){
            if (Tipo.equals("")){
                Tipo ="keyCertSign";
            }else{
                Tipo +=","+"keyCertSign";
            }
        }
        if (flags[6]==true){
            if (Tipo.equals("")){
                Tipo ="cRLSign";
            }else{
                Tipo +=","+"cRLSign";
            }
        }
        if (flags[7]==true){
            if (Tipo.equals("")){
                Tipo ="encipherOnly";
            }else{
                Tipo +=","+"encipherOnly";
            }
        }
        if (flags[8]==true){
            if (Tipo.equals("")){
                Tipo ="decipherOnly";
            }else{
                Tipo +=","+"decipherOnly";
            }
        }
        return Tipo;
    }

    /**
     * Writes the signer's validity dates, AKI presence and key-usage string into the results.
     * Validity is judged at the reference date: earlier than notBefore gives 82, later than
     * notAfter gives 83, otherwise 0. The boundary instants count as valid because before and
     * after are strict comparisons.
     */
    public static void readInfo(Risultati risultati, X509Certificate certificato) throws Exception{
        Checks vc = null;
        vc = risultati.getVerifyChecks();
        Date validita = new Date();
        validita.setTime(certificato.getNotAfter().getTime());
        // The reference date must be set on the results, since before() is called on it directly.
        Date verificarispettoA = risultati.getVerificaRispettoA();
        if (verificarispettoA.before(certificato.getNotBefore())){
            vc.setCertificateValidityCodeCheck(82);
            vc.setCertificateValidityCheck(1);
        }else if (verificarispettoA.after(validita)){
            vc.setCertificateValidityCheck(1);
            vc.setCertificateValidityCodeCheck(83);
        }else{
            vc.setCertificateValidityCheck(0);
            vc.setCertificateValidityCodeCheck(0);
        }
        //data fine validita' del certificato
        Date data_cert_end_val = certificato.getNotAfter();
        // Both dates are stored whatever the outcome, so the error lists can append them to
        // messages 82 and 83.
        risultati.setSignerEndValidity(data_cert_end_val);
        risultati.setSignerInitValidity(certificato.getNotBefore());
        //Controllo se il firmatario ha la AuthorityKeyIdentifier
        boolean ret = getAKI(certificato);
        if (ret == true){
            vc.setAuthorityKeyIdentifierCheck(0);
            vc.setAuthorityKeyIdentifierCodeCheck(0);
        }else{
            vc.setAuthorityKeyIdentifierCheck(1);
            vc.setAuthorityKeyIdentifierCodeCheck(157);
        }


        // getKeyUsage returns null when the extension is absent, and getKU turns that into an
        // empty key-usage string.
        boolean[] flags = certificato.getKeyUsage();
        String Tipo = getKU(flags);
        risultati.setKeyUsage(Tipo);
    }

    public int readStatus(X509Certificate certificato, Risultati risultati, X509CRL crl,
        boolean is_ca) throws Exception{
        // Uses the issuer stored in the results, set by checkCertificateTrust or by the path
        // check, as the parent certificate.
        return readStatus(certificato, risultati.getIssuerCert(), risultati,  crl, is_ca);
    }
    /**
     *
     * @param certificato X509Certificate certificato da validare
     * @param certificato_padre X509Certificate ca padre del certificato da validare
     * @param risultati
     * @param crl
     * @param is_ca true => ca (intermedia o trust anchor)
     * @return
     * @throws Exception
     */
    public int readStatus(X509Certificate certificato, X509Certificate certificato_padre, Risultati risultati, X509CRL crl,
        boolean is_ca) throws Exception{
        // Decides revocation status at the reference date and writes it to the CRL fields of the
        // checks. The returned value is the CRL-side code, while the checks hold the final
        // outcome, including any OCSP answer. With crl null the CRL is fetched for the parent;
        // otherwise the given CRL is used.
        X509CRLEntry entry = null;
        Checks vc = null;
        vc = risultati.getVerifyChecks();
        int iret = 1;
        Date data = risultati.getVerificaRispettoA();
        //Controllo lo stato di revoca
        vc.setCRLCheck(0);
        vc.setCRLCodeCheck(0);
        // One-element holder that the fetching certificateStatus fills with the CRL, so the serial
        // lookup below works for both branches.
        X509CRL[] crl_new = new X509CRL[1];

        //Ricerco la crl
        if(crl==null){
            iret = certificateStatus(certificato, certificato_padre, risultati, data, crl_new, is_ca);
        }else{
            // With a CRL supplied, only the expiry rule of certificateStatus is applied before the
            // serial lookup.
            iret = certificateStatus(certificato, crl, risultati, data, is_ca);
            crl_new[0] = crl;
        }
        boolean res = true;
        if(iret==0){
            try{
                // getRevokedCertificate yields null when the serial is not in the CRL, so res is
                // true only for a listed certificate. An exception during the lookup is logged and
                // returned as 125 without updating the checks.
                entry = crl_new[0].getRevokedCertificate(certificato.getSerialNumber());
                res = (entry!= null);
            }catch(Exception e){
                e.printStackTrace();
                utils.writeLog2("ERRORE CRL: "+e.getMessage()+", "+crl_new[0].getIssuerDN()+" "+
                    risultati.getCrlsString()+" crl size: "+crl_new[0].getEncoded().length);
                return 125;
            }
            if (res){
                if (entry == null){
                    utils.writeLog2("ERRORE lettura entry crl: NULL");
                    return 1;
                }
                boolean is_sospeso = false;
                // The reason code sits in an entry extension whose value is an OCTET STRING
                // wrapping an ENUMERATED, hence the two parse steps.
                if (entry.hasExtensions() == true){
                    int reason =0;
                    //estensione CRL reason code
                    byte[] ext = entry.getExtensionValue("2.5.29.21");
                    if (ext != null){
                        DEROctetString temp = (DEROctetString)ASN1Primitive.fromByteArray(ext);
                        byte[] big = temp.getOctets();
                        ASN1Enumerated temp2 = (ASN1Enumerated)ASN1Primitive.fromByteArray(big);
                        BigInteger big2 = temp2.getValue();
                        int c = big2.intValue();
                        switch(c){
                            case 0: utils.writeLog3("Revocation Reason code: "+reason+" unspecified(0)");
                            break;
                            case 1: utils.writeLog3("Revocation Reason code: keyCompromise(1)");
                            break;
                            case 2: utils.writeLog3("Revocation Reason code: cACompromise(2)");
                            break;
                            case 3: utils.writeLog3("Revocation Reason code: affiliationChanged(3)");
                            break;
                            case 4: utils.writeLog3("Revocation Reason code: superseded(4)");
                            break;
                            case 5: utils.writeLog3("Revocation Reason code: cessationOfOperation(5)");
                            break;
                            // Reason 6 is the hold reason. Only this case counts as suspension,
                            // and it changes 111 to 110 for end-entity certificates.
                            case 6: is_sospeso = true;
                            utils.writeLog3("Revocation Reason code: sospeso(6)");
                            break;
                            case 8: utils.writeLog3("Revocation Reason code: removeFromCRL(8)");
                            break;
                            default: utils.writeLog3("Revocation Reason code: non specificato(7)");
                        }
                    }
                }

                Date datarev = entry.getRevocationDate();

                risultati.setRevocationDate(entry.getRevocationDate());
                //certificato revocato/sospeso prima della data di riferimento
                if(data.after(datarev)){
                    if (is_ca){
                        iret = 109;
                    }else{
                        iret = 111;
                        if (is_sospeso)
                            iret =110;
                    }
                }else{
                    iret = 0;
                }
                if (iret!=0){
                    vc.setCRLCheck(1);
                    vc.setCRLCodeCheck(iret);
                }else{
                    vc.setCRLCheck(0);
                    vc.setCRLCodeCheck(0);
                }
            }else{
                // The certificate is not in the CRL, so the status is good.
                vc.setCRLCheck(0);
                vc.setCRLCodeCheck(0);
            }
        }else{
            //Se non riesco ad accedere alla crl provo ad accedere tramite OCSP
            OcspHelper helper = new OcspHelper(certificato.getEncoded(), certificato_padre.getEncoded());
            int ret = helper.checkCertificateStatus(certificato, certificato_padre);
            switch(ret){
                // 104 is the revoked answer. It maps to the same 109/110/111 codes as the CRL
                // branch, and the revocation date comes from the responder.
                case 104:
                    vc.setCRLCheck(1);
                    boolean sospeso = helper.isSospeso();
                    if(is_ca){
                        vc.setCRLCodeCheck(109);
                    }else{
                        if(sospeso)
                            vc.setCRLCodeCheck(110);
                        else
                            vc.setCRLCodeCheck(111);
                    }
                    risultati.setRevocationDate(helper.getDataRevoca());
                    break;
                // 105 marks the certificate as good and clears the CRL check.
                case 105:vc.setCRLCheck(0);
                    vc.setCRLCodeCheck(0);
                    break;
                // For 127 the earlier CRL code is reported instead. For a CA, a CRL code of 126
                // sets no failure, so the zeros from the reset at the start remain.
                case 127:
                    if(is_ca){
                        if (iret != 126){
                            vc.setCRLCheck(1);
                            vc.setCRLCodeCheck(iret);
                        }
                    }else{
                        vc.setCRLCheck(1);
                        vc.setCRLCodeCheck(iret);
                    }
                    break;
                // Any other OCSP code is recorded unchanged as a failure.
                default:vc.setCRLCheck(1);
                    vc.setCRLCodeCheck(ret);
                }
        }
        return iret;
    }

    /**
     * Stores the anchor's validity dates and judges them at the reference date: 87 when not yet
     * valid, 88 when expired, 0 otherwise. The result goes into the trust fields that the error
     * lists read.
     */
    public int checkCAExpiration(X509Certificate certAuthority, Risultati risultati) throws Exception{
        risultati.setIssuerEndValidity(certAuthority.getNotAfter());
        risultati.setIssuerInitValidity(certAuthority.getNotBefore());
        int iret =0;
        Date verificarispettoa = risultati.getVerificaRispettoA();
        if (verificarispettoa.before(certAuthority.getNotBefore())){
            risultati.getVerifyChecks().setSignerTrustCheck(1);
            risultati.getVerifyChecks().setSignerTrustCodeCheck(87);
            iret = 87;
            utils.writeLog3("Certificato di CA non ancora valido");
        }else if (verificarispettoa.after(certAuthority.getNotAfter())){
            risultati.getVerifyChecks().setSignerTrustCheck(1);
            risultati.getVerifyChecks().setSignerTrustCodeCheck(88);
            utils.writeLog3("Certificato di CA scaduto");
            iret = 88;
        }else{
            risultati.getVerifyChecks().setSignerTrustCheck(0);
            risultati.getVerifyChecks().setSignerTrustCodeCheck(0);
        }
        return iret;
    }


    /**
     * Checks that cert was signed with the candidate CA's public key. On success the CA becomes
     * the results' issuer, which the short readStatus form uses. Any exception from verify maps to
     * 81, and a null CA maps to 89. The Object parameter is cast to Risultati and must be one.
     */
    public int checkCertificateTrust(X509Certificate certAuthority, Object risultati, String[] id_cert) throws Exception{
        int iret=0;
        Risultati ris = (Risultati)risultati;
        if (certAuthority != null){
            try{
                this.cert.verify(certAuthority.getPublicKey());
                ris.setIssuerCert(certAuthority);
                iret= 0;
                utils.writeLog3("certificato "+hex+" validato da "+parameters.PAR_CERTSSTORE +
                         "/CA/"+cartella+"/"+id_cert[0]+".cer");
            }catch (Exception e){
                utils.writeLog4("ERRORE verifica integrita' del certificato "+this.cert.getSubjectDN()+": "+e.getMessage());
                iret= 81;
                return iret;
            }
        }else{
            iret = 89;
        }
        return iret;
    }

    /** Ricerca e valida lo stato di revoca del certificato
     * @param cert X509Certificate certificato da validare
     * @param certificato_padre X509Certificate ca padre del certificato da validare
     * @param risultati Risultati risultati correnti della verifica
     * @param datarif Date data di riferimento della validazione
     * @param crl1 X509CRL[] contenitore per la CRL usata per verificare lo stato di revoca del certificato
     * @param is_ca true => ca (intermedia o trust anchor)
     * @return int codice esito della validazione (0 = ok)
     * @throws Exception
     */
    public int certificateStatus(X509Certificate cert,
        X509Certificate certificato_padre,
        Risultati risultati, Date datarif, X509CRL[] crl1, boolean is_ca) throws Exception{

        int iret = 0;
        String[] crlname = new String[1];

        // getCRL fills crl1[0] and crlname[0] for the certificate's issuer. Only on 0 is the CRL
        // name stored and the expiry rule applied. Any other code, such as 126, is returned
        // unchanged, and readStatus then tries OCSP.
        iret = GestioneAccessoCRL.getCRL(cert, certificato_padre, crl1, certsstore,crlname, is_ca);

        if (iret==0){
            risultati.setCrlsString(crlname[0]);
            iret = certificateStatus(cert, crl1[0], risultati, datarif, is_ca);
        }else if(iret==126){//Provo a vedere se e' disponibile un url per possibile verifica ocsp
            String uri = null;
            uri = CertificateParse.getAuthorityInformationAccessOcspUrl(cert);
            if(is_ca)
                utils.writeLog3("Warning: problemi scarico crl della CA - "+cert.getSubjectDN()+", "+util.getMessage(iret));
        }
        return iret;

    }

    /**
     * Does not look up the serial; it only decides whether the CRL can speak for a certificate
     * that has expired by the current clock. Expired with no ExpiredCertsOnCRL date gives 113.
     * Expired with a reference date before that date gives 112. Everything else gives 0, including
     * every certificate still valid today.
     */
    public int certificateStatus(X509Certificate cert, X509CRL crl, Risultati risultati, Date datarif, boolean is_ca) throws Exception{
        int iret=0;


        //data in cui scadono i certificati mancanti in questa crl
        Date certexpiredoncrl_from = CertificateParse.getExpiredCertsOnCRL(crl);
        String tipocertificato = risultati.getTipoCertificato().toUpperCase();
        Date oggi = new Date();
        // Expiry is measured against the system clock, while datarif is only compared with the
        // CRL's ExpiredCertsOnCRL date. For example, a certificate expired today whose CRL carries
        // date D gives 112 for a reference date before D and 0 for one on or after D.
        boolean scaduto_oggi = oggi.after(cert.getNotAfter());
        boolean scaduto_riferito_oggi = oggi.before(cert.getNotBefore());
        if(scaduto_oggi){
            if(certexpiredoncrl_from==null){
                iret = 113;
                utils.writeLog2("Stato di revoca non valutabile: certificato oggi scaduto ed estensione ExpiredCertsOnCRL non presente nella crl");
            }else{
                if (datarif.before(certexpiredoncrl_from)){
                    iret = 112;
                    utils.writeLog2("Stato di revoca non valutabile: certificato oggi scaduto ed estensione ExpiredCertsOnCRL riporta una data successiva a quella della verifica");
                }
            }
        }

        return iret;
    }

    /**
     * Turns the integrity and signing-certificate codes into user messages. v[0] holds message
     * strings and v[1] the matching codes as Integer. The two are always appended together, so
     * index i in both refers to the same error, and codes that are only logged add nothing.
     */
    public Vector[] getFormatErrors(Risultati risultati) throws Exception{
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();
        //Errore riportato all'utente dell'applicazaione
        String err = "";

        // getTipoCertificato must be non-null; the text "NULL" marks an unset type and suppresses
        // this log line.
        if(!risultati.getTipoCertificato().equals("NULL"))
                utils.writeLog4("Tipo Certificato: "+risultati.getTipoCertificato());

        Checks vc = risultati.getVerifyChecks();
        //Controllo integrita file firmato
        int code = risultati.getVerifyChecks().getSignatureIntegrityCodeCheck();
        switch(code){
            case 0: utils.writeLog4("Firma integra");
            break;
            // 19 and 20 are only logged and add no error.
            case 19:
            case 20:
                utils.writeLog5(util.getMessage(code));
            break;
			case 328:
				err = util.getMessage(code);
            break;
            // 400 is split by the other-format code that verificaIntegrita sets: 0 gives the
            // generic integrity message, and 402 gives a message carrying the CMS exception text.
            case 400:
                int code2 = vc.getOtherFormatCodeCheck();
                switch(code2){
                    case 0: err = util.getMessage(code);
                    break;
                    case 19:
                    case 40: utils.writeLog5(util.getMessage(code));
                    break;
                    case 402: err ="Integrita' non valutabile: "+vc.getOtherFormatMessageCheck();
                    break;
                    default: //errore generico
                        utils.writeLog2("ERRORE verifica altri controlli formato non gestito: "+code);
                    break;
                }
            break;
            case 401: err = util.getMessage(code);
            break;
            case 403:
                err = util.getMessage(code);
            break;
            default: //errore generico
                utils.writeLog2("ERRORE verifica integrita' non gestito: "+code);

        }

        if (!err.equals("")){
                utils.writeLog2("------"+err);
                v[0].add(err);
                v[1].add(new Integer(code));
        }




        // Second, independent section; err is reset so the integrity message is not reported
        // twice.
        code = vc.getSigningCertCodeCheck();
        err = "";
        switch(code){

            case 0: utils.writeLog4("Signing Certificate corretto");
            break;
            case 1: err = "Errore valutazione del Signing Certificate ";
            break;
            case 19:
            case 29:
                utils.writeLog5(util.getMessage(code));
            break;
            case 318: err = util.getMessage(code);
            break;
            case 319: err = util.getMessage(code);
            break;
            case 320: err = util.getMessage(code);
            break;
            case 321: err = util.getMessage(code);
            break;
            case 322: err = util.getMessage(code);
            break;
            case 324: err = util.getMessage(code);
            break;
            case 325: err = util.getMessage(code);
            break;
            case 330: err = util.getMessage(code);
            break;
            case 331: err = util.getMessage(code);
            break;
            // 332 and 333 only log, and only when the signing-certificate flag is 0.
            case 332: if (vc.getSigningCertCheck()==0){utils.writeLog4("KeyInfo corretto");}
            break;
            case 333: if (vc.getSigningCertCheck()==0){utils.writeLog4("Signing Certificate corretto");}
            break;
            case 334: err = util.getMessage(code);
            break;
            case 335: err = util.getMessage(code);
            break;
            default:
                utils.writeLog2("Errore valutazione Signing Certificate: "+code);
            break;
        }

        if (!err.equals("")){
            utils.writeLog2("------"+err);
            v[0].add(err);
            v[1].add(new Integer(code));
            err="";
        }

        return v;
    }

    /**
     * Returns two empty vectors in the same message and code shape, so callers can treat it like
     * the error lists.
     */
    public Vector[] getWarnings(Risultati risultati) throws Exception{
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();
        return v;
    }

    /**
     * Static counterpart of getErrors that reports validity and trust but not revocation, and only
     * when PAR_CERTIFICATE_MAIN_CHECKS is "1". Otherwise it only logs the header lines and returns
     * empty vectors.
     */
    public static Vector[] getErrorsIfCertNotTrusted(Risultati risultati) throws Exception {
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();
        int code =0;
        utils.writeLog4("Verifica eseguita alla data: "+risultati.getVerificaRispettoA());
        //Risultati complessivi della verifica
        Checks vc = risultati.getVerifyChecks();
        code = 0;
        utils.writeLog4("Titolare: "+risultati.getSignerDN());
        utils.writeLog4("Issuer: "+risultati.getIssuerDN());
        utils.writeLog4("Seriale del certificato: "+risultati.getSerialCert());
        utils.writeLog4("Normativa: "+risultati.getNormativa());
        if(risultati instanceof RisultatiVerifica){
            utils.writeLog4("Ruolo: "+((RisultatiVerifica)risultati).getTitle());
        }

        String err = "";
        code = risultati.getVerifyChecks().getCertificateValidityCodeCheck();

        String datarif = "";
        if(risultati.getVerificaRispettoA()!=null)
            datarif = ". Data di riferimento "+risultati.getVerificaRispettoA();
        if (parameters.PAR_CERTIFICATE_MAIN_CHECKS.equals("1")){
            switch(code){
                case 0: utils.writeLog4("Certificato valido");
                break;
                case 19:
                case 21:
                    utils.writeLog5(util.getMessage(code));
                break;
                // Unlike getErrors, code 82 here appends the start of validity stored by readInfo.
                case 82: err = util.getMessage(code)+". Inizio validita' "+risultati.getSignerInitValidity();
                break;
                case 83: err = util.getMessage(code)+". Scaduto il "+risultati.getSignerEndValidity();
                break;
                default: utils.writeLog2("ERRORE scadenza del certificato del firmatario non gestito: "+code);
            }


            if (!err.equals("")){
                v[0].add(err);
                v[1].add(new Integer(code));
                utils.writeLog2("------"+err);
            }



            err = "";
            code = risultati.getVerifyChecks().getSignerTrustCodeCheck();

            switch(code){
                case 0: utils.writeLog4("Certificato attendibile");
                break;
                case 19:
                case 22:
                    utils.writeLog5(util.getMessage(code));
                break;
                case 81: err = util.getMessage(code);
                break;
                case 87: err = util.getMessage(code);
                break;
                case 88: err = util.getMessage(code);
                break;
                case 89: err = util.getMessage(code);
                break;
                case 91: err = util.getMessage(code);
                break;
                // 92 only logs the profile non-conformity and never adds an error.
                case 92: if(risultati instanceof RisultatiVerifica){
                    utils.writeLog4(util.getMessage(code)+": "+risultati.getNonConformeAProfilo());}
                break;
                default: utils.writeLog2("ERRORE attendibilita' del certificato del firmatario non gestito: "+code);
            }


            if (!err.equals("")){
                v[0].add(err);
                v[1].add(new Integer(code));
                utils.writeLog2("------"+err);
            }
        }

        return v;
    }

    /**
     * Reports the AKI and key-usage codes as message and code pairs. 163 and 164 append the
     * key-usage names from the results; for 164, a null list gives a fixed text instead.
     */
    public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception{
        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();
        //Errore riportato all'utente dell'applicazaione
        String err = "";
        Checks vc = risultati.getVerifyChecks();
        int code = 0;
        //presenza authoritykeyidentifier
        code = vc.getAuthorityKeyIdentifierCodeCheck();
        err = "";
        switch(code){
            case 0: utils.writeLog4("AuthorityKeyIdentifier presente");
            break;
            case 19:
            case 23:
                utils.writeLog5(util.getMessage(code));
            break;
            case 157: err = util.getMessage(code);
            break;
            default: utils.writeLog2("ERRORE su AuthorityKeyIdentifier non gestito: "+code);
        }

        if (!err.equals("")){
                utils.writeLog2("------"+err);
                v[0].add(err);
                v[1].add(new Integer(code));
            }

        //KEYUSAGE
        err = "";
        code = risultati.getVerifyChecks().getKeyUsageCodeCheck();
        String kus = "";
        switch(code){
            case 0: utils.writeLog4("Keyusage corretto");
            break;
            case 19:
            case 25:
                utils.writeLog5(util.getMessage(code));
            break;
            case 163:
                kus = risultati.getKeyUsages();
                err = util.getMessage(code)+": "+kus;
                break;
            case 164:
                kus = risultati.getKeyUsages();
                if(kus!=null)
                    err = util.getMessage(code)+": "+kus;
                else
                    err = "keyusage non impostato";
            break;
            case 165: err = util.getMessage(code);
                break;
            default: utils.writeLog2("ERRORE su keyusage non gestito: "+code);
        }

        if (!err.equals("")){
                utils.writeLog2("------"+err);
                v[0].add(err);
                v[1].add(new Integer(code));
            }

        return v;
    }

    /**
     * Full report in three sections (signer validity, trust, revocation). Each section appends at
     * most one message and code pair, so the vectors end up with between zero and three entries.
     */
    public Vector[] getErrors(Risultati risultati) throws Exception{

        Vector[] v = new Vector[2];
        v[0] = new Vector();
        v[1] = new Vector();
        Checks vc = null;
        vc = risultati.getVerifyChecks();
        int code = 0;

        utils.writeLog4("Verifica eseguita alla data: "+risultati.getVerificaRispettoA());
        String serial = (risultati.getSerialCert());
        utils.writeLog4("Titolare: "+risultati.getSignerDN());
        utils.writeLog4("Issuer: "+risultati.getIssuerDN());
        utils.writeLog4("Seriale del certificato: "+serial);
        String tipo = risultati.getTipoCertificato();
        utils.writeLog4("Normativa: "+risultati.getNormativa());
        if(risultati instanceof RisultatiVerifica){
            utils.writeLog4("Ruolo: "+((RisultatiVerifica)risultati).getTitle());
        }

        String err = "";
        String datarif = "";
        if(risultati.getVerificaRispettoA()!=null)
            datarif = ". Data di riferimento "+risultati.getVerificaRispettoA();

        // 82 and 83 come from readInfo; 83 appends the end date it stored.
        code = risultati.getVerifyChecks().getCertificateValidityCodeCheck();
        switch(code){
            case 0: utils.writeLog4("Certificato valido");
            break;
            case 19:
            case 21:
                utils.writeLog5(util.getMessage(code));
            break;
            case 82: err = util.getMessage(code);
            break;
            case 83: err = util.getMessage(code)+". Scaduto il "+risultati.getSignerEndValidity();
            break;
            default: utils.writeLog2("ERRORE scadenza del certificato del firmatario non gestito: "+code);
        }

        if (!err.equals("")){
            v[0].add(err);
            v[1].add(new Integer(code));
            utils.writeLog2("------"+err);
        }

        err = "";
        code = risultati.getVerifyChecks().getSignerTrustCodeCheck();

        // Trust codes come from trovaCAValida, the path check or checkCAExpiration: 81 and 89 for
        // signature or anchor failures, 87 and 88 for the anchor's dates, 91 for a missing
        // intermediate.
        switch(code){
            case 0: utils.writeLog4("Certificato attendibile");
            break;
            case 19:
            case 22:
                utils.writeLog5(util.getMessage(code));
				
			break;
            case 81: err = util.getMessage(code);
            break;
            case 87: err = util.getMessage(code);
            break;
            case 88: err = util.getMessage(code);
            break;
            case 89: err = util.getMessage(code);
            break;
            case 91: err = util.getMessage(code);
            break;
            case 92: if(risultati instanceof RisultatiVerifica){
                    utils.writeLog4(util.getMessage(code)+": "+risultati.getNonConformeAProfilo());
			}
            break;
            default:
                utils.writeLog2("ERRORE verifica attendibilita' del certificato del firmatario non gestito: "+code);
        }


        if (!err.equals("")){
            v[0].add(err);
            v[1].add(new Integer(code));
            utils.writeLog2("------"+err);
        }

        err = "";
        // Reads the CRL code that readStatus left. 107 is only logged, while the revoked and
        // suspended codes append the revocation date.
        code = vc.getCRLCodeCheck();
        switch(code){
            case 0: utils.writeLog4("Certificato attivo");
            break;
            case 19:
            case 24:
            utils.writeLog5(util.getMessage(code));
            break;
            case 87: err = util.getMessage(code);
            break;
            case 88: err = util.getMessage(code);
            break;
            case 106:
                err = util.getMessage(code);
            break;
            case 107:
                utils.writeLog3(util.getMessage(code));
            break;
            // Cases 109 to 111 read the revocation date through RisultatiVerifica.
            case 109:
                err = util.getMessage(code)+". Revocato il "+((RisultatiVerifica)risultati).getRevocationDate();
            break;
            case 110:err = util.getMessage(code)+". Sospeso il "+((RisultatiVerifica)risultati).getRevocationDate();
            break;
            case 111:
                err = util.getMessage(code)+". Revocato il "+((RisultatiVerifica)risultati).getRevocationDate();
            break;
            case 112:
                err = util.getMessage(code);
            break;
            case 113:err = util.getMessage(code);
            break;
            case 114:
                err = util.getMessage(code);
            break;
            case 115:
                err = util.getMessage(code);
            break;
            case 116:
                err = util.getMessage(code);

            break;
            case 117:
                err = util.getMessage(code);
            break;
            case 118:
                err = util.getMessage(code);
            break;
            case 119:
                err = util.getMessage(code);
            break;

            case 125:
                err = util.getMessage(code);
            break;
            case 126:
                err = util.getMessage(code);
            break;
            case 200:
                err = util.getMessage(code);
            break;
            case 201:
                err = util.getMessage(code);
            break;
            case 202:
                err = util.getMessage(code);
            break;
            case 203:
                err = util.getMessage(code);
            break;

            case 205:
                err = util.getMessage(code);
            break;
            case 206:
                err = util.getMessage(code);
            break;
            case 207:
                err = util.getMessage(code);
            break;
            case 208:
                err = util.getMessage(code);
            break;
            case 209:
                err = util.getMessage(code);
            break;
            case 404:
                err = util.getMessage(code);
            break;
            case 807:
                err = util.getMessage(code);
            break;
            case 808:
                err = util.getMessage(code);
            break;
            default:
                utils.writeLog2("ERRORE verifica stato di revoca del certificato del firmatario non gestito: "+code);
        }


        if (!err.equals("")){
            utils.writeLog2("------"+err);
            v[0].add(err);
            v[1].add(new Integer(code));
        }
        return v;
    }

    /**
     * Checks the CMS signature against cert's public key, only for RisultatiVerifica and only when
     * the data is inside the CMS (check value 0). With any other value, nothing beyond the final
     * log is written. Outcomes are 0 when verified, 403 when only the backward-compatible verifier
     * succeeds, 400 otherwise, and 401 with no certificate.
     */
    public void verificaIntegrita(Risultati risultati) throws Exception{
        if(risultati instanceof RisultatiVerifica){
            SignerInformation signer = ((RisultatiVerifica)risultati).getSignerInformation();
            VerifyChecks vc = ((RisultatiVerifica)risultati).getVerifyChecks();
            int cms_data_present = vc.getDataInsideCMSCheck();
            boolean eccezione =false;
            boolean res =true;
            if(cert!=null){
                if(cms_data_present==0){
                    // The other-format fields are reset first, so a 402 from an earlier run does
                    // not linger; getFormatErrors reads them under code 400.
                    risultati.getVerifyChecks().setOtherFormatCheck(0);
                    risultati.getVerifyChecks().setOtherFormatMessageCheck("");
                    risultati.getVerifyChecks().setOtherFormatCodeCheck(0);
                    boolean back=false;
                    try{
                        JcaSimpleSignerInfoVerifierBuilder verifier = new JcaSimpleSignerInfoVerifierBuilder();
                        res = signer.verify(verifier.build(cert.getPublicKey()));
                        // The second attempt runs only after a plain false result, not after an
                        // exception. If it succeeds, res stays false and the integrity code
                        // becomes 403 instead of 400.
                        if(!res){
                            BackwardSignerInformation si = new BackwardSignerInformation(signer);
                            back = si.verify(verifier.build(cert.getPublicKey()));
                        }
                        
                        
                    }catch(CMSSignerDigestMismatchException cmse){
                        // A digest mismatch and any other CMS error both record 402 with the
                        // exception text, which getFormatErrors reports as integrity not
                        // evaluable.
                        utils.writeLog3("ERRORE durante la verifica della firma: "+cmse.getMessage());
                        ((VerifyChecks)risultati.getVerifyChecks()).setOtherFormatCheck(1);
                        ((VerifyChecks)risultati.getVerifyChecks()).setOtherFormatMessageCheck(cmse.getMessage());
                        ((VerifyChecks)risultati.getVerifyChecks()).setOtherFormatCodeCheck(402);
                        res = false;
                    }catch(CMSException e){
                        res = false;
                        utils.writeLog4("ERRORE durante la verifica della firma: "+e.getMessage());
                        eccezione=true;
                        ((VerifyChecks)risultati.getVerifyChecks()).setOtherFormatCheck(1);
                        ((VerifyChecks)risultati.getVerifyChecks()).setOtherFormatMessageCheck(e.getMessage());
                        ((VerifyChecks)risultati.getVerifyChecks()).setOtherFormatCodeCheck(402);
                    }
                    if (res){
                        risultati.getVerifyChecks().setSignatureIntegrityCheck(0);
                        risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(0);
                    }else{
                        risultati.getVerifyChecks().setSignatureIntegrityCheck(1);

                        // back is only true when the second attempt succeeded; it stays false
                        // after either exception.
                        if(back){
                            risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(403);
                        }else{
                            risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(400);
                        }

                    }
                }


            }else{
                // Without a certificate, no verification is attempted and 401 is recorded
                // directly.
                risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
                risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(401);
            }
            utils.writeLog5("Eseguito controllo integrita'");
        }
    }

    public void verificaFormato(Risultati risultati, Date dataverifica) throws Exception{

        // Detects the signature format and stores it in the results. The signing-certificate
        // attribute is checked only when the verification type is 0 and the format is CAdES or
        // CAdES V1; type 0 is also the default when the results are not a RisultatiVerifica. A
        // non-zero result from that check becomes the signing-cert code that getFormatErrors
        // reads.
        X509CertSelector targetConstraints = new X509CertSelector();
        Checks vc = null;
        vc = risultati.getVerifyChecks();
        SignerInformation signer = risultati.getSignerInformation();
        int isCADES = 0;
        Store cs = risultati.getCertstore();
        CADESUtils cu = new CADESUtils(signer);
        isCADES = cu.getSignatureFormat();
        risultati.setSignatureFormat(isCADES);
        switch (isCADES){
            case parameters.IS_XADES:utils.writeLog3("Formato di firma XADES");break;
            case parameters.IS_CADES:utils.writeLog3("Formato di firma CADES");break;
            case parameters.IS_CADES_V1:utils.writeLog3("Formato di firma CADES V1");break;
            case parameters.IS_PKCS7:utils.writeLog3("Formato di firma PKCS7");break;
            default: utils.writeLog3("Formato di firma sconosciuto");

        }
        // The signer id lets checkSigningCertificate match the attribute against the certificate
        // that identifies this signer.
        SignerId id = signer.getSID();
        int tipoverifica =0;
        if(risultati instanceof RisultatiVerifica)
            tipoverifica =((RisultatiVerifica)risultati).getTipoVerifica();
        //Controllo del signing certificate solo per le firme CADES
        if (tipoverifica==0 && (isCADES==parameters.IS_CADES || isCADES==parameters.IS_CADES_V1)){
            vc.setSigningCertCheck(0);
            vc.setSigningCertCodeCheck(0);
            int iret = 0;
            // The check compares the attribute against cert using the certificate store carried by
            // the results.
            iret = cu.checkSigningCertificate(cs, cert, id);
            if(iret!=0){
                vc.setSigningCertCheck(1);
                vc.setSigningCertCodeCheck(iret);
            }else{
                vc.setSigningCertCheck(0);
                vc.setSigningCertCodeCheck(0);
            }
        }
    }


}
