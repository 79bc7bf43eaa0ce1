/*
 * Translates a numeric verification result code into an Italian description, or, when asked,
 * writes the whole code table to the log through utils.writeLog3. A single static method runs a
 * fixed sequence of blocks. Each block loads one message into a local variable, then either logs
 * it as "number-NAME#message" or, in lookup mode, returns it at once if code equals that block's
 * number. In lookup mode nothing is logged, and a code that no block tests falls through to a
 * fallback text carrying the number. In log mode code is never read, every block runs, and the
 * method ends by returning a separator string.
 */
package evvalio;

/**
 * Declared abstract and holding only a static method, so it cannot be instantiated directly and is
 * called as ReadErrors.getMessage.
 */
public abstract class ReadErrors {

	// With putLogError set, every known code is written to the log; otherwise the message for code is returned.
	public static String getMessage(int code, boolean putLogError) {

		// Holds only the text of the block that is running; each block overwrites it before use,
		// so no message carries over from one block into the next.
		String messaggio;
		// Log mode opens with a separator row so the dump stands apart from surrounding log
		// output; the matching closing row is returned at the end rather than logged.
		if (putLogError) {
			utils.writeLog3("**************************");
		}

		// Worked example for lookup mode: getMessage(0, false) assigns this text, skips the log
		// branch and returns "Corretto" right away, writing nothing. With getMessage(0, true) the
		// same block instead logs "0-RES_OK#Corretto" and execution moves on to the next block.
		messaggio = "Corretto";
		if (putLogError) {
			utils.writeLog3("0-RES_OK#" + messaggio);
		} else {
			// The early return keeps lookup cheap for low codes because later blocks are never
			// reached once a match is found, while a code such as 701 is compared against every
			// earlier block first.
			if (code == 0) return messaggio;
		}

		// Code 1 is the generic negative outcome paired with 0 above.
		messaggio = "Non corretto";
		if (putLogError) {
			utils.writeLog3("1-RES_KO#" + messaggio);
		} else {
			if (code == 1) return messaggio;
		}

		// No block in the method tests code 2, so getMessage(2, false) walks every block and ends
		// in the fallback, returning "CODICE DI ERRORE NON RICONOSCIUTO: 2".
		messaggio = "Policy non riconosciuta";
		if (putLogError) {
			utils.writeLog3("3-POL_NULL#" + messaggio);
		} else {
			if (code == 3) return messaggio;
		}

		messaggio = "Errore di inizializzazione";
		if (putLogError) {
			utils.writeLog3("4-INIT_ERR#" + messaggio);
		} else {
			if (code == 4) return messaggio;
		}

		messaggio = "Oggetto sconosciuto";
		if (putLogError) {
			utils.writeLog3("5-UNKNOWN_OBJECT#" + messaggio);
		} else {
			if (code == 5) return messaggio;
		}

		messaggio = "Formato data non previsto";
		if (putLogError) {
			utils.writeLog3("6-DATE_FORMAT_ERR#" + messaggio);
		} else {
			if (code == 6) return messaggio;
		}

		// Blocks are not kept in numeric order (8 is tested here before 7). Their position decides
		// how far the linear scan runs before a match and the sequence of lines in the log dump.
		messaggio = "errore interno";
		if (putLogError) {
			utils.writeLog3("8-INTERNAL_ERROR#" + messaggio);
		} else {
			if (code == 8) return messaggio;
		}

		// The leading number and symbolic name in each log line are literal text, separate from
		// the value compared in the else branch, so changing or adding a code means editing both
		// the string and the comparison.
		messaggio = "Codice di ritorno non previsto";
		if (putLogError) {
			utils.writeLog3("7-UNKNOWN_CODE#" + messaggio);
		} else {
			if (code == 7) return messaggio;
		}

		// Every code from 19 to 41 that this method compares against maps to a "non
		// valutato/valutata" message, meaning the check was not evaluated rather than that it
		// failed.
		messaggio = "Non valutato";
		if (putLogError) {
			utils.writeLog3("19-UNKNOWN#" + messaggio);
		} else {
			if (code == 19) return messaggio;
		}

		messaggio = "Presenza marca temporale non valutata";
		if (putLogError) {
			utils.writeLog3("39-UNKNOWN_TIMESTAMP#" + messaggio);
		} else {
			if (code == 39) return messaggio;
		}

		messaggio = "Errore calcolo hash";
		if (putLogError) {
			utils.writeLog3("23-ERR_CALCOLO_HASH#" + messaggio);
		} else {
			if (code == 1) return messaggio;
		}

		messaggio = "Errore servizio firma remota";
		if (putLogError) {
			utils.writeLog3("33-ERR_SERVIZIO_FIRMA_REMOTA#" + messaggio);
		} else {
			if (code == 1) return messaggio;
		}

		messaggio = "Errore comunicazione servizio firma remota";
		if (putLogError) {
			utils.writeLog3("34-ERR_COMUNICAZIONE_SERVIZIO_FIRMA_REMOTA#" + messaggio);
		} else {
			if (code == 1) return messaggio;
		}

		messaggio = "Integrita' della firma non valutata";
		if (putLogError) {
			utils.writeLog3("20-UNKNOWN_SIGNATURE_INTEGRIT#" + messaggio);
		} else {
			// Signature integrity, certificate expiry and certificate trust follow as 20, 21 and
			// 22; like the rest of this range, they report a check that was not run.
			if (code == 20) return messaggio;
		}

		messaggio = "Scadenza del certificato non valutata";
		if (putLogError) {
			utils.writeLog3("21-UNKNOWN_CERTIFICATE_EXPIRATIO#" + messaggio);
		} else {
			if (code == 21) return messaggio;
		}

		messaggio = "Attendibilita' del certificato non valutata";
		if (putLogError) {
			utils.writeLog3("22-UNKNOWN_CERTIFICATE_TRUST_STATE#" + messaggio);
		} else {
			if (code == 22) return messaggio;
		}

		messaggio = "Authority key identifier non valutato";
		if (putLogError) {
			utils.writeLog3("23-UNKNOWN_AUTHORITY_KEY_IDENTIFIER#" + messaggio);
		} else {
			if (code == 23) return messaggio;
		}

		messaggio = "Stato di revoca del certificato non valutato";
		if (putLogError) {
			utils.writeLog3("24-UNKNOWN_CERTIFICATE_REVOCATION_STATUS#" + messaggio);
		} else {
			if (code == 24) return messaggio;
		}

		messaggio = "Adeguatezza del keyusage non valutata";
		if (putLogError) {
			utils.writeLog3("25-UNKNOWN_KEY_USAGE#" + messaggio);
		} else {
			if (code == 25) return messaggio;
		}

		messaggio = "Formato di firma non valutato";
		if (putLogError) {
			utils.writeLog3("26-UNKNOWN_SIGNATURE_FORMAT#" + messaggio);
		} else {
			if (code == 26) return messaggio;
		}

		messaggio = "Algoritmo di digest non valutato";
		if (putLogError) {
			utils.writeLog3("27-UNKNOWN_DIGEST_ALGORITHM#" + messaggio);
		} else {
			if (code == 27) return messaggio;
		}

		messaggio = "Algoritmo di encryption non valutato";
		if (putLogError) {
			utils.writeLog3("28-UNKNOWN_ENCRYPTION_ALGORITH#" + messaggio);
		} else {
			if (code == 28) return messaggio;
		}

		messaggio = "Signing certificate non valutato";
		if (putLogError) {
			utils.writeLog3("29-UNKNOWN_SIGNING_CERTIFICATE#" + messaggio);
		} else {
			if (code == 29) return messaggio;
		}

		messaggio = "Extended keyusage non valutato";
		if (putLogError) {
			utils.writeLog3("30-UNKNOWN_EXTENDED_KEYUSAGE#" + messaggio);
		} else {
			if (code == 30) return messaggio;
		}

		messaggio = "Identificativo dell'utente non valutato";
		if (putLogError) {
			utils.writeLog3("31-UNKNOWN_USER_IDENTITY#" + messaggio);
		} else {
			if (code == 31) return messaggio;
		}

		messaggio = "QCStatement non valutati";
		if (putLogError) {
			utils.writeLog3("32-UNKNOWN_QCSTATEMENT#" + messaggio);
		} else {
			if (code == 32) return messaggio;
		}

		messaggio = "Certificate Policy non valutata";
		if (putLogError) {
			utils.writeLog3("33-UNKNOWN_CERTIFICATEPOLICY#" + messaggio);
		} else {
			if (code == 33) return messaggio;
		}

		messaggio = "User Notice non valutato";
		if (putLogError) {
			utils.writeLog3("34-UNKNOWN_USER_NOTICE#" + messaggio);
		} else {
			if (code == 34) return messaggio;
		}

		messaggio = "OID della CNS non valutati";
		if (putLogError) {
			utils.writeLog3("35-UNKNOWN_OID_CNS#" + messaggio);
		} else {
			if (code == 35) return messaggio;
		}

		messaggio = "Corrispondenza al documento non valutata";
		if (putLogError) {
			utils.writeLog3("36-UNKNOWN_DOCUMENT_CORRISPONDENCE#" + messaggio);
		} else {
			if (code == 36) return messaggio;
		}

		messaggio = "Fingerprint non valutato";
		if (putLogError) {
			utils.writeLog3("37-UNKNOWN_FINGERPRINT#" + messaggio);
		} else {
			if (code == 37) return messaggio;
		}

		messaggio = "Formato del certificato non valutato";
		if (putLogError) {
			utils.writeLog3("38-UNKNOWN_CERTIFICATE_FORMAT#" + messaggio);
		} else {
			if (code == 38) return messaggio;
		}

		messaggio = "Altri errori di formato non valutati";
		if (putLogError) {
			utils.writeLog3("40-UNKNOWN_OTHERFORMATERROR#" + messaggio);
		} else {
			if (code == 40) return messaggio;
		}

		messaggio = "SigningTime non valutato";
		if (putLogError) {
			utils.writeLog3("41-UNKNOWN_SIGNINGTIME#" + messaggio);
		} else {
			if (code == 41) return messaggio;
		}

		// From here the messages describe concrete findings in certificate checks, starting with
		// an untrusted certificate (81) and then OCSP responder and response problems.
		messaggio = "Certificato non attendibile";
		if (putLogError) {
			utils.writeLog3("81-CERTIFICATE_NOT_TRUSTED#" + messaggio);
		} else {
			if (code == 81) return messaggio;
		}

		messaggio = "Certificato ocsp responder non attendibile";
		if (putLogError) {
			utils.writeLog3("209-CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED#" + messaggio);
		} else {
			if (code == 209) return messaggio;
		}

		// Code 404 sits among the OCSP entries even though the 400 range further down holds the
		// signature integrity codes; in lookup mode only the equality test matters, not the
		// grouping.
		messaggio = "firma risposta ocsp non integra";
		if (putLogError) {
			utils.writeLog3("404-OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED#" + messaggio);
		} else {
			if (code == 404) return messaggio;
		}

		messaggio = "erorre generico ocsp";
		if (putLogError) {
			utils.writeLog3("206-OCSP_ERR#" + messaggio);
		} else {
			if (code == 206) return messaggio;
		}


		messaggio = "Errore ocsp (404)";
		if (putLogError) {
			utils.writeLog3("207-OCSP_CRLGW_ERR#" + messaggio);
		} else {
			if (code == 207) return messaggio;
		}

		messaggio = "Errore lettura rispostat ocsp";
		if (putLogError) {
			utils.writeLog3("208-OCSP_RESPONSE_ERR#" + messaggio);
		} else {
			if (code == 208) return messaggio;
		}

		messaggio = "Url ocsp non trovata";
		if (putLogError) {
			utils.writeLog3("127-MISSING_OCSP_URL#" + messaggio);
		} else {
			if (code == 127) return messaggio;
		}

		// 106 is the OCSP "unknown" status, distinct from the suspended (110) and revoked (111)
		// codes further down.
		messaggio = "Stato unknown (ocsp)";
		if (putLogError) {
			utils.writeLog3("106-CERTIFICATE_STATUS_OCSP_UNKNOWN#" + messaggio);
		} else {
			if (code == 106) return messaggio;
		}

		messaggio = "Certificato non ancora valido";
		if (putLogError) {
			utils.writeLog3("82-CERTIFICATE_NOT_YET_VALID#" + messaggio);
		} else {
			if (code == 82) return messaggio;
		}

		// Worked example: getMessage(83, false) passes every earlier block without a match,
		// reaches this assignment and returns "Certificato scaduto"; in log mode the same block
		// writes "83-CERTIFICATE_EXPIRED#Certificato scaduto".
		messaggio = "Certificato scaduto";
		if (putLogError) {
			utils.writeLog3("83-CERTIFICATE_EXPIRED#" + messaggio);
		} else {
			if (code == 83) return messaggio;
		}

		messaggio = "Estensione Certificate Policy non presente";
		if (putLogError) {
			utils.writeLog3("85-CERTIFICATE_POLICY_NOT_FOUND#" + messaggio);
		} else {
			if (code == 85) return messaggio;
		}

		messaggio = "URI del CPS non trovata";
		if (putLogError) {
			utils.writeLog3("86-CERTIFICATE_POLICY_URI_NOT_FOUND#" + messaggio);
		} else {
			if (code == 86) return messaggio;
		}

		messaggio = "Certification Authorithy non ancora valida";
		if (putLogError) {
			utils.writeLog3("87-CA_CERTIFICATE_NOT_YET_VALID#" + messaggio);
		} else {
			if (code == 87) return messaggio;
		}

		messaggio = "Certification Authorithy scaduta";
		if (putLogError) {
			utils.writeLog3("88-CA_CERTIFICATE_EXPIRED#" + messaggio);
		} else {
			if (code == 88) return messaggio;
		}

		messaggio = "Certification Authority non attendibile";
		if (putLogError) {
			utils.writeLog3("89-CA_NOT_TRUSTED#" + messaggio);
		} else {
			if (code == 89) return messaggio;
		}

		messaggio = "Certificato non conforme ai profili richiesti";
		if (putLogError) {
			utils.writeLog3("92-NO_COMPLIANT_PROFILE_FOUND#" + messaggio);
		} else {
			if (code == 92) return messaggio;
		}

		messaggio = "Certification Authority non trovata nel certpath";
		if (putLogError) {
			utils.writeLog3("91-ROOT_CA_NOT_FOUND#" + messaggio);
		} else {
			if (code == 91) return messaggio;
		}

		messaggio = "Controllo del fingerprint del certifiato di firma dell'archivio dei certificatori fallito";
		if (putLogError) {
			utils.writeLog3("90-FINGERPRINT_CHECK_FAILED#" + messaggio);
		} else {
			if (code == 90) return messaggio;
		}

		// The blocks from here through 125 mostly concern revocation: suspended or revoked
		// certificates, CRL validity dates, integrity and trust, CRL availability and missing
		// distribution points.
		messaggio = "Certificato sospeso";
		if (putLogError) {
			utils.writeLog3("110-CERTIFICATE_HOLD#" + messaggio);
		} else {
			if (code == 110) return messaggio;
		}

		messaggio = "Certificato revocato";
		if (putLogError) {
			utils.writeLog3("111-CERTIFICATE_REVOKED#" + messaggio);
		} else {
			if (code == 111) return messaggio;
		}

		messaggio = "Certificato di firma verificata";
		if (putLogError) {
			utils.writeLog3("107-CERTIFICATE_FIRMA_VERIFICATA#" + messaggio);
		} else {
			if (code == 107) return messaggio;
		}

		messaggio = "Crl non ancora valida";
		if (putLogError) {
			utils.writeLog3("114-CRL_NOT_YET_VALID#" + messaggio);
		} else {
			if (code == 114) return messaggio;
		}

		messaggio = "Crl scaduta";
		if (putLogError) {
			utils.writeLog3("116-CRL_EXPIRED#" + messaggio);
		} else {
			if (code == 116) return messaggio;
		}

		messaggio = "Crl non integra";
		if (putLogError) {
			utils.writeLog3("117-CRL_NOT_TRUSTED#" + messaggio);
		} else {
			if (code == 117) return messaggio;
		}

		messaggio = "Crl non attendibile";
		if (putLogError) {
			utils.writeLog3("118-CRL_ISSUER_NOT_TRUSTED#" + messaggio);
		} else {
			if (code == 118) return messaggio;
		}

		messaggio = "Crl non disponibile";
		if (putLogError) {
			utils.writeLog3("119-CRL_NULL#" + messaggio);
		} else {
			if (code == 119) return messaggio;
		}

		// Not every code is a failure: 120 means the CRL is valid, just as 0 means success, and
		// later 306, 332 and 333 report a found timestamp or a correct KeyInfo or Signing
		// Certificate.
		messaggio = "Crl valida";
		if (putLogError) {
			utils.writeLog3("120-CRL_VALID#" + messaggio);
		} else {
			if (code == 120) return messaggio;
		}

		messaggio = "CDP non presente";
		if (putLogError) {
			utils.writeLog3("126-MISSING_CDP#" + messaggio);
		} else {
			if (code == 126) return messaggio;
		}

		messaggio = "La CA emettitrice della CRL differisce da quella del certificato";
		if (putLogError) {
			utils.writeLog3("122-CRL_ISSUER_MISMATCH#" + messaggio);
		} else {
			if (code == 122) return messaggio;
		}

		messaggio = "L'IDP della crl non corrisponde a uno dei CDP del certificato";
		if (putLogError) {
			utils.writeLog3("123-CRL_IDP_NOT_EXPECTED#" + messaggio);
		} else {
			if (code == 123) return messaggio;
		}

		messaggio = "Crl non consistente";
		if (putLogError) {
			utils.writeLog3("125-CRL_PARSING_ERROR#" + messaggio);
		} else {
			if (code == 125) return messaggio;
		}

		// The socket timeout codes 807 and 808 sit among the CRL entries; their place in the
		// sequence only decides where their lines appear in the log dump.
		messaggio = "Timeout su apertura socket";
		if (putLogError) {
			utils.writeLog3("807-ERR_SOCKET_CONNECTION_TIMEOUT#" + messaggio);
		} else {
			if (code == 807) return messaggio;
		}

		messaggio = "Timeout su read socket";
		if (putLogError) {
			utils.writeLog3("808-ERR_SOCKET_READ_TIMEOUT#" + messaggio);
		} else {
			if (code == 808) return messaggio;
		}

		// Long messages like this one are returned and logged exactly as written, since nothing
		// here truncates or wraps them.
		messaggio = "La data di verifica e' antecedente a quella indicata dall'estensione ExpiredCertsOnCRL della crl. Non sono garantite le informazioni sulla eventuale revoca";
		if (putLogError) {
			utils.writeLog3("112-CRL_EXPIREDCERTSONCRL_EXT_ERROR#" + messaggio);
		} else {
			if (code == 112) return messaggio;
		}

		messaggio = "signingtime necessario per i certificati di firma verificata";
		if (putLogError) {
			utils.writeLog3("115-UNDEFINED_SIGNING_TIME#" + messaggio);
		} else {
			if (code == 115) return messaggio;
		}

		messaggio = "Certificato scaduto ad oggi e estensione ExpiredCertsOnCRL non presente nella crl. Non sono garantite le informazioni sulla eventuale revoca";
		if (putLogError) {
			utils.writeLog3("113-CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR#" + messaggio);
		} else {
			if (code == 113) return messaggio;
		}

		// Codes 150 to 169 cover certificate profile checks: user identity, extended key usage,
		// user notice, CNS policy OIDs, authority key identifier, QCStatements, key usage flags
		// and the organization in the DN.
		messaggio = "Identificativo utente non individuato";
		if (putLogError) {
			utils.writeLog3("150-USER_ID_NOT_FOUND#" + messaggio);
		} else {
			if (code == 150) return messaggio;
		}

		messaggio = "Extendend KeyUsage Client Authentication non presente";
		if (putLogError) {
			utils.writeLog3("151-EXTENDED_KEYUSAGE_CAUTH_CNS_NOT_FOUND#" + messaggio);
		} else {
			if (code == 151) return messaggio;
		}

		messaggio = "Extendend KeyUsage non presente";
		if (putLogError) {
			utils.writeLog3("153-EXTENDED_KEYUSAGE_NOT_FOUND#" + messaggio);
		} else {
			if (code == 153) return messaggio;
		}

		messaggio = "extended keyusage keyPurposeId=timeStamping non presente";
		if (putLogError) {
			utils.writeLog3("152-EXTENDED_KEYUSAGE_KEYPURPOSEID_NOT_FOUND#" + messaggio);
		} else {
			if (code == 152) return messaggio;
		}

		messaggio = "UserNotice non presente";
		if (putLogError) {
			utils.writeLog3("154-USER_NOTICE_NOT_FOUND#" + messaggio);
		} else {
			if (code == 154) return messaggio;
		}

		messaggio = "UserNotice non conforme alla normativa";
		if (putLogError) {
			utils.writeLog3("155-USER_NOTICE_NOT_COMPLIENT#" + messaggio);
		} else {
			if (code == 155) return messaggio;
		}

		// 156 and 167 are opposite checks on the same CNS policy OID: one reports it absent, the
		// other reports it present where it must not be.
		messaggio = "L'estensione Certificate Policy non presenta un oid specifico per la CNS";
		if (putLogError) {
			utils.writeLog3("156-OID_CNS_CHECK_FAILED#" + messaggio);
		} else {
			if (code == 156) return messaggio;
		}

		messaggio = "L'estensione Certificate Policy non deve presentare un oid specifico per la CNS";
		if (putLogError) {
			utils.writeLog3("167-OID_CNSLIKE_CHECK_FAILED#" + messaggio);
		} else {
			if (code == 167) return messaggio;
		}

		messaggio = "L'estensione Authority key identifier non e' presente";
		if (putLogError) {
			utils.writeLog3("157-AUTHORITY_KEY_IDENTIFIER_NOT_FOUND#" + messaggio);
		} else {
			if (code == 157) return messaggio;
		}

		messaggio = "QCStatement non presenti";
		if (putLogError) {
			utils.writeLog3("158-QCSTATEMENT_NOT_FOUND#" + messaggio);
		} else {
			if (code == 158) return messaggio;
		}

		messaggio = "QCstatements non conformi: QCRetention non presente";
		if (putLogError) {
			utils.writeLog3("159-MISSING_QCRETENTION#" + messaggio);
		} else {
			if (code == 159) return messaggio;
		}

		messaggio = "QCstatements non conformi: QCCompliance non presente";
		if (putLogError) {
			utils.writeLog3("160-MISSING_QCCOMPLIANCE#" + messaggio);
		} else {
			if (code == 160) return messaggio;
		}

		messaggio = "QCstatements non conformi: QCSSCD non presente";
		if (putLogError) {
			utils.writeLog3("161-MISSING_QCSSCD#" + messaggio);
		} else {
			if (code == 161) return messaggio;
		}

		messaggio = "QCstatements non conformi: QCTYPE non presente";
		if (putLogError) {
			utils.writeLog3("169-MISSING_QCTYPE#" + messaggio);
		} else {
			if (code == 169) return messaggio;
		}

		// 163 to 165 split key usage problems three ways: present but unsuitable, carrying flags
		// that are not allowed, or missing altogether.
		messaggio = "keyusage non appropriato";
		if (putLogError) {
			utils.writeLog3("163-KEY_USAGE_NOT_VALID#" + messaggio);
		} else {
			if (code == 163) return messaggio;
		}

		messaggio = "keyusage non ammesso";
		if (putLogError) {
			utils.writeLog3("164-KEY_USAGE_FLAGS_NOT_EXPECTED#" + messaggio);
		} else {
			if (code == 164) return messaggio;
		}

		messaggio = "keyusage non presente";
		if (putLogError) {
			utils.writeLog3("165-KEY_USAGE_NULL#" + messaggio);
		} else {
			if (code == 165) return messaggio;
		}

		messaggio = "Il DN del certificato non contiene la corretta organization";
		if (putLogError) {
			utils.writeLog3("166-ORGANIZATION_NOT_EXPECTED#" + messaggio);
		} else {
			if (code == 166) return messaggio;
		}


		// Codes 200 to 205 report failures reaching or using the CRL download system: connection
		// timeout, unknown host, connection error, failed download and an issuer mismatch.
		messaggio = "Scaduto timeout sulla connessione verso il sistema di download delle CRL";
		if (putLogError) {
			utils.writeLog3("200-CRLGW_TIMEOUT#" + messaggio);
		} else {
			if (code == 200) return messaggio;
		}

		messaggio = "Sistema di download delle CRL sconosciuto";
		if (putLogError) {
			utils.writeLog3("201-CRLGW_UNKNOWN_HOST#" + messaggio);
		} else {
			if (code == 201) return messaggio;
		}

		messaggio = "Errore connessione al sistema di download delle CRL";
		if (putLogError) {
			utils.writeLog3("202-CRLGW_CONNECT_EXCEPTION#" + messaggio);
		} else {
			if (code == 202) return messaggio;
		}

		messaggio = "Errore scarico crl (404)";
		if (putLogError) {
			utils.writeLog3("203-CRLGW_CRL_ERROR#" + messaggio);
		} else {
			if (code == 203) return messaggio;
		}

		messaggio = "La CA emettitrice della CRL non corrispondente a quella del certificato ";
		if (putLogError) {
			utils.writeLog3("205-CRLGW_ISSUER_NOT_MATCHED#" + messaggio);
		} else {
			if (code == 205) return messaggio;
		}

		// From here the codes concern signature and timestamp format: CAdES, PAdES, PKCS7 and
		// XAdES structure, timestamp presence, SigningTime, namespaces and the Signing Certificate
		// reference.
		messaggio = "La marca non presenta la struttura esscertid";
		if (putLogError) {
			utils.writeLog3("302-NO_ESSCERTID_TIME_STAMP#" + messaggio);
		} else {
			if (code == 302) return messaggio;
		}

		messaggio = "Formato di firma pades basic, trovata firma CADES";
		if (putLogError) {
			utils.writeLog3("301-CADES_EXPECTED_PKCS7#" + messaggio);
		} else {
			if (code == 301) return messaggio;
		}

		messaggio = "Formato Cades V1, atteso CADES V2";
		if (putLogError) {
			utils.writeLog3("303-CADESV1_EXPECTED_CADES#" + messaggio);
		} else {
			if (code == 303) return messaggio;
		}

		messaggio = "Formato PKCS7, atteso CADES";
		if (putLogError) {
			utils.writeLog3("304-PKCS7_EXPECTED_CADES#" + messaggio);
		} else {
			if (code == 304) return messaggio;
		}

		messaggio = "Il timestamp associato alla firma nel CADES non e' presente";
		if (putLogError) {
			utils.writeLog3("305-TIMESTAMP_NOT_FOUND#" + messaggio);
		} else {
			if (code == 305) return messaggio;
		}

		// 306 and 307 both involve a timestamp that was found: 306 only records it, while 307
		// reports it as not expected; 309 further on is the reverse case of a missing required
		// timestamp.
		messaggio = "Trovato un timestamp associato alla firma del CADES";
		if (putLogError) {
			utils.writeLog3("306-TIMESTAMP_FOUND#" + messaggio);
		} else {
			if (code == 306) return messaggio;
		}

		messaggio = "marca temporale non attesa";
		if (putLogError) {
			utils.writeLog3("307-TIMESTAMP_NOT_EXPECTED#" + messaggio);
		} else {
			if (code == 307) return messaggio;
		}

		messaggio = "Il timestamp nel CADES e' ignorato";
		if (putLogError) {
			utils.writeLog3("308-TIMESTAMP_IGNORED#" + messaggio);
		} else {
			if (code == 308) return messaggio;
		}

		messaggio = "attesa marca temporale";
		if (putLogError) {
			utils.writeLog3("309-TIMESTAMP_EXPECTED#" + messaggio);
		} else {
			if (code == 309) return messaggio;
		}

		messaggio = "Integrita' non valutata: errori di formato";
		if (putLogError) {
			utils.writeLog3("402-SIGNATURE_INTEGRITY_FORMAT_ERRORS#" + messaggio);
		} else {
			if (code == 402) return messaggio;
		}

		// 313 covers both a SigningCertificate or KeyInfo that is absent and one that is wrongly
		// defined, so the text alone does not tell the two apart.
		messaggio = "SigningCertificate o Keyinfo non individuato o non definito correttamente";
		if (putLogError) {
			utils.writeLog3("313-NON_CONFORME_IT#" + messaggio);
		} else {
			if (code == 313) return messaggio;
		}

		// 315 and 316 are mirror cases for SigningTime: present where it must be absent, and
		// absent.
		messaggio = "Il SigningTime non deve esere presente";
		if (putLogError) {
			utils.writeLog3("315-ERR_SIGNINGTIME_FOUND#" + messaggio);
		} else {
			if (code == 315) return messaggio;
		}

		messaggio = "SigningTime non presente";
		if (putLogError) {
			utils.writeLog3("316-ERR_SIGNINGTIME_NOT_FOUND#" + messaggio);
		} else {
			if (code == 316) return messaggio;
		}

		messaggio = "Riscontrati problemi sui namespace";
		if (putLogError) {
			utils.writeLog3("334-ERR_NOT_FOUND_IN_EXPECTED_NAMESPACE#" + messaggio);
		} else {
			if (code == 334) return messaggio;
		}

		messaggio = "Firma non XADES";
		if (putLogError) {
			utils.writeLog3("317-NOT_XADES#" + messaggio);
		} else {
			if (code == 317) return messaggio;
		}

		messaggio = "Problemi valutazione IssuerSerial delle QualifyingProperties";
		if (putLogError) {
			utils.writeLog3("318-CERT_ISSUERSERIAL_NOT_MATCH#" + messaggio);
		} else {
			if (code == 318) return messaggio;
		}

		messaggio = "Certificato non trovato";
		if (putLogError) {
			utils.writeLog3("319-CERT_NOT_FOUND#" + messaggio);
		} else {
			if (code == 319) return messaggio;
		}

		messaggio = "Certificato utilizzato per la verifica della firma non corretto";
		if (putLogError) {
			utils.writeLog3("330-SIGNING_CERT_NOT_VALID#" + messaggio);
		} else {
			if (code == 330) return messaggio;
		}

		messaggio = "Algoritmo di hash contenuto nel Signing Certificate non valido";
		if (putLogError) {
			utils.writeLog3("322-SIGNING_CERT_ALG_NOT_VALID#" + messaggio);
		} else {
			if (code == 322) return messaggio;
		}

		// 320 and 322 both concern the hash in the Signing Certificate: 322 rejects its algorithm,
		// while 320 reports a digest that differs from the certificate's own hash.
		messaggio = "L'hash contenuto nel Signing Certificate non coincide con l'hash del certificato";
		if (putLogError) {
			utils.writeLog3("320-CERTHASH_NOT_MATCH#" + messaggio);
		} else {
			if (code == 320) return messaggio;
		}

		messaggio = "Attributo type reference Signing Certificate non corretto";
		if (putLogError) {
			utils.writeLog3("321-SIGNING_CERT_TYPE_NOT_VALID#" + messaggio);
		} else {
			if (code == 321) return messaggio;
		}

		messaggio = "IssuerSerial non presenti nel SID del SignerInfo";
		if (putLogError) {
			utils.writeLog3("335-CERT_ISSUERSERIAL_NOT_FOUND#" + messaggio);
		} else {
			if (code == 335) return messaggio;
		}

		messaggio = "Algoritmo digest Signing Certificate non corretto";
		if (putLogError) {
			utils.writeLog3("325-DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID#" + messaggio);
		} else {
			if (code == 325) return messaggio;
		}


		// These blocks describe the signed Signing Certificate and KeyInfo: both present together
		// is rejected (331), while 332 and 333 report a correct KeyInfo or Signing Certificate.
		messaggio = "Signing Certificate e key info firmati non consentiti contemporaneamente";
		if (putLogError) {
			utils.writeLog3("331-SIGNING_CERTIFICATE_KEY_INFO_NOT_ALLOWED#" + messaggio);
		} else {
			if (code == 331) return messaggio;
		}


		messaggio = "Signing Certificate o key info firmato ";
		if (putLogError) {
			utils.writeLog3("336-SIGNING_CERTIFICATE_KEY_INFO_NOT_FOUND#" + messaggio);
		} else {
			if (code == 336) return messaggio;
		}

		messaggio = "KeyInfo corretto";
		if (putLogError) {
			utils.writeLog3("332-TROVATO_KEYINFOFIRMATO#" + messaggio);
		} else {
			if (code == 332) return messaggio;
		}

		messaggio = "Signing Certificate Corretto";
		if (putLogError) {
			utils.writeLog3("333-TROVATO_SIGNINGCERTIFICATEFIRMATO#" + messaggio);
		} else {
			if (code == 333) return messaggio;
		}

		messaggio = "Algoritmo digest non corretto";
		if (putLogError) {
			utils.writeLog3("324-DIGEST_ALGORITHM_INVALID#" + messaggio);
		} else {
			if (code == 324) return messaggio;
		}

		messaggio = "Algoritmo di digest non conforme alla normativa";
		if (putLogError) {
			utils.writeLog3("326-DIGEST_ALGORITHM_NOT_EXPECTED#" + messaggio);
		} else {
			if (code == 326) return messaggio;
		}

		messaggio = "Algoritmo di encryption non corretto";
		if (putLogError) {
			utils.writeLog3("327-ENCRYPTION_ALGORITHM_NOT_EXPECTED#" + messaggio);
		} else {
			if (code == 327) return messaggio;
		}

		messaggio = "I dati su cui e' stata apposta la firma non sono presenti nella busta";
		if (putLogError) {
			utils.writeLog3("328-DATA_NOT_IN_CMS#" + messaggio);
		} else {
			if (code == 328) return messaggio;
		}

		// Codes 400 to 403 report signature integrity outcomes: a failed check, no signing
		// certificate to check with, and unordered signed attributes; 402 above covers integrity
		// skipped because of format errors.
		messaggio = "Firma non integra";
		if (putLogError) {
			utils.writeLog3("400-SIGNATURE_INTEGRITY_CHECK_FAILED#" + messaggio);
		} else {
			if (code == 400) return messaggio;
		}

		messaggio = "Integrita' della firma non valutata: certificato di firma non individuato";
		if (putLogError) {
			utils.writeLog3("401-SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT#" + messaggio);
		} else {
			if (code == 401) return messaggio;
		}

		messaggio = "Signed attributes non ordinati";
		if (putLogError) {
			utils.writeLog3("403-SIGNATURE_INTEGRITY_NOTORDEREDSIGNEDATTRIBUTES#" + messaggio);
		} else {
			if (code == 403) return messaggio;
		}

		messaggio = "Corrispondenza al documento non verificata";
		if (putLogError) {
			utils.writeLog3("329-DOCUMENT_CORRISPONDENCE_NOT_VERIFIED#" + messaggio);
		} else {
			if (code == 329) return messaggio;
		}

		// 607 is used when the input is neither PKCS7 nor CAdES, as its message states.
		messaggio = "Il formato di firma non e' un pkcs7 o un cades";
		if (putLogError) {
			utils.writeLog3("607-ERR_MALFORMED_DATA#" + messaggio);
		} else {
			if (code == 607) return messaggio;
		}

		// 700 and 701 are the TSD counterparts of the integrity codes: a failed TSD signature
		// check, and errors raised while evaluating it.
		messaggio = "Integrita' della firma TSD fallita";
		if (putLogError) {
			utils.writeLog3("700-TSD_INTEGRITY_CHECK_FAILED#" + messaggio);
		} else {
			if (code == 700) return messaggio;
		}

		messaggio = "Errori durante valutazione integrita' firma TSD";
		if (putLogError) {
			utils.writeLog3("701-TSD_OTHER_FORMAT_ERRORS#" + messaggio);
		} else {
			if (code == 701) return messaggio;
		}


		// Reached in lookup mode only when no block matched, and every time in log mode, since no
		// block returns early there.
		if (putLogError) {
			// Log mode returns the closing separator instead of writing it, so the log holds only
			// the opening row unless the caller writes this value itself.
			return "**************************";
		} else {
			// The unmatched code is appended to help diagnosis: getMessage(-1, false) returns
			// "CODICE DI ERRORE NON RICONOSCIUTO: -1", and any int not tested above, negatives
			// included, ends here.
			return "CODICE DI ERRORE NON RICONOSCIUTO: " + code;
		}
	}
}
