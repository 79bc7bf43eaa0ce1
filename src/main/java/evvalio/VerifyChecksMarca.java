package evvalio;

/**
 * VerifyChecksMarca Objects contains results of cms verification on a time stamp
 * Through getters you can obtain the relative success or the error code
 */
public class VerifyChecksMarca extends Checks {

	private int DOCUMENT_CORRISPONDENCE = 0;
	private int DOCUMENT_CORRISPONDENCE_CODE = 36;

	@Override
	// increases a sum counting the encountered errors.
	public int checksWithErrors() 
	{
		 int sum = SIGNATURE_INTEGRITY + SIGNER_TRUST + KEY_USAGE
				+ DOCUMENT_CORRISPONDENCE + SHA_256 + CERTIFICATE_POLICY + CRL
			        + ISSUING_CERT_CHECK + CERTIFICATE_VALIDITY;

		return sum;
	}

	/*
	 * increases a sum counting the encountered errors. This method considers
	 * only certificate format errors
	 */
	public int erroriFormato() {
		return erroriFormatoCertificato();
	}

	@Override
	public int erroriFormatoCertificato() {
		int sum = EXKEYUSAGE + CERTIFICATE_POLICY + AKI + KEY_USAGE;

		return sum;
	}

	@Override
	public int erroriFormatoBusta() {
		int sum = ISSUING_CERT_CHECK + SHA_256 + DOCUMENT_CORRISPONDENCE
				+ OTHER_FORMAT_ERRORS;
		return sum;
	}

	@Override
	public int checksWithWarnings() {
		int sum = 0;

		if (CADESCHECK == 0 && CADESCHECK_CODE == 903)
			sum++;

		if (SHA_256 == 0 && SHA_256_CODE == 326)
			sum++;

		return sum;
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

		DOCUMENT_CORRISPONDENCE = 0;
		DOCUMENT_CORRISPONDENCE_CODE = 36;

	}

	public int getDocumentCorrespondenceCheck() {
		return DOCUMENT_CORRISPONDENCE;
	}

	public int getDocumentCorrespondenceCodeCheck() {
		return DOCUMENT_CORRISPONDENCE_CODE;
	}

	/**
	 * Sets the value of the DOCUMENT_CORRISPONDENCE control
	 *
	 * @param value
	 */
	public void setDocumentCorrespondenceCheck(int value) {
		DOCUMENT_CORRISPONDENCE = value;
	}

	public void setDocumentCorrespondenceCodeCheck(int value) {
		DOCUMENT_CORRISPONDENCE_CODE = value;
	}

}
