package evvalio;

import java.util.GregorianCalendar;

/**
 * classe che memorizza tutti i parametri necessari al componente
 */
public class parameters{
    
    public static GregorianCalendar trentagiugno2011 = new GregorianCalendar(2011,5,30);
    public static GregorianCalendar primoluglio2011 = new GregorianCalendar(2011,6,1);
    
    public static GregorianCalendar primosettembre2010 = new GregorianCalendar(2010,8,1);
    public static GregorianCalendar primosettembre2011 = new GregorianCalendar(2011,8,1);
    
    public static GregorianCalendar trentunagosto2010 = new GregorianCalendar(2010,7,31);
    public static GregorianCalendar trentunagosto2011 = new GregorianCalendar(2011,7,31);
    
    public final static String TEMPDIR = "temp";
    public static String CERTSTOREPWD;

    static{
        CERTSTOREPWD = "";
        for( int i = 49 ; i < 53 ; i ++ ){
    	    char c = (char) i;
    	    String temp = Character.toString(c);
    	    CERTSTOREPWD = CERTSTOREPWD + temp;
    	       	}
        
    }
    
    /**
     * In base al tipo di vault utilizzato viene modificato il parametro che indica se si vuole utilizzare
     * la smart card oppure il PKCS#12
     * */
    public static String PAR_SIGNKEY = "SMARTCARD";

    public static String PAR_DECRYPTKEY = "SMARTCARD";
    public static String PAR_LDAP_HOST = "ldap.agency.example";
    public static String PAR_LDAP_PORT = "389";
    public static String PAR_LDAPBASE ="o=CA AIPA,c=it";

    public static String PAR_CERTSTOREKEY = "conf/check.p12";

    public static String PAR_CERTSTORE = "CertStore";

    public static String PAR_PROXYCRLHOST = "192.168.91.53";
    public static String PAR_PROXYCRLPORT = "8080";

    public static String PAR_PROXYHOST = "";
    public static String PAR_PROXYPORT = "";
    public static String PAR_PROXYPASSWORD = "";
    public static String PAR_PROXYUSER = "";

    public static String PAR_PROXYSET = "true";

    public static int PAR_ENABLEPROXYSETTINGS=0;

    public static String PAR_AUTH = "";

    public static String PAR_PROXYAUTHORIZATION="0";
    public static String PAR_IMPORTCA="0";
    public static String PAR_IMPORTCNS="1";


    public static String PAR_LISTACER = "";
    public static String PAR_ENROLLDN = "";
    public static void setProxyPassword(String p){
    	PAR_PROXYPASSWORD=p;
    }
    public static String getProxyPassword(){
    	return PAR_PROXYPASSWORD;
    }
    public static boolean PAR_PROXYAUTH = true;
    public static String PAR_PROXYCRLURL="crlproxy/crlproxy";
    public static String PAR_PROXYOCSPURL="ocspproxy/ocspproxy";

    public static String PAR_CERTSSTORE = "CertStore";

    public static String PAR_LOG_LEVEL = "3";

    public static String PAR_FIRMASCADUTO = "0";

    public static String PAR_CIFRASCADUTO = "1";

    public static String PAR_ENABLECRLCHECK = "1";

    public static String PAR_SIGNATURE_PWD ="";

    public static String PAR_SIGNASCADES = "1";

    public static String PAR_CHECKNESTEDSIGNATURES = "1";

    public static String PAR_FORMATCHECK = "0";

    public static String PAR_KEYUSAGEALLOWED = "1";

    public static String PAR_CERTIFICATECHECK = "0";

    public static String PAR_CERTIFICATE_MAIN_CHECKS = "1";

    public static int PAR_USECRLPROXY = 1;

    public static String PAR_CRL_CACHE = "1";

    public static String PAR_CRL_FROM_DB = "0";

    public static String PAR_SHAALGORITHM = "2";

    public static String PAR_BASE64ALLOWED = "1";

