package evvalio;

/**
 * VerifyChecks Objects contains results of cms verification on Sign Envelop
 * Through getters you can obtain the relative success or the error code
 */
public class VerifyChecks extends Checks {

	private int CF = 0; // Veriifca Codice fiscale
	private int CF_CODE = 31; // Codice errore

	private int NOME = 0;

	private int QC = 0; // QualifiedCertificate Attribute
	private int QC_CODE = 32; // QualifiedCertificate
	// Attribute Errore

	private int CMS_DATA = 0;

	private int USER_NOTICE = 0;
	private int USER_NOTICE_CODE = 34;

	private int FINGERPRINT = 0;
	private int FINGERPRINT_CODE = 0;

	private int ENCRYPTIONALG = 0;
	private int ENCRYPTIONALG_CODE = 28;

	private int SIGNINGTIME = 0;
	private int SIGNINGTIME_CODE = 41;


	private int KEYLEN = 0;
	private int KEYLEN_CODE = 52;

	private int TIMESTAMP_IN_CADEST = 0;
	private int TIMESTAMP_IN_CADEST_CODE = 39;

	public VerifyChecks() {
		super();
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see evvalio.Checks#reset() Resetta l'oggetto VerifyChecks, tutte le
	 * verifiche risulteranno non passate e i codici di errore risulteranno
	 * impostati al loro valore di default.
	 *
	 * E' possibile impostare manualmente il parametro delle verifiche in modo
	 * avere un controllo totale sulla struttura.
	 */
	@Override
	public void reset() {
		super.reset();
		// These defaults must stay equal to the field initializers and to the default codes that
		// warningsFormatoCertificato ignores; changing only one of them makes untouched checks
		// count as warnings.
		CF = 0;
		CF_CODE = 31;
		NOME = 0;

		QC = 0;
		QC_CODE = 32;

		CMS_DATA = 0;

		USER_NOTICE = 0;
		USER_NOTICE_CODE = 34;

		FINGERPRINT = 0;
		FINGERPRINT_CODE = 0;

		ENCRYPTIONALG = 0;
		ENCRYPTIONALG_CODE = 28;

		SIGNINGTIME = 0;
		SIGNINGTIME_CODE = 41;

		KEYLEN = 0;
		KEYLEN_CODE = 52;

		TIMESTAMP_IN_CADEST = 0;
		TIMESTAMP_IN_CADEST_CODE = 39;
	}

	
	@Override
	public int checksWithErrors() {
		// Values are added as they are, so a check set to 2 adds 2, and the -1 values from setNULL
		// lower the total. KEYLEN, NOME, CMS_DATA and FINGERPRINT are not part of this sum.
		int sum = SIGNATURE_INTEGRITY + SIGNER_TRUST
				+ CERTIFICATE_VALIDITY + CRL + CF + QC + KEY_USAGE + AKI
				+ EXKEYUSAGE + USER_NOTICE + CERTIFICATE_POLICY
				+ ISSUING_CERT_CHECK + CADESCHECK + ENCRYPTIONALG + SHA_256 + TIMESTAMP_IN_CADEST + SIGNINGTIME;
		
		
		return sum;
	}
	/*
	 * increases a sum counting the encountered errors. This method considers
	 * only format errors, like CF and QC, which have no impact on operations
	 * and therefore cannot be considered as errors
	 */
	@Override
	public int erroriFormatoCertificato() {
		// KEYLEN is left out here; its code is counted only in warningsFormatoCertificato.
		int sum = CF + QC + KEY_USAGE + AKI + EXKEYUSAGE + USER_NOTICE + CERTIFICATE_POLICY;

		return sum;
	}	
	
	
	
	public int getSigningTimeCheck(){
		return SIGNINGTIME;
	}
	public void setSigningTimeCheck(int signingtime)
	{
		 SIGNINGTIME=signingtime;
	}
	public int getKeyLenCheck(){
		return KEYLEN;
	}
	public void setKeyLenCheck(int keylen)
	{
		KEYLEN=keylen;
	}
	public int getKeyLenCodeCheck(){
		return KEYLEN_CODE;
	}
	public void setKeyLenCodeCheck(int keylen)
	{
		KEYLEN_CODE=keylen;
	}
	
	public int getSigningTimeCodeCheck(){
		return SIGNINGTIME_CODE;
	}
	
	public void setSigningTimeCodeCheck(int signingtime_code)
	{
		SIGNINGTIME_CODE = signingtime_code;
	}
	
	@Override
	public int warningsFormatoCertificato() {
		// A check counts as a warning only when it is 0 and its code differs from both 0 and its
		// default (31, 32, 34, 52), so a freshly reset object adds nothing here beyond the
		// superclass count.
		int count = super.warningsFormatoCertificato();

		/*
		 * some fields are considered as warnings and not errors, since they
		 * don't have any impact. However users can be interested to know the
		 * result of those checks
		 */
		if (CF == 0 && CF_CODE != 0 && CF_CODE != 31)
			count++;
		if (QC == 0 && QC_CODE != 0 && QC_CODE != 32)
			count++;
		if (USER_NOTICE == 0 && USER_NOTICE_CODE != 0 && USER_NOTICE_CODE != 34)
			count++;
		if (KEYLEN == 0 && KEYLEN_CODE != 0 && KEYLEN_CODE != 52)
			count++;
		return count;
	}

	@Override
	public int erroriFormatoBusta() {
		int sum = ISSUING_CERT_CHECK + CADESCHECK + ENCRYPTIONALG + SHA_256 + TIMESTAMP_IN_CADEST + OTHER_FORMAT_ERRORS+SIGNINGTIME;
		// Signature integrity enters this sum only through its code 403, not through its check
		// value.
		if(SIGNATURE_INTEGRITY_CODE==403)
			sum++;
		return sum;
	}
	

	@Override
	public int checksWithWarnings() {
		int sum = 0;

		// Of the SHA_256 codes, only 326 with the check at 0 is a warning.
		if (SHA_256 == 0 && SHA_256_CODE == 326) {
			sum++;
		}

		// some CAdES format codes count as warnings
		if (CADESCHECK == 0) {
			// Codes 301, 902 and 903 with the CADES check at 0 count as warnings; any other code
			// adds nothing.
			switch (CADESCHECK_CODE) {
			case 301:
			case 902:
			case 903:
				sum++;
				break;

			default:
				;
			}
		} 
		
		// Certificate-format warnings, including the superclass ones, are added once here.
		sum += warningsFormatoCertificato();

		return sum;
	}

	public int getCFCheck() {
		return CF;
	}

	/**
	 * Returns CF_CODE, the same field as getCFCodeCheck; setSerialNumberCodeCheck and
	 * setCFCodeCheck both write it.
	 */
	public int getSerialNumberCodeCheck() {
		return CF_CODE;
	}

	public int getCFCodeCheck() {
		return CF_CODE;
	}

	public int getNomeCheck() {
		return NOME;
	}


	public int getQCCheck() {
		return QC;
	}

	public int getQCCodeCheck() {
		return QC_CODE;
	}

	
	public int getDataInsideCMSCheck() {
		return CMS_DATA;
	}

	public int getUserNoticeCheck() {
		return USER_NOTICE;
	}

	public int getUserNoticeCodeCheck() {
		return USER_NOTICE_CODE;
	}

	public int getEncryptionAlgCheck() {
		return ENCRYPTIONALG;
	}

	public int getEncryptionAlgCodeCheck() {
		return ENCRYPTIONALG_CODE;
	}
	
	public int getFingerprintCheck() {
		return FINGERPRINT;
	}

	public int getFingerprintCodeCheck() {
		return FINGERPRINT_CODE;
	}
	
	public int getTimeStampInCadesCheck()
	{
		return TIMESTAMP_IN_CADEST;
	}
	
	public int getTimeStampInCadesCodeCheck()
	{
		return TIMESTAMP_IN_CADEST_CODE;
	}

	/**
	 * Sets the result of the ENCRYPTIONALG control
	 *
	 * @param value
	 */
	public void setEncryptionAlgCheck(int value) {
		ENCRYPTIONALG = value;
	}

	/**
	 * Sets the code connected to the ENCRYPTIONALG control
	 *
	 * @param value
	 */
	public void setEncryptionAlgCodeCheck(int value) {
		ENCRYPTIONALG_CODE = value;
	}

	/**
	 * Sets the value of the CF control
	 *
	 * @param value
	 */
	public void setCFCheck(int value) {
		CF = value;
	}

	/**
	 * Sets the CF control error code
	 *
	 * @param value
	 */
	public void setCFCodeCheck(int value) {
		CF_CODE = value;
	}

	/**
	 * Writes the same field as setCFCodeCheck.
	 */
	public void setSerialNumberCodeCheck(int value) {
		CF_CODE = value;
	}

	public void setSerialNumberCheck(int value) {
		CF = value;
	}

	/**
	 * Sets the value of the QC control
	 *
	 * @param value
	 */
	public void setQCCheck(int value) {
		QC = value;
	}

	/**
	 * Sets the error code of the QC control
	 *
	 * @param value
	 */
	public void setQCCodeCheck(int value) {
		QC_CODE = value;
	}

	/**
	 * Sets the value of the USER_NOTICE control
	 *
	 * @param value
	 */
	public void setUserNoticeCheck(int value) {
		USER_NOTICE = value;
	}

	/**
	 * Sets the error code of the USER_NOTICE control
	 *
	 * @param value
	 */
	public void setUserNoticeCodeCheck(int value) {
		USER_NOTICE_CODE = value;
	}

	/**
	 * Sets the value of the check for Data inside the CMS
	 *
	 * @param value
	 */
	public void setDataInsideCMSCheck(int value) {
		CMS_DATA = value;
	}

	public void setFingerprintCheck(int value){
		FINGERPRINT = value;
	}
	
	public void setFingerprintCodeCheck(int value){
		FINGERPRINT_CODE = value;
	}
	
	public void setTimeStampInCadesCheck(int value)
	{
		TIMESTAMP_IN_CADEST=value;
	}

	public void setTimeStampInCadesCodeCheck(int value)
	{
		TIMESTAMP_IN_CADEST_CODE=value;
	}
	
	/**
	 * Only these five inherited checks become -1; the checks declared in this class keep their
	 * values.
	 */
	public void setNULL() {
		SIGNATURE_INTEGRITY = -1;
		SIGNER_TRUST = -1;
		CERTIFICATE_VALIDITY = -1;
		CRL = -1;
		KEY_USAGE = -1;
	}
}
