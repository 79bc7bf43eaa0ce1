/*
 * Keeps the outcome of a set of signature and certificate checks as pairs of int fields: a result
 * that starts at 0 and a code with a fixed starting value. Callers fill these in through the
 * setters and read them back through the getters. Subclasses supply the four abstract totals,
 * while warningsFormatoCertificato and erroriCertificato combine stored fields into counts. reset
 * restores six of the pairs to their starting values. Whether the CRL check runs is not set per
 * instance: it is a static switch kept as the string "1" or "0" in parameters.PAR_ENABLECRLCHECK.
 */
package evvalio;

public abstract class Checks {
  
	public abstract int erroriFormatoCertificato();
		 
	public abstract int erroriFormatoBusta();
	
	public abstract int checksWithErrors();
	
	public abstract int checksWithWarnings();
	
  /**
   * Counts checks whose result is still 0 but whose code is neither 0 nor its starting value. Each
   * of the five checks adds at most 1, so the total is 0 to 5. Example: KEY_USAGE 0 with
   * KEY_USAGE_CODE 25 adds nothing, but with code 31 it adds 1. Signer trust also skips code 92 as
   * well as its starting 22.
   */
  public int warningsFormatoCertificato() {
    int out=0;
    if (KEY_USAGE == 0 && KEY_USAGE_CODE != 0 && KEY_USAGE_CODE != 25)
      out++;
    if (AKI == 0 &&  AKI_CODE != 0 && AKI_CODE != 23)
      out++;
    if (EXKEYUSAGE == 0 &&  EXKEYUSAGE_CODE != 0 && EXKEYUSAGE_CODE != 30)
      out++;
    if (CERTIFICATE_POLICY == 0 &&  CERTIFICATE_POLICY_CODE != 0 && CERTIFICATE_POLICY_CODE != 33) 
      out++;
    if (SIGNER_TRUST == 0 &&  SIGNER_TRUST_CODE != 0 && SIGNER_TRUST_CODE != 92 && SIGNER_TRUST_CODE != 22) 
      out++;
    return out;
  }
  
  /**
   * Restores the signer trust, issuer validity, key usage, extended key usage, CRL and certificate
   * policy pairs to the values their field initialisers give. Signature integrity, certificate
   * validity, AKI, digest, signing cert, Cades/Xades and other-format fields keep whatever was
   * set, so a caller reusing an instance must set those again.
   */
  public void reset() {
    SIGNER_TRUST = 0;
    SIGNER_TRUST_CODE = 22;
    ISSUER_CERTIFICATE_VALIDITY = 0;
    ISSUER_CERTIFICATE_VALIDITY_CODE = 21;
    KEY_USAGE = 0;
    KEY_USAGE_CODE = 25;
    EXKEYUSAGE = 0;
    EXKEYUSAGE_CODE = 30;
    CRL = 0;
    CRL_CODE = 24;
    CERTIFICATE_POLICY = 0;
    CERTIFICATE_POLICY_CODE = 33;
  }

  /**
   * Writes a static shared setting, so switching it affects every Checks instance and any other
   * code that reads parameters.PAR_ENABLECRLCHECK.
   */
  public static void enableCRLCheck(boolean b){
		if (b)
			parameters.PAR_ENABLECRLCHECK = "1";
		else
			parameters.PAR_ENABLECRLCHECK = "0";
	}
	
	/**
	 * Adds the subclass format-error count to the raw result values of certificate validity, CRL
	 * and signer trust. Example: 2 format errors, CERTIFICATE_VALIDITY 1, CRL 0 and SIGNER_TRUST 1
	 * give 4.
	 */
	public int erroriCertificato() {
    return erroriFormatoCertificato() + CERTIFICATE_VALIDITY + CRL + SIGNER_TRUST;
  }
  
  /**
   * The Xades and Cades accessors share the CADESCHECK and CADESCHECK_CODE fields, so a value set
   * through either name is read back through both.
   */
  public int getIsXadesCheck() {
    return CADESCHECK;
  }
  
  public int getIsXadesCodeCheck() {
    return CADESCHECK_CODE;
  }
    
  public int getIsCadesCheck() {
    return CADESCHECK;
  }
  
  public int getIsCadesCodeCheck() {
    return CADESCHECK_CODE;
  }
  
  public int getCertificatePolicyCodeCheck() {
    return CERTIFICATE_POLICY_CODE;
  }
  
  public int getCertificatePolicyCheck() {
    return CERTIFICATE_POLICY;
  }
  
  public int getCRLCheck() {
    return CRL;
  }
  