    public static String PAR_POLICY_FIRMA = "";

    public static String PAR_POLICY_MARCA = "";

    public static int PAR_MAX_CRL_ENTRY = 50;

    public static int PAR_MIN_CRL_DIM = 1024;

    public static int PAR_CRL_HASHING = 0;



    /**
     * gestione dei parametri dell IT
     * */
    public static String PAR_XMLDSIG = "org.jcp.xml.dsig.internal.dom.XMLDSigRI";

    public static int PAR_CONNECTION_TIMEOUT = 50;

    public static int PAR_READ_TIMEOUT = 15;

    public static int PAR_CONNECTION_WS_TIMEOUT = 5;

    public static int PAR_READ_WS_TIMEOUT = 5;

    public static int PAR_TIMESTAMP_MUST_BE_PRESENT = 3;

    public static int PAR_SIGNINGTIME_MUST_BE_PRESENT = 2;

    public static String PAR_URLTSSRESPONDER = "";

    public static String PAR_ENCRYPTION_ALG = "AES256";

    public static int PAR_STREAMBUFFERSIZE = 4096;

    public static int PAR_PRINT_CERTS = 0;

    public static String PAR_HASH_SIGNINGCERTS_TSL_IT ="IOpPuDWT21xEB6U4ySDrw8WxVZw=,ZcjrUjmo0bwZkIbwy1ZwxY4ZIHs=";

    public static String PAR_TSA_USERNAME = "tsa.utente";

    public static String PAR_TSA_KEYSTORE_PATH = "";

    public static String PAR_TSS_URL = "";

    public static int PAR_AUTOMATIC_TSL_DOWNLOAD = 1;

    public static String PAR_LOG_CONFIGURATION_FILE = "log4j-conf.properties";

    public static int PAR_ENABLE_LOG4J_SETTINGS = 0;

    public static int PAR_ENABLE_LOG4J_LOGGING = 0;

    public static String PAR_URL_TSL_EUROPEA = "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml";

    public static String PAR_URL_TSL_ITALIANA ="https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml";

    public static int PAR_CANCELLATEMPORANEA = 1;

    public static String PAR_ALIAS_FIRMA = null;

    public static String PAR_XML_PROVIDER = "XMLDSig";

    public static String PAR_URL_ARCHIVIO_TSL = "http://ca.vendor.example/lista/TSL2.zip.p7m";

    public static String PAR_URL_ATR = "http://ca.vendor.example/lista/ATR.properties";

    /**
     * costante che indica il path della risorsa che contiene i certificati di ca allo stato attuale di aggiornamento dell4applicazione
     * */
    public final static String NAMELISTACER = "ca33.zip.p7m";
    public final static String CNIPA = "CNIPA";
    public final static String TSACNIPA = "TSACNIPA";
    public final static String CIFRA = "CIFRA";



	/**
	 * Digital signature (signing)
	 */
	public final static int DIGITAL_SIGNATURE =	0;
	/**
	 * Non repudiation
	 */
	public final static int NON_REPUDIATION=1;

    public final static String TIPO_CA="0";
    public final static String TIPO_CIFRA = "1";
    public final static String TIPO_FIRMA = "2";
    public final static String TIPO_ALL = "3";
    public final static String TIPO_CIFRAPRESEL = "4";
    public final static String TIPO_TSA="5";

    public final static int TIPOVAULT_SMARTCARD=0;
    public final static int TIPOVAULT_PKCS12=1;
    public final static int TIPOVAULT_KS=2;


    /**
     * Flag che rappresenta il flag per OK della validazione
     * */
    public static final int RES_OK = 0;

    /**
     * Flag che rappresenta il flag per KO della validazione
     * */
    public static final int RES_KO = 1;

