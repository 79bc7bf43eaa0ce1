/*
 * Holds what is collected about one signer of a CMS signature: the signer and issuer certificates
 * and their DNs, validity dates, CRL data, digest algorithm, signature format, profile mismatches
 * and the raw signature bytes. Subclasses or other code fill it through the setters, and callers
 * read it back through the getters. Most accessors just pass a field through. getKeyUsage,
 * getKeyUsages and getTipoKUCertificato instead derive text from SignerCert's key-usage extension
 * on first use and cache it in a field. reset clears only part of this state, so an instance
 * reused for another signer keeps its certificates, DNs, dates and digest data until they are set
 * again.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Store;

public abstract class Risultati
{
    /**
     * The DN defaults are the text "NULL", not a null reference, so callers can print them without
     * a check.
     */
    protected String SignerDN = "NULL";
    protected String IssuerDN = "NULL";
    protected X509Certificate SignerCert = null;
    protected X509Certificate IssuerCert = null;
    protected Date SignerInitValidity=null; // validita' iniziale
    protected Date SignerEndValidity=null; // valdita' finale
    protected Date IssuerEndValidity=null; // valdita' finale
    protected Date IssuerInitValidity=null; // valdita' iniziale
    /**
     * May stay null; reset forwards to it only when it has been set.
     */
    protected Checks errors = null;
    protected String crl = null;
    protected String message = "";

    /**
     * Starts at 1, and reset puts it back to 1.
     */
    protected int id=1;
    protected byte[] signature=null;
    protected String Tipo = "NULL";
    protected String TipoKU= "";
    protected String keyUsage= "";
    
    private int keylen=0;
    
    
    public int getKeylen()
    {
        return keylen;
    }
    public void setKeylen(int keylen)
    {
        this.keylen = keylen;
    }
    
    /**
     * Computes the comma-separated usage list once through getKU and caches it. If the certificate
     * has no key-usage extension, getKU returns "", so the lookup runs again on every call.
     * SignerCert must be set first.
     */
    public String getKeyUsage()
    {
    	if (keyUsage.equals(""))
    	{
	    	boolean flags [] = SignerCert.getKeyUsage();
	    	keyUsage= getKU(flags);
    	}
    	
        return keyUsage;
    }
    public void setKeyUsage(String keyUsage)
    {
        this.keyUsage = keyUsage;
    }
    protected String CartellaCertStore= "NULL";
    protected java.util.Date SigningTime=null;
    /**
     * Separate from keyUsage: this one is space-separated, built from CertificateParse in
     * getKeyUsages, and may hold the text "NULL".
     */
    protected String KeyUsages=""; // usage nel certificato
    protected Date revocationDate=null;
    protected String CertificatePolicyURI = "";
    /**
     * Stays at the unknown-format constant until setSignatureFormat is called.
     */
    protected int SignatureFormat=parameters.UNKNOWN_SIGNATURE_FORMAT;
    private String DIGEST_ALGORITHM_OID="";
    private String DIGEST_ALGORITHM="";
    protected java.util.Date verificarispettoa=null;
    /**
     * Taken from the global parameter when the object is built: only the string "1" turns it on.
     * setCrlCheckRequired can override it per instance.
     */
    protected boolean crl_check_required = parameters.PAR_ENABLECRLCHECK.equals("1");
    /**
     * Comma-separated list built by addNonConformeAProfilo.
     */
    private String nonConformeAProfili ="";
    private String normativa="";
    protected Store certstore=null;
    private SignerInformation signer=null;

    public void setSignerInformation(SignerInformation _signer)
    {
        signer = _signer;
    }
    public SignerInformation getSignerInformation()
    {
        return signer;
    }
    public Store getCertstore()
    {
        return certstore;
    }

    public void setCertstore(Store certstore)
    {
        this.certstore = certstore;
    }

    public String getNormativa()
    {
        return normativa;
    }

    public void setNormativa(String normativa)
    {
        this.normativa = normativa;
    }



    /**
     * Clears only errors, crl, message, id, Tipo, CartellaCertStore, KeyUsages, revocationDate and
     * the policy URI. Certificates, DNs, validity dates, digest data, signer, certstore, keylen,
     * keyUsage and the profile list keep their values.
     */
    public void reset()
    {
        if(errors != null)
            errors.reset();
        crl=null;
        message="";
        id=1;
        Tipo="NULL";
        CartellaCertStore="NULL";
        KeyUsages="";
        revocationDate=null;
        CertificatePolicyURI="";
    }
    public java.util.Date getSigningTime(){return SigningTime;}
    /**
     * Built lazily from CertificateParse.getKeyUsage. Empty entries are skipped, except the last
     * one, which is appended as-is. For example, {"digitalSignature","","nonRepudiation"} gives
     * "digitalSignature nonRepudiation". A null array caches "NULL". An exception leaves "", so
     * the next call tries again.
     */
    public String getKeyUsages(){

        if(KeyUsages.equals(""))
        {
            KeyUsages="";
            
            try {
                
                String arr[] = CertificateParse.getKeyUsage(SignerCert);


                if(arr!=null)
                {
                    for(int k=0;k<arr.length;k++)
                    {

                        if(k==arr.length-1)
                            KeyUsages+=arr[k];
                        else{
                            if(!arr[k].equals(""))
                                KeyUsages+=(arr[k]+" ");
                        }
                    }
                }
                else{
                    KeyUsages= "NULL";
                }
            }
            catch(Exception e)
            {
                KeyUsages="";
            }
            
        }
        return KeyUsages;

    }
    
    /**
     * Reads indexes 0 to 8 in X.509 KeyUsage bit order, so a non-null array needs at least nine
     * entries. Names of set bits are joined with commas: {true,true,false,...} gives
     * "digitalSignature,nonRepudiation". A null array gives "".
     */
    public static String getKU(boolean flags [] )
    {
    	String Tipo ="";
        if (flags==null) return Tipo;
        if (flags[0]) {if(Tipo.equals(""))Tipo="digitalSignature";else Tipo+=",digitalSignature";}
        if (flags[1]) {if(Tipo.equals(""))Tipo="nonRepudiation";else Tipo+=",nonRepudiation";}
        if (flags[2]) {if(Tipo.equals(""))Tipo="keyEncipherment";else Tipo+=",keyEncipherment";}
        if (flags[3]) {if(Tipo.equals(""))Tipo="dataEncipherment";else Tipo+=",dataEncipherment";}
        if (flags[4]) {if(Tipo.equals(""))Tipo="keyAgreement";else Tipo+=",keyAgreement";}
        if (flags[5]) {if(Tipo.equals(""))Tipo="keyCertSign";else Tipo+=",keyCertSign";}
        if (flags[6]) {if(Tipo.equals(""))Tipo="cRLSign";else Tipo+=",cRLSign";}
        if (flags[7]) {if(Tipo.equals(""))Tipo="encipherOnly";else Tipo+=",encipherOnly";}
        if (flags[8]) {if(Tipo.equals(""))Tipo="decipherOnly";else Tipo+=",decipherOnly";}
       
        return Tipo;
    }
    
    public int getSignatureFormat()
    {
        return SignatureFormat;
    }

    public String getIssuerDN()
    {
        return IssuerDN;
    }

    /**
     * Hex form of BigInteger.toByteArray(), which is two's complement, so a serial whose top bit
     * is set carries an extra leading zero byte. With no signer certificate it logs the condition
     * and returns null.
     */
    public String getSerialCert()
    {
        if(SignerCert!= null )
                return util.bytes2Hex(SignerCert.getSerialNumber().toByteArray());
        else {
            utils.writeLog3("Il certificato e' null");
            return  null;
        }
    }
    public String getCertificatePolicyURI(){
        return CertificatePolicyURI;
    }
    public Date getSignerInitValidity(){ return SignerInitValidity; }
    public Date getIssuerInitValidity(){ return IssuerInitValidity; }
    public X509Certificate getIssuerCert(){ return IssuerCert; }

    /**
     * getUserCert and getSignerCert return the same field.
     */
    public X509Certificate getUserCert(){return SignerCert;}
    public X509Certificate getSignerCert(){return SignerCert;}
    public Date getSignerEndValidity(){return SignerEndValidity;}
    public Date getIssuerEndValidity(){return IssuerEndValidity;}
    public String getCartellaCertStore(){return CartellaCertStore;}
    public String getSignerDN(){return SignerDN;}
    public Checks getVerifyChecks(){return errors;}
    public String getTipoCertificato(){return Tipo;}

    /**
     * First match wins, testing index 0 (digitalSignature) and index 1 (nonRepudiation) first. 0
     * without 1 gives "autenticazione", 1 without 0 gives "firma", and both together give "firma
     * EU". Only after that come encipherment, then the CA bits 4 to 6. Otherwise it fills the
     * KeyUsages cache and returns "ku". The result is also stored in TipoKU.
     */
    @Deprecated
    public String getTipoKUCertificato()
    {
    	boolean flags [] = SignerCert.getKeyUsage();
    	if(flags!= null)
        {
            if(flags[0] && !flags[1])
                TipoKU="autenticazione";
            else if(flags[1] && !flags[0])
                TipoKU="firma";
            else if(flags[1] )
                TipoKU="firma EU";
            else if(flags[3] && !flags[1] && !flags[0])
                TipoKU="cifra";
            else if(flags[4] || flags[5] || flags[6]) // Certification Authority
                TipoKU="CA";
            else{
                getKeyUsages();
                TipoKU="ku";
            }
        }
        else
            TipoKU="null";
        
        return TipoKU;
    
    }
    
    /**
     * getCrls and getCrlsString return the same field.
     */
    public String getCrls()
    {
        return crl;
    }

    public Date getRevocationDate(){ return revocationDate; }
    public String getDigestAlgorithmOid() { return DIGEST_ALGORITHM_OID; }
    public String getDigestAlgorithm() { return DIGEST_ALGORITHM; }
    public String getCrlsString(){ return crl; }
    public boolean getCrlCheckRequired(){ return crl_check_required; }
    public Date getVerificaRispettoA(){ return verificarispettoa; }


    public String getNonConformeAProfilo()
    {
        return nonConformeAProfili;
    }
    public byte[] getSignature()
    {
        return signature;
    }

    /**
     * Appends with a comma separator and does not filter duplicates: adding "A", then "B", then
     * "A" yields "A,B,A".
     */
    public void addNonConformeAProfilo(String profilo)
    {
        if(nonConformeAProfili.equals(""))
            nonConformeAProfili = profilo;
        else
            nonConformeAProfili+=","+profilo;
    }

    public void setCrlCheckRequired(boolean crl_check){
        crl_check_required = crl_check;
    }
    public void setCertificatePolicyURI(String uri){
        CertificatePolicyURI = uri;
    }
    public void setSignerEndValidity(java.util.Date  signervalidity){
        SignerEndValidity= signervalidity;
    }
    public void setIssuerEndValidity(java.util.Date  issuervalidity){
        IssuerEndValidity = issuervalidity;
    }
    public void setIssuerInitValidity(java.util.Date  issuervalidity){
        IssuerInitValidity = issuervalidity;
    }
    public void setSignerInitValidity(java.util.Date  signervalidity){
        SignerInitValidity= signervalidity;
    }
    public void setSigningTime(Date _SigningTime)
    {
        SigningTime = _SigningTime;
    }
    public void setIssuerCert(X509Certificate issuer){
        IssuerCert= issuer;
    }
    public void setSignerCert(X509Certificate signerCert){
        SignerCert=signerCert;
    }
    public void setDigestAlgorithm(String algorithm){
        DIGEST_ALGORITHM= algorithm;
    }

    public void setDigestAlgorithmOid(String algorithm_oid){
        DIGEST_ALGORITHM_OID =  algorithm_oid ;
    }
    public void setSignerDN(String signerdn) {
        SignerDN= signerdn;
    }
    public void setIssuerDN(String issuer)
    {
        IssuerDN = issuer;
    }
    public void setTipoCertificato(String tipo){
        Tipo = tipo;
    }

    @Deprecated
    public void setTipoKUCertificato(String tipo){
        TipoKU = tipo;
    }

    public void setCartellaCertStore(String dir)
    {
        CartellaCertStore= dir;
    }

    public void setCrlsString(String _crl)
    {
        crl = _crl;
    }
    public void setRevocationDate(Date revocation){ revocationDate= revocation;}
    public void setSignatureFormat(int formato){
        SignatureFormat=formato;
    }

    public void setVerificaRispettoA(Date data){
        verificarispettoa= data;
    }
    public void setSignature(byte[] sign){
        signature= sign;
    }


}