  public int getCRLCodeCheck() {
    return CRL_CODE;
  }
  
  /**
   * Verify status and signature integrity are two names for the same SIGNATURE_INTEGRITY pair.
   */
  public int getVerifyStatusCheck() {
    return SIGNATURE_INTEGRITY;
  }
  
  public int getVerifyStatusCodeCheck() {
    return SIGNATURE_INTEGRITY_CODE;
  }
  
  public int getSignatureIntegrityCheck() {
    return SIGNATURE_INTEGRITY;
  }
  
  public int getSignatureIntegrityCodeCheck() {
    return SIGNATURE_INTEGRITY_CODE;
  }
  
  public int getExtendedKeyUsageCheck() {
    return EXKEYUSAGE;
  }

  public int getExtendedKeyUsageCodeCheck() {
    return EXKEYUSAGE_CODE;
  }
  
  public int getSignerTrustCheck() {
    return SIGNER_TRUST;
  }
  
  public int getSignerTrustCodeCheck() {
    return SIGNER_TRUST_CODE;
  }
  
  public int getCertificateValidityCheck() {
    return CERTIFICATE_VALIDITY;
  }
  
  public int getCertificateValidityCodeCheck() {
    return CERTIFICATE_VALIDITY_CODE;
  }

  public int getIssuerCertificateValidityCheck() {
    return ISSUER_CERTIFICATE_VALIDITY;
  }
  
  public int getIssuerCertificateValidityCodeCheck() {
    return ISSUER_CERTIFICATE_VALIDITY_CODE;
  }
  
  public int getAuthorityKeyIdentifierCheck() {
    return AKI;
  }

  public int getAuthorityKeyIdentifierCodeCheck() {
    return AKI_CODE;
  }
  
  public int getKeyUsageCheck() {
    return KEY_USAGE;
  }
 
  public int getKeyUsageCodeCheck() {
    return KEY_USAGE_CODE;
  }
  
  /**
   * The digest algorithm check is stored in the SHA_256 pair.
   */
  public int getDigestAlgorithmOidCheck() {
    return SHA_256;
  }

  public int getDigestAlgorithmOidCodeCheck() {
    return SHA_256_CODE;
  }

  /**
   * The signing cert accessors read the ISSUING_CERT_CHECK pair.
   */
  public int getSigningCertCodeCheck() {
    return ISSUING_CERT_CHECK_CODE;
  }
  
  public int getSigningCertCheck() {
    return ISSUING_CERT_CHECK;
  }
  
  public int getOtherFormatCheck() {
    return OTHER_FORMAT_ERRORS;
  }
  
  public String getOtherFormatMessageCheck() {
    return OTHER_FORMAT_ERRORS_MESSAGE;
  }
  
  public int getOtherFormatCodeCheck() {
    return OTHER_FORMAT_ERRORS_CODE;
  }
  
  /**
   * True only when the setting is exactly "1"; any other string, such as "true", gives false, and
   * a null setting would throw NullPointerException.
   */
  public static boolean isCRLCheckEnabled(){
    boolean ret=parameters.PAR_ENABLECRLCHECK.equals("1");
		return ret; 
	}
  
	
  public void setCertificatePolicyCheck(int cpc) {
    this.CERTIFICATE_POLICY = cpc;
  }
  

  public void setCertificatePolicyCodeCheck(int cpcc) {
    this.CERTIFICATE_POLICY_CODE = cpcc;
  }
  

  public void setCRLCheck(int crlc) {
    this.CRL = crlc;
  }
  

  public void setCRLCodeCheck(int crlcc) {
    this.CRL_CODE = crlcc;
  }
  

  public void setDigestAlgorithmOidCheck(int daoid) {
    this.SHA_256 = daoid;
  }
  

  public void setDigestAlgorithmOidCodeCheck(int daoidc) {
    this.SHA_256_CODE = daoidc;
  }
  

  public void setSignerTrustCheck(int stc) {
    this.SIGNER_TRUST = stc;
  }
  

  public void setSignerTrustCodeCheck(int stcc) {
    this.SIGNER_TRUST_CODE = stcc;
  }

  
  public void setCertificateValidityCheck(int cvc) {
    this.CERTIFICATE_VALIDITY = cvc;
  }

  public void setIssuerCertificateValidityCheck(int cvc) {
    this.ISSUER_CERTIFICATE_VALIDITY = cvc;
  }

  public void setIssuerCertificateValidityCodeCheck(int cvc) {
    this.ISSUER_CERTIFICATE_VALIDITY_CODE = cvc;
  }
  