    /**
     * codici per indicare che è stato riscontrato un errore nell'acqusizione di una policy
     */
    public static final int POL_NULL = 3;
    public static final int INIT_ERR = 4;
    public static final int UNKNOWN_OBJECT = 5;
    public static final int DATE_FORMAT_ERR = 6;
    public static final int UNKNOWN_CODE = 7;
    public static final int INTERNAL_ERROR = 8;


    public static final String PRESELEZIONATO="1";
    public static final String NON_PRESELEZIONATO="0";


    // risultati del controllo di validità della firma su sei tipi diversi
    public static final int UNKNOWN=19;
	public static final int UNKNOWN_SIGNATURE_INTEGRITY = 20;
	public static final int UNKNOWN_CERTIFICATE_EXPIRATION = 21;
	public static final int UNKNOWN_CERTIFICATE_TRUST_STATE=22;
	public static final int UNKNOWN_AUTHORITY_KEY_IDENTIFIER=23;
	public static final int UNKNOWN_CERTIFICATE_REVOCATION_STATUS=24;

	public static final int UNKNOWN_KEY_USAGE=25;

	public static final int UNKNOWN_SIGNATURE_FORMAT=26;
	public static final int UNKNOWN_DIGEST_ALGORITHM=27;

	public static final int UNKNOWN_ENCRYPTION_ALGORITHM=28;
	public static final int UNKNOWN_SIGNING_CERTIFICATE = 29;
	public static final int UNKNOWN_EXTENDED_KEYUSAGE = 30;
	public static final int UNKNOWN_USER_IDENTITY = 31;
	public static final int UNKNOWN_QCSTATEMENT = 32;
	public static final int UNKNOWN_CERTIFICATEPOLICY=33;
	public static final int UNKNOWN_USER_NOTICE=34;

	public static final int UNKNOWN_OID_CNS=35;
	public static final int UNKNOWN_DOCUMENT_CORRISPONDENCE=36;
	public static final int UNKNOWN_FINGERPRINT=37;
	public static final int UNKNOWN_CERTIFICATE_FORMAT=38;
	public static final int UNKNOWN_TIMESTAMP=39;
	public static final int UNKNOWN_OTHERFORMATERROR=40;

	public static final int UNKNOWN_SIGNINGTIME=41;
	public static final int UNKNOWN_CRL_CHECK=42;
	public static final int CRL_CHECK_ENABLED=50;
	public static final int CRL_CHECK_DISABLED=51;
	public static final int UNKNOWN_KEYLEN=52;



	// risultati del controllo sulla validità della firma e del certificato di firma
	// errori di verifica della firma di primo livello

public static final int CERTIFICATE_NOT_TRUSTED=81;
	
public static final int CERTIFICATE_NOT_YET_VALID=82;

public static final int CERTIFICATE_EXPIRED=83;

public static final int CERTIFICATE_POLICY_NOT_FOUND = 85;

public static final int CERTIFICATE_POLICY_URI_NOT_FOUND = 86;

public static final int CA_CERTIFICATE_NOT_YET_VALID=87;

public static final int CA_CERTIFICATE_EXPIRED=88;

public static final int CA_NOT_TRUSTED = 89;

public static final int FINGERPRINT_CHECK_FAILED = 90;

public static final int LAST_CA_NOT_FOUND=91;

public static final int NO_COMPLIANT_PROFILE_FOUND = 92;

public static final int CERTIFICATE_OCSP_REVOKED = 104;

public static final int CERTIFICATE_OCSP_GOOD = 105;




/**
 * stesso come sopra mais in modalità OCSP per renderlo univoco oppure
 * risultati non ancora pronti da CNIPA
 */
public static final int CERTIFICATE_STATUS_OCSP_UNKNOWN = 106;


	public final static int CERTIFICATE_FIRMA_VERIFICATA = 107;

	public final static int CERTIFICATE_NULL = 108;

	public static final int CERTIFICATE_CA_REVOKED=109;

	public static final int CERTIFICATE_HOLD=110;

	public static final int CERTIFICATE_REVOKED=111;

	public final static int CRL_EXPIREDCERTSONCRL_EXT_ERROR=112;

	public final static int CERTIFICATE_EXPIRED_REVOCATION_STATUS_ERR=113;



	//errori specifici delle CRL
	public static final int CRL_NOT_YET_VALID=114;

	public static final int UNDEFINED_SIGNING_TIME = 115;

	public static final int CRL_EXPIRED=116;

	public static final int CRL_NOT_TRUSTED=117;
	
	public static final int CRL_ISSUER_NOT_TRUSTED=118;
	
	public static final int CRL_NULL=119;
	
	public static final int CRL_VALID=120;
	
	public static final int CRL_NOT_EVALUED=121;
	
	public static final int CRL_ISSUER_MISMATCH=122;
	
	public static final int CRL_IDP_NOT_EXPECTED =123;
	
	public static final int CRL_IS_JUST_DOWNLOADED_ANOTHER_THREAD=124;
	
	public static final int CRL_PARSING_ERROR =125;
	
	public static final int MISSING_CDP =126;
	
	public static final int MISSING_OCSP_URL =127;
	
	
	
	public static final int ERR_FORMATO_CERTIFICATO = 149;

	public static final int USER_ID_NOT_FOUND=150;

	public static final int EXTENDED_KEYUSAGE_CAUTH_NOT_FOUND = 151;

	public static final int EXTENDED_KEYUSAGE_KEYPURPOSEID_NOT_FOUND = 152;

	public static final int EXTENDED_KEYUSAGE_NOT_FOUND = 153;

	public static final int USER_NOTICE_NOT_FOUND = 154;

	public static final int USER_NOTICE_NOT_COMPLIENT = 155;

	public final static int OID_CNS_CHECK_FAILED = 156;

	public static final int AUTHORITY_KEY_IDENTIFIER_NOT_FOUND=157;

	public final static int QCSTATEMENT_NOT_FOUND = 158;

	public final static int MISSING_QCRETENTION = 159;

	public final static int MISSING_QCCOMPLIANCE = 160;

	public final static int MISSING_QCSSCD = 161;

	public static final int KEY_USAGE_VALID=162;

	public static final int KEY_USAGE_NOT_VALID=163;

	public static final int KEY_USAGE_FLAGS_NOT_EXPECTED = 164;

	public static final int KEY_USAGE_NULL = 165;

	public final static int ORGANIZATION_NOT_EXPECTED = 166;

	public static final int  OID_CNSLIKE_CHECK_FAILED = 167;

	public static final int EXTENDED_KEYUSAGE_SMARTCARD_LOGON_NOT_FOUND = 168;

	public static final int MISSING_QCTYPE = 169;



	//200
	public static final int CRLGW_TIMEOUT=200;

	//201
	public static final int CRLGW_UNKNOWN_HOST=201;

	//202
	public static final int CRLGW_CONNECT_EXCEPTION=202;

	//203
	public static final int CRLGW_CRL_ERROR=203;

	//204
	public static final int CRLGW_UNREACHABLE_HOST=204;

	//205
	public static final int CRL_ISSUER_NOT_MATCHED=205;

	//206
	public static final int OCSP_ERR=206;

	//207
	public static final int OCSP_CRLGW_ERR=207;

	//208
	public static final int OCSP_RESPONSE_ERR=208;

	//209
	public static final int CERTIFICATE_OCSP_RESPONDER_NOT_TRUSTED=209;




	// errori di acquisizione del formato di buste


	public static final int ERR_FORMATO_BUSTA = 300;

	public static final int CADES_EXPECTED_PKCS7=301;

	public static final int NO_ESSCERTID_TIME_STAMP=302;

	public static final int CADESV1_EXPECTED_CADES=303;

	public static final int PKCS7_EXPECTED_CADES=304;

	public static final int TIMESTAMP_NOT_FOUND=305;

	public final static int TIMESTAMP_FOUND=306;