  public void setCertificateValidityCodeCheck(int cvc) {
    this.CERTIFICATE_VALIDITY_CODE = cvc;
  }
  
  public void setKeyUsageCheck(int kuc) {
    this.KEY_USAGE = kuc;
  }
  
  public void setKeyUsageCodeCheck(int kucc) {
    this.KEY_USAGE_CODE = kucc;
  }
  
  public void setVerifyStatusCheck(int kucc) {
    this.SIGNATURE_INTEGRITY = kucc;
  }
  
  public void setVerifyStatusCodeCheck(int kucc) {
    this.SIGNATURE_INTEGRITY_CODE = kucc;
  }
  
  public void setSignatureIntegrityCheck(int kucc) {
    this.SIGNATURE_INTEGRITY = kucc;
  }
  
  public void setSignatureIntegrityCodeCheck(int kucc) {
    this.SIGNATURE_INTEGRITY_CODE = kucc;
  }
  
  public void setAuthorityKeyIdentifierCheck(int akic) {
    this.AKI = akic;
  }

  public void setAuthorityKeyIdentifierCodeCheck(int akicc) {
    this.AKI_CODE = akicc;
  }
  
  public void setExtendedKeyUsageCheck(int ekuc) {
    this.EXKEYUSAGE = ekuc;
  }

  public void setExtendedKeyUsageCodeCheck(int ekucc) {
    this.EXKEYUSAGE_CODE = ekucc;
  }
  
  /**
   * Writes the same field as setSigningCertCheck, so either name may be used.
   */
  public void setIssuingCertCheck(int icc) {
    this.ISSUING_CERT_CHECK = icc;
  }
  
  public void setSigningCertCheck(int icc) {
    this.ISSUING_CERT_CHECK = icc;
  }
  
  public void setSigningCertCodeCheck(int icc) {
    this.ISSUING_CERT_CHECK_CODE = icc;
  }
  
  public void setIsCadesCheck(int cc) {
    this.CADESCHECK = cc;
  }
  
  public void setIsCadesCodeCheck(int ccc) {
    this.CADESCHECK_CODE = ccc;
  }
  
  /**
   * Writes the Cades field, overwriting any value set through setIsCadesCheck.
   */
  public void setIsXadesCheck(int cc) {
    this.CADESCHECK = cc;
  }
  
  public void setIsXadesCodeCheck(int ccc) {
    this.CADESCHECK_CODE = ccc;
  }
  
  public void setOtherFormatCheck(int cc) {
    this.OTHER_FORMAT_ERRORS = cc;
  }
  
  public void setOtherFormatCodeCheck(int ccc) {
    this.OTHER_FORMAT_ERRORS_CODE = ccc;
  }
  
  public void setOtherFormatMessageCheck(String cc) {
    this.OTHER_FORMAT_ERRORS_MESSAGE = cc;
  }

  /**
   * Each check is a result and code pair; these code initialisers are also the values reset
   * restores and warningsFormatoCertificato treats as unchanged. Codes are not unique: both
   * certificate validity codes start at 21.
   */
  protected int SIGNATURE_INTEGRITY=0;
  protected int SIGNATURE_INTEGRITY_CODE=20;
  protected int SIGNER_TRUST=0;
  protected int SIGNER_TRUST_CODE=22;
  protected int CERTIFICATE_VALIDITY=0;
  protected int CERTIFICATE_VALIDITY_CODE=21;
  protected int ISSUER_CERTIFICATE_VALIDITY=0;
  protected int ISSUER_CERTIFICATE_VALIDITY_CODE=21;
  protected int KEY_USAGE=0;
  protected int KEY_USAGE_CODE=25;
  protected int AKI=0;
  protected int AKI_CODE=23;
  protected int EXKEYUSAGE=0;
  protected int EXKEYUSAGE_CODE=30;
  protected int SHA_256=0;
  protected int SHA_256_CODE=27;
  protected int ISSUING_CERT_CHECK=0;
  protected int ISSUING_CERT_CHECK_CODE=29;
  protected int CRL=0;
  protected int CRL_CODE=24;
  protected int CERTIFICATE_POLICY=0;
  protected int CERTIFICATE_POLICY_CODE=33;
  protected int CADESCHECK=0;
  protected int CADESCHECK_CODE=26;
  protected int OTHER_FORMAT_ERRORS=0;
  protected int OTHER_FORMAT_ERRORS_CODE=40;
  protected String OTHER_FORMAT_ERRORS_MESSAGE="";
  
  
}