	public final static int TIMESTAMP_NOT_EXPECTED=307;

	public final static int TIMESTAMP_IGNORED=308;
	
	public final static int TIMESTAMP_EXPECTED=309;
	
	public final static int OPTIONAL_TIMESTAMP_FOUND=310;
	
	public final static int OPTIONAL_TIMESTAMP_NOT_FOUND=311;

	// controlli della firma per la conformità al profiloIsXADES
	public final static int NON_CONFORME_IT=313;
	
	public final static int ERR_SIGNINGTIME_FOUND=315;
	
	public final static int ERR_SIGNINGTIME_NOT_FOUND=316;

	//errori rilevanti per la verifica della firma XAdES
	public final static int NOT_XADES = 317;

	//errori di corrispondenza tra Cert_IssuerSerial e SigningCertificate
	public final static int CERT_ISSUERSERIAL_NOT_MATCH = 318;

	//errori di corrispondenza tra Cert_IssuerSerial e certificato della firma
	public final static int CERT_NOT_FOUND = 319;

	//errori di corrispondenza tra la impronta del certificato e quella memorizzata in SigningCertificate
	public final static int CERTHASH_NOT_MATCH = 320;

	//tipo di certificato di firma diverso tra KeyInfo e proprietà firmate
	public final static int SIGNING_CERT_TYPE_NOT_VALID = 321;

	//errori di verifica della firma PKCS#7
	public final static int SIGNING_CERT_ALG_NOT_VALID = 322;

	public static final int SIGNATURE_ALGORITHM_INVALID = 323;

	public static final int DIGEST_ALGORITHM_INVALID = 324;

	//digest Algorithm che proviene dal certificato di firma e non è valido
	public static final int DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID = 325;

	//digest algorithm che usa algoritmi diversi rispetto a quelli attesi
	public static final int DIGEST_ALGORITHM_NOT_EXPECTED = 326;

	//algoritmo crittografico diverso da 3DES, AES128, AES256
	public static final int ENCRYPTION_ALGORITHM_NOT_EXPECTED = 327;

	//estensione xml che non contiene la firma
	public static final int DATA_NOT_IN_CMS = 328;

	//controllo di documentCorrispondence
	public static final int DOCUMENT_CORRISPONDENCE_NOT_VERIFIED = 329;

	//controllo del certificato della firma
	public static final int SIGNING_CERT_NOT_VALID = 330;

	//utilizzo del keyInfo non basato su SubjectKeyIdentified
	public static final int SIGNING_CERTIFICATE_KEY_INFO_NOT_ALLOWED = 331;

	public static final int TROVATO_KEYINFOFIRMATO = 332;
	
	public final static int  TROVATO_SIGNINGCERTIFICATEFIRMATO = 333;
	
	public final static int  ERR_NOT_FOUND_IN_EXPECTED_NAMESPACE= 334;
	
	public final static int  CERT_ISSUERSERIAL_NOT_FOUND= 335;
	
	public final static int  SIGNING_CERTIFICATE_KEY_INFO_NOT_FOUND= 336;

	/**
	 * costanti restituite come errore nel controllo della integrità
	 * della firma
	 */

	//controllo dell'integrità della firma
	public final static int SIGNATURE_INTEGRITY_CHECK_FAILED=400;

	public final static int SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT=401;

	public final static int SIGNATURE_INTEGRITY_FORMAT_ERRORS=402;

	public final static int SIGNATURE_INTEGRITY_NOTORDEREDSIGNEDATTRIBUTES=403;


	/**
	 * costante generica per tutti i casi in cui il controllo di validita della firma con il serviziodi CRLGateWay non è andato a buon fine
	 */
	public static final int OCSP_SIGNATURE_INTEGRITY_CHECK_FAILED = 404;

    public static final int ERR_MALFORMED_DATA = 607;

    

    
	/**
	 * errori dalle marche
	 */
	 public final static int TSD_INTEGRITY_CHECK_FAILED = 700;
	 public final static int TSD_OTHER_FORMAT_ERRORS = 701;
	 public final static int ERR_MALFORMED_DATA2= 702;
	 public final static int ERR_MALFORMED_DATA3 = 703;
	 
	 
	 
	/**
	 * 
	 * errori generici comunicati dalla libreria
	 */
	 public final static int ERR_GENERIC=800;
	 public final static int ERR_UNEXPECTED_PROTOCOL=801;
	 public final static int ERR_MAXTHREADFORCRL_REACHED=802;
	 public final static int ERR_MAXNUMEXPIRED_REACHED=803;
	 public final static int ERR_MAXNUMSUBSEQUENTERRORS=804;
	 public final static int ERR_CRL_EXPIRED=805;
	 public final static int ERR_ISSUER_CHANGED=806;
	 public final static int ERR_SOCKET_CONNECTION_TIMEOUT=807;
	 public final static int ERR_SOCKET_READ_TIMEOUT=808;
	 
	 
	 
	/**
	 * costanti che vengono restituite nella discriminazione del formato della busta
	*/

	public final static int IS_XADES = 900;
	public final static int IS_CADES = 901;
	public final static int IS_CADES_V1 = 902;
	public final static int IS_PKCS7 = 903;

	public final static int ERROR_AS_INTEGER = 906;

	public final static int ERROR_AS_STRING = 907;

	public final static int SIGNING_TIME = 908;

	public final static int SYSTEM_DATE = 909;

	public final static int TIPO_AUTHORITY_KEYID = 910;

	public final static int TIPO_SUBJECT_KEYID = 911;

	public final static int TIPO_NON_CORRETTO = 912;

	public final static int CRL_CNIPA = 913;

	public final static int CRL_INTERNE = 914;

	/*
	 *  ERRORI REATIVI ALLA FORMA DEI PARAMETRI DI INGRESSO ECC
	 */

	//indica che  percorso passato corrisponde a una directory
	public final static int ERR_ISDIR = 915;

	//file passato non di tipo certificato
	public final static int ERR_NOTCERT = 916;

	//file passato non di tipo cifrato
	public final static int ERR_NOTCIPHER = 917;

	//certificato passato NON CA
	public final static int ERR_NOTCA = 918;

	//errore dovuto ad una firma o cifratura non corretta
	public final static int ERR_SIGNATURE = 919;

	//file passato non esistente
	public final static int ERR_NOT_EXIST = 920;

	public final static int ERR_FORMAT= 921;

	//impossibile calcolare l'hash
	public final static int ERR_CALCOLO_HASH = 23;

	public static final int ERR_SERVIZIO_FIRMA_REMOTA = 33;
	public static final int ERR_COMUNICAZIONE_SERVIZIO_FIRMA_REMOTA = 34;
	public static final int ERR_SESSION_SERVIZIO_FIRMA_REMOTA = 35;

	//calcolo firma detached fallito
	public final static int ERR_CALCOLO_FIRMA_DETACHED_1 = 40;

	//calcolo firma detached fallito
	public final static int ERR_CALCOLO_FIRMA_DETACHED_2 = 41;

	//calcolo firma detached fallito
	public final static int ERR_CALCOLO_FIRMA_DETACHED_3 = 42;
	
	//calcolo del signingCertificate
	public final static int ERR_CALCOLO_SIGNINGCERTV2 = 43;

    public static int PAR_LEGGIIMPRONTAMARCA = 0;

    
    public static String getSignKey(){
    	return PAR_SIGNKEY;
    }
    public static String getDecryptKey(){
    	return PAR_DECRYPTKEY;
    }
    public static int getTipoVaultP12(){
    	return parameters.TIPOVAULT_PKCS12;
    }
    
    public static String getPolicy(){
    	return PAR_POLICY_FIRMA;
    }
    
    public static int IsOK(){
    	return parameters.RES_OK;
    }


    

}
