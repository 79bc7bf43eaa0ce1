/*
 * Loads the library's settings from a properties file into the static fields of parameters,
 * applies proxy and logging setup, and opens the key stores and certificate store used for
 * signing, decryption and verification. internal_loadEnv drives the main path: it reads the file
 * with leggiProperties, sets the JVM proxy properties and an optional Basic proxy header, starts
 * the logger, installs the BouncyCastle provider and logs the values. Static flags record which
 * environments are already open, so most loaders do their work only on the first successful call.
 * The later key-store and CRL loaders read parameters values, so they expect the properties to
 * have been loaded first.
 */
package evvalio;

import certstore.CertStorePool;

import crl.GestioneAccessoCRL;

import evvalio.log.LoggerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Provider;
import java.util.Properties;

import utility.Base64;

public class initEnvutil {
	private static int slot = -1;
	/**
	 * One-time guards for the verify, decrypt, sign and general loaders; each is set to true only
	 * inside its synchronized loader.
	 */
	private static boolean loadVerifyEnv_b = false;
	private static boolean loadDecryptEnv_b = false;
	private static boolean loadSignEnv_b = false;
	private static boolean loadEnv_b = false;
	/**
	 * Vaults shared by every caller once opened; the loaders return these same instances on later
	 * calls.
	 */
	private static Vault v_decrypt = null;
	private static Vault v_sign = null;

	/**
	 * Only instantiates the class; no environment is loaded from here.
	 */
	public static void main(String args[]) {
		new initEnvutil();
	}

	/**
	 * Reads PAR_LOG_CONFIGURATION_FILE, so it reflects the file's value only if leggiProperties
	 * has already run.
	 */
	public static void setSystemProperties() throws Exception {
		if (parameters.PAR_LOG_CONFIGURATION_FILE != null)
			System.setProperty("log4j.configuration", parameters.PAR_LOG_CONFIGURATION_FILE);
		else
			utils.writeLog2("Il parametro LOG_CONFIGURATION_FILE non e' stato definito");
		// If the local host name cannot be resolved the exception is swallowed and "servername" is
		// left unset.
		try {
			InetAddress addr = InetAddress.getLocalHost();
			byte[] ipAddr = addr.getAddress();
			String hostname = addr.getHostName();
			System.setProperty("servername", hostname);
		} catch (UnknownHostException e) {
		}

		// The JNDI initial context factory property is set every time, whether or not the steps
		// above succeeded.
		System.setProperty("java.naming.factory.initial","it.finanze.logging.utility.InitialPropertiesContextFactory");

	}

	/**
	 * Reads only the proxy settings, SIGNKEY and USECRLPROXY from the given file, a narrower set
	 * than leggiProperties, and has no one-time guard, so each call reads again.
	 */
	public static void leggiUserProperties(String propfile) throws Exception {
		Properties sysProps = System.getProperties();
		System.setProperties(sysProps);
		Properties p = new Properties();
		// getResourceAsStream returns null when the name is not on the classpath.
		InputStream stream = new initEnvutil().getClass().getClassLoader().getResourceAsStream(propfile);
		String temp = null;
		try {
			// Prima dal classpath, altrimenti dal file system
			try {
				// Loading a null stream throws, and the catch then tries the same name as a file
				// path; if that file is missing too, the FileNotFoundException leaves this method.
				p.load(stream);
			} catch (Exception e) {
				p.load(new FileInputStream(new File(propfile)));
			}
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
		}

		temp = p.getProperty("PROXYPASSWORD");
		if (temp != null)
			parameters.PAR_PROXYPASSWORD = temp;

		// Host, port and user are reset to "" when absent, so a later read without them clears
		// earlier values, while PROXYPASSWORD keeps its old value when absent.
		temp = p.getProperty("PROXYHOST");
		if (temp != null) {
			parameters.PAR_PROXYHOST = temp;
		} else {
			parameters.PAR_PROXYHOST = "";
		}
		temp = p.getProperty("PROXYPORT");
		if (temp != null) {
			parameters.PAR_PROXYPORT = temp;
		} else {
			parameters.PAR_PROXYPORT = "";
		}
		temp = p.getProperty("PROXYUSER");
		if (temp != null) {
			parameters.PAR_PROXYUSER = temp;
		} else {
			parameters.PAR_PROXYUSER = "";
		}
		temp = p.getProperty("SIGNKEY");
		if (temp != null)
			parameters.PAR_SIGNKEY = temp;
		try {
			temp = p.getProperty("USECRLPROXY");
			// Any nonzero integer becomes 1, so "5" stores 1 and "0" stores 0; a non-numeric value
			// prints a stack trace and leaves the previous setting.
			if ((temp != null) && (!temp.equals(""))) {
				try {
					parameters.PAR_USECRLPROXY = new Integer(temp).intValue();
					if (parameters.PAR_USECRLPROXY != 0)
						parameters.PAR_USECRLPROXY = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Copies each known key into parameters. Most string keys only overwrite when present, some
	 * reset to "" or null when absent, and numeric keys are parsed with varying failure handling,
	 * as noted below.
	 */
	public static void leggiProperties(String propfile) throws Exception {
		Properties sysProps = System.getProperties();
		System.setProperties(sysProps);

		Properties p = new Properties();
		// Same lookup as leggiUserProperties: classpath first, then the file system when the
		// resource is missing or unreadable.
		InputStream stream = new initEnvutil().getClass().getClassLoader().getResourceAsStream(propfile);
		String temp = null;
		try {
			// Prima dal classpath, altrimenti dal file system
			try {
				p.load(stream);
			} catch (Exception e) {
				p.load(new FileInputStream(new File(propfile)));
			}
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
			}
		}
		temp = p.getProperty("XMLDSIG");
		if (temp != null)
			parameters.PAR_XMLDSIG = temp;
		temp = p.getProperty("SIGNKEY");
		if (temp != null)
			parameters.PAR_SIGNKEY = temp;
		temp = p.getProperty("DECRYPTKEY");
		if (temp != null)
			parameters.PAR_DECRYPTKEY = temp;
		temp = p.getProperty("CERTSSTORE");
		if (temp != null)
			parameters.PAR_CERTSSTORE = temp;
		// Assigned before the null check, so an absent CERTSTOREKEY sets the field to null.
		temp = p.getProperty("CERTSTOREKEY");
		parameters.PAR_CERTSTOREKEY = temp;
		if (temp != null)
			parameters.PAR_CERTSTOREKEY = temp;
		temp = p.getProperty("PROXYCRLHOST");
		if (temp != null)
			parameters.PAR_PROXYCRLHOST = temp;
		temp = p.getProperty("PROXYPASSWORD");
		if (temp != null)
			parameters.PAR_PROXYPASSWORD = temp;
		temp = p.getProperty("PROXYCRLPORT");
		if (temp != null)
			parameters.PAR_PROXYCRLPORT = temp;
		temp = p.getProperty("PROXYCRLURL");
		if (temp != null)
			parameters.PAR_PROXYCRLURL = temp;
		temp = p.getProperty("PROXYOCSPURL");
		if (temp != null)
			parameters.PAR_PROXYOCSPURL = temp;
		temp = p.getProperty("PROXYHOST");
		if (temp != null) {
			parameters.PAR_PROXYHOST = temp;
		} else {
			parameters.PAR_PROXYHOST = "";
		}
		temp = p.getProperty("PROXYPORT");
		if (temp != null) {
			parameters.PAR_PROXYPORT = temp;
		} else {
			parameters.PAR_PROXYPORT = "";
		}
		temp = p.getProperty("PROXYUSER");
		if (temp != null) {
			parameters.PAR_PROXYUSER = temp;
		} else {
			parameters.PAR_PROXYUSER = "";
		}
		temp = p.getProperty("ENABLEPROXYSETTINGS");
		// Only exactly 1 turns proxy settings on; "2" stores 0, while a non-numeric value prints a
		// stack trace and leaves the previous value.
		int proxy_set = 0;
		if ((temp != null) && (!temp.equals(""))) {
			try {
				proxy_set = new Integer(temp).intValue();
				if (proxy_set == 1)
					parameters.PAR_ENABLEPROXYSETTINGS = 1;
				else
					parameters.PAR_ENABLEPROXYSETTINGS = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		temp = p.getProperty("LOG_LEVEL");
		// An empty LOG_LEVEL is ignored, keeping the existing level.
		if ((temp != null) && (!temp.equals("")))
			parameters.PAR_LOG_LEVEL = temp;
		temp = p.getProperty("LISTACER");
		if (temp != null)
			parameters.PAR_LISTACER = temp;
		temp = p.getProperty("IMPORTCA");
		if (temp != null)
			parameters.PAR_IMPORTCA = temp;
		temp = p.getProperty("IMPORTCNS");
		if (temp != null)
			parameters.PAR_IMPORTCNS = temp;
		temp = p.getProperty("BASE64ALLOWED");
		if (temp != null)
			parameters.PAR_BASE64ALLOWED = temp;
		temp = p.getProperty("PROXYAUTHORIZATION");
		if (temp != null)
			parameters.PAR_PROXYAUTHORIZATION = temp;
		temp = p.getProperty("ENROLLDN");
		if (temp != null)
			parameters.PAR_ENROLLDN = temp;
		temp = p.getProperty("POLICY_FIRMA");
		if (temp != null)
			parameters.PAR_POLICY_FIRMA = temp;
		temp = p.getProperty("POLICY_MARCA");
		if (temp != null)
			parameters.PAR_POLICY_MARCA = temp;
		temp = p.getProperty("CHECKNESTEDSIGNATURES");
		if (temp != null)
			parameters.PAR_CHECKNESTEDSIGNATURES = temp;
		temp = p.getProperty("FORMATCHECK");
		if (temp != null)
			parameters.PAR_FORMATCHECK = temp;
		temp = p.getProperty("SIGNASCADES");
		if (temp != null)
			parameters.PAR_SIGNASCADES = temp;
		temp = p.getProperty("SHAALGORITHM");
		if (temp != null)
			parameters.PAR_SHAALGORITHM = temp;
		temp = p.getProperty("LDAPHOST");
		if (temp != null)
			parameters.PAR_LDAP_HOST = temp;
		temp = p.getProperty("KEYUSAGEALLOWED");
		if (temp != null)
			parameters.PAR_KEYUSAGEALLOWED = temp;
		temp = p.getProperty("CERTIFICATECHECK");
		if (temp != null)
			parameters.PAR_CERTIFICATECHECK = temp;
		temp = p.getProperty("LDAPPORT");
		if (temp != null)
			parameters.PAR_LDAP_PORT = temp;
		temp = p.getProperty("LDAPBASE");
		if (temp != null)
			parameters.PAR_LDAPBASE = temp;
		temp = p.getProperty("FIRMASCADUTO");
		if (temp != null)
			parameters.PAR_FIRMASCADUTO = temp;
		temp = p.getProperty("CIFRASCADUTO");
		if (temp != null)
			parameters.PAR_CIFRASCADUTO = temp;
		temp = p.getProperty("ENABLECRLCHECK");
		if (temp != null)
			parameters.PAR_ENABLECRLCHECK = temp;
		temp = p.getProperty("CRL_CACHE");
		if (temp != null)
			parameters.PAR_CRL_CACHE = temp;
		try {
			temp = p.getProperty("USECRLPROXY");
			if ((temp != null) && (!temp.equals(""))) {
				try {
					parameters.PAR_USECRLPROXY = new Integer(temp).intValue();
					if (parameters.PAR_USECRLPROXY != 0)
						parameters.PAR_USECRLPROXY = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			temp = p.getProperty("AUTOMATIC_TSL_DOWNLOAD");
			if ((temp != null) && (!temp.equals(""))) {
				try {
					parameters.PAR_AUTOMATIC_TSL_DOWNLOAD = new Integer(temp).intValue();
					if (parameters.PAR_AUTOMATIC_TSL_DOWNLOAD != 0)
						parameters.PAR_AUTOMATIC_TSL_DOWNLOAD = 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			temp = p.getProperty("TSA_USERNAME");
			if (temp != null) {
				parameters.PAR_TSA_USERNAME = temp;
			} else {
				parameters.PAR_TSA_USERNAME = "";
			}
		} catch (Exception e) {
			throw e;
		}
		try {
			temp = p.getProperty("TSA_KEYSTORE_PATH");
			if (temp != null) {
				parameters.PAR_TSA_KEYSTORE_PATH = temp;
			} else {
				parameters.PAR_TSA_KEYSTORE_PATH = "";
			}
		} catch (Exception e) {
			throw e;
		}
		// The TSA_URL key is stored into PAR_TSS_URL, and an absent key stores "".
		try {
			temp = p.getProperty("TSA_URL");
			if (temp != null) {
				parameters.PAR_TSS_URL = temp;
			} else {
				parameters.PAR_TSS_URL = "";
			}
		} catch (Exception e) {
			throw e;
		}
		temp = p.getProperty("HASH_SIGNINGCERTS_TSL_IT");
		if ((temp != null) && (!temp.equals("")))
			parameters.PAR_HASH_SIGNINGCERTS_TSL_IT = temp;
		temp = p.getProperty("STREAMBUFFERSIZE");
		if ((temp != null) && (!temp.equals("")))
			try {
				parameters.PAR_STREAMBUFFERSIZE = new Integer(temp).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		temp = p.getProperty("CONNECTION_TIMEOUT");
		// Only null is checked here, so an empty CONNECTION_TIMEOUT reaches the parser, throws
		// NumberFormatException, prints it and keeps the old value.
		if (temp != null)
			try {
				parameters.PAR_CONNECTION_TIMEOUT = new Integer(temp).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		temp = p.getProperty("READ_TIMEOUT");
		// An absent READ_TIMEOUT resets the field to 0, unlike CONNECTION_TIMEOUT, which keeps its
		// previous value.
		if (temp == null) {
			parameters.PAR_READ_TIMEOUT = 0;
		} else {
			try {
				parameters.PAR_READ_TIMEOUT = new Integer(temp).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		temp = p.getProperty("TIMESTAMP_MUST_BE_PRESENT");
		if (temp != null)
			try {
				parameters.PAR_TIMESTAMP_MUST_BE_PRESENT = new Integer(temp).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		temp = p.getProperty("PRINT_CERTS");
		if (temp != null)
			try {
				parameters.PAR_PRINT_CERTS = new Integer(temp).intValue();
			} catch (Exception e) {
				e.printStackTrace();
				parameters.PAR_PRINT_CERTS = 0;
			}
		temp = p.getProperty("SIGNINGTIME_MUST_BE_PRESENT");
		if (temp != null)
			try {
				parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT = new Integer(temp).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		temp = p.getProperty("LEGGIIMPRONTAMARCA");
		if (temp != null)
			try {
				parameters.PAR_LEGGIIMPRONTAMARCA = new Integer(temp).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}

		temp = p.getProperty("URLTSSRESPONDER");
		if (temp != null)
			parameters.PAR_URLTSSRESPONDER = temp;

		temp = p.getProperty("URL_TSL_EUROPEA");
			if (temp != null)
				parameters.PAR_URL_TSL_EUROPEA = temp;

		temp = p.getProperty("URL_TSL_ITALIANA");
			if (temp != null)
				parameters.PAR_URL_TSL_ITALIANA = temp;
		temp = p.getProperty("CANCELLATEMPORANEA");
		if (temp != null)
			try {
				parameters.PAR_CANCELLATEMPORANEA = new Integer(temp).intValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		// These three integers are parsed without a catch, so a non-numeric value throws
		// NumberFormatException out of this method and every key read after this point keeps its
		// old value.
		temp = p.getProperty("MAX_CRL_ENTRY");
		if (temp != null)
			parameters.PAR_MAX_CRL_ENTRY = new Integer(temp).intValue();
		temp = p.getProperty("MIN_CRL_DIM");
		if (temp != null)
			parameters.PAR_MIN_CRL_DIM = new Integer(temp).intValue();
		temp = p.getProperty("CRL_HASHING");
		if (temp != null)
			parameters.PAR_CRL_HASHING = new Integer(temp).intValue();

		// Absent archive URL, ATR URL, log configuration file and signature alias are reset to
		// null rather than left unchanged.
		temp = p.getProperty("URL_ARCHIVIO_TSL");
		if (temp != null)
			parameters.PAR_URL_ARCHIVIO_TSL = temp;
		else {
			parameters.PAR_URL_ARCHIVIO_TSL = null;
		}
		temp = p.getProperty("URL_ATR");
		if (temp != null)
			parameters.PAR_URL_ATR = temp;
		else {
			parameters.PAR_URL_ATR = null;
		}
		temp = p.getProperty("LOG_CONFIGURATION_FILE");
		if (temp != null)
			parameters.PAR_LOG_CONFIGURATION_FILE = temp;
		else {
			parameters.PAR_LOG_CONFIGURATION_FILE = null;
		}
		// Parsed without a catch, like the CRL limits above, so a bad value aborts the rest of the
		// read.
		temp = p.getProperty("ENABLE_LOG4J_LOGGING");
		if (temp != null)
			parameters.PAR_ENABLE_LOG4J_LOGGING = new Integer(temp).intValue();
		temp = p.getProperty("ENABLE_LOG4J_SETTINGS");
		if (temp != null)
			parameters.PAR_ENABLE_LOG4J_SETTINGS = new Integer(temp).intValue();
		temp = p.getProperty("ALIAS_FIRMA");
		if (temp != null)
			parameters.PAR_ALIAS_FIRMA = temp;
		else {
			parameters.PAR_ALIAS_FIRMA = null;
		}
		temp = p.getProperty("XML_PROVIDER");
		if (temp != null)
			parameters.PAR_XML_PROVIDER = temp;
	}

	/**
	 * Logs the current value of each setting, including fields that leggiProperties never assigns,
	 * such as PROXYSET and ENCRYPTION_ALG, which print whatever they already hold.
	 */
	public static void printParameters() {
		utils.writeLog3("********File delle Properties********");
		utils.writeLog3("SIGNKEY: " + parameters.PAR_SIGNKEY);
		utils.writeLog3("DECRYPTKEY: " + parameters.PAR_DECRYPTKEY);
		utils.writeLog3("CERTSSTORE: " + parameters.PAR_CERTSSTORE);
		utils.writeLog3("CERTSTOREKEY: " + parameters.PAR_CERTSTOREKEY);
		utils.writeLog3("URL_ARCHIVIO_TSL: " + parameters.PAR_URL_ARCHIVIO_TSL);
		utils.writeLog3("PROXYHOST: " + parameters.PAR_PROXYHOST);
		utils.writeLog3("PROXYPORT: " + parameters.PAR_PROXYPORT);
		utils.writeLog3("PROXYSET: " + parameters.PAR_PROXYSET);
		utils.writeLog3("PROXYCRLHOST: " + parameters.PAR_PROXYCRLHOST);
		utils.writeLog3("PROXYCRLPORT: " + parameters.PAR_PROXYCRLPORT);
		utils.writeLog3("PROXYCRLURL: " + parameters.PAR_PROXYCRLURL);
		utils.writeLog3("PROXYOCSPURL: " + parameters.PAR_PROXYOCSPURL);
		utils.writeLog3("PROXYAUTHORIZATION: " + parameters.PAR_PROXYAUTHORIZATION);
		utils.writeLog3("BASE64ALLOWED: " + parameters.PAR_BASE64ALLOWED);
		utils.writeLog3("CHECKNESTEDSIGNATURES: " + parameters.PAR_CHECKNESTEDSIGNATURES);
		utils.writeLog3("FORMATCHECK: " + parameters.PAR_FORMATCHECK);
		utils.writeLog3("SIGNASCADES: " + parameters.PAR_SIGNASCADES);
		utils.writeLog3("SHAALGORITHM: " + parameters.PAR_SHAALGORITHM);
		utils.writeLog3("POLICY_FIRMA: " + parameters.PAR_POLICY_FIRMA);
		utils.writeLog3("POLICY_MARCA: " + parameters.PAR_POLICY_MARCA);
		utils.writeLog3("LDAPHOST: " + parameters.PAR_LDAP_HOST);
		utils.writeLog3("LDAPPORT: " + parameters.PAR_LDAP_PORT);
		utils.writeLog3("LDAPBASE: " + parameters.PAR_LDAPBASE);
		utils.writeLog3("KEYUSAGEALLOWED: " + parameters.PAR_KEYUSAGEALLOWED);
		utils.writeLog3("CERTIFICATECHECK: " + parameters.PAR_CERTIFICATECHECK);
		utils.writeLog3("ENABLECRLCHECK: " + parameters.PAR_ENABLECRLCHECK);
		utils.writeLog3("ENABLEPROXYSETTINGS: " + parameters.PAR_ENABLEPROXYSETTINGS);
		utils.writeLog3("URLTSSRESPONDER: " + parameters.PAR_URLTSSRESPONDER);
		utils.writeLog3("USECRLPROXY: " + parameters.PAR_USECRLPROXY);
		utils.writeLog3("CRL_CACHE: " + parameters.PAR_CRL_CACHE);
		utils.writeLog3("LOG_LEVEL: " + parameters.PAR_LOG_LEVEL);
		utils.writeLog3("CRL_HASHING: " + parameters.PAR_CRL_HASHING);
		utils.writeLog3("MAX_CRL_ENTRY: " + parameters.PAR_MAX_CRL_ENTRY);
		utils.writeLog3("MIN_CRL_DIM: " + parameters.PAR_MIN_CRL_DIM);
		utils.writeLog3("XMLDSIG: " + parameters.PAR_XMLDSIG);
		utils.writeLog3("TIMESTAMP_MUST_BE_PRESENT: " + parameters.PAR_TIMESTAMP_MUST_BE_PRESENT);
		utils.writeLog3("SIGNINGTIME_MUST_BE_PRESENT: " + parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT);
		utils.writeLog3("PRINT_CERTS: " + parameters.PAR_PRINT_CERTS);
		utils.writeLog3("LEGGIIMPRONTAMARCA: " + parameters.PAR_LEGGIIMPRONTAMARCA);
		utils.writeLog3("READ_TIMEOUT: " + parameters.PAR_READ_TIMEOUT);
		utils.writeLog3("CONNECTION_TIMEOUT: " + parameters.PAR_CONNECTION_TIMEOUT);
		utils.writeLog3("ENCRYPTION_ALG: " + parameters.PAR_ENCRYPTION_ALG);
		utils.writeLog3("STREAMBUFFERSIZE: " + parameters.PAR_STREAMBUFFERSIZE);
		utils.writeLog3("LOG_CONFIGURATION_FILE: " + parameters.PAR_LOG_CONFIGURATION_FILE);
		utils.writeLog3("ENABLE_LOG4J_LOGGING: " + parameters.PAR_ENABLE_LOG4J_LOGGING);
		utils.writeLog3("ENABLE_LOG4J_SETTINGS: " + parameters.PAR_ENABLE_LOG4J_SETTINGS);
		utils.writeLog3("URL_TSL_EUROPEA: " + parameters.PAR_URL_TSL_EUROPEA);
		utils.writeLog3("URL_TSL_ITALIANA: " + parameters.PAR_URL_TSL_ITALIANA);
	}

	/**
	 * Chooses the key source from PAR_SIGNKEY, so that field must be non-null: "smartcard" in any
	 * case passes an empty path with the smartcard type, anything else passes p12 with the PKCS12
	 * type.
	 */
	public static Vault makeVault(String pin, String p12, int tipo) throws Exception {
		Vault v_sign = null;

		// chiave di firma su smartcard oppure su file p12
		if (parameters.PAR_SIGNKEY.equalsIgnoreCase("smartcard"))
			v_sign = initEnv.loadSignEnv("", pin, parameters.TIPOVAULT_SMARTCARD);
		else
			v_sign = initEnv.loadSignEnv(p12, pin, parameters.TIPOVAULT_PKCS12);

		return v_sign;
	}

	/**
	 * Installs the BouncyCastle provider without loading any properties.
	 */
	public static void loadProvider() throws Exception {
		CertificateUtils.installBCProvider();
	}

	/**
	 * Delegates to the synchronized one-time loader.
	 */
	public static void loadEnv(String properties) throws Exception {
		internal_loadEnv(properties);
	}

	/**
	 * Delegates to the synchronized user-properties loader.
	 */
	public static void loadUserEnv(String properties) throws Exception {
		internal_loadUserEnv(properties);
	}

	public static synchronized void internal_loadUserEnv(String properties)
	throws Exception{
		leggiUserProperties(properties);
	}
	
	/**
	 * The class lock plus loadEnv_b lets only the first successful call do the setup; the flag is
	 * set last, so an exception in any step leaves it false and the next call repeats everything.
	 */
	public static synchronized void internal_loadEnv(String properties) throws Exception {
		if (loadEnv_b == false) {
			// Restituisce la versione del evvalio
			String versione = "Versione evvalio: " + EvvaLio.getVersion();
			System.out.println(versione);

			// Legge i parametri presenti nel file di properties
			leggiProperties(properties);

			// Se siamo dietro un proxy, setta le proprietà http.proxy HOST e PORT
			if (parameters.PAR_ENABLEPROXYSETTINGS == 1) {
				// Host and port must both be non-empty, and then the same proxy is set for both
				// http and https.
				if ((parameters.PAR_PROXYHOST != null) && (parameters.PAR_PROXYPORT != null) &&
						!parameters.PAR_PROXYHOST.equals("") && !parameters.PAR_PROXYPORT.equals("")) {
					if (parameters.PAR_PROXYSET != null) {
						System.getProperties().put("proxySet", parameters.PAR_PROXYSET);
					}
					System.getProperties().put("https.proxyHost", parameters.PAR_PROXYHOST);
					System.getProperties().put("https.proxyPort", parameters.PAR_PROXYPORT);
					System.getProperties().put("http.proxyHost", parameters.PAR_PROXYHOST);
					System.getProperties().put("http.proxyPort", parameters.PAR_PROXYPORT);

				}

				// PAR_PROXYAUTHORIZATION must be non-null here, and a header is built only when
				// both user and password are non-empty.
				if (parameters.PAR_PROXYAUTHORIZATION.equals("1")) {
					String pwd = parameters.getProxyPassword();
					if ((parameters.PAR_PROXYUSER != null) && (!parameters.PAR_PROXYUSER.equals("")) && (pwd != null)
							&& (!pwd.equals(""))) {
						String authString = parameters.PAR_PROXYUSER + ":" + pwd;
						// The header is "Basic " plus Base64 of "user:password", so user "u" with
						// password "p" encodes "u:p" and gives "Basic dTpw"; getBytes uses the
						// platform default charset.
						String auth = "Basic " + new String(Base64.encodeBytes(authString.getBytes()));
						parameters.PAR_AUTH = auth;

					}
				}
			}

			// inizializza log4j
			if (parameters.PAR_ENABLE_LOG4J_SETTINGS == 1)
				LoggerManager.initLogger(parameters.PAR_LOG_CONFIGURATION_FILE);
			else
				System.out.println("non richiesta inizializzazione di log4j");

			// Installa BouncyCastle provider
			CertificateUtils.installBCProvider();

			// Stampa i parametri letti nel file di properties
			printParameters();
			loadEnv_b = true;
		}
	}

	/**
	 * Only the PKCS12 type opens a key store; any other tipo returns null. The "BC" lookup needs
	 * the BouncyCastle provider installed first, through loadProvider or loadEnv.
	 */
	public static KeyStore loadCryptographyEnv(String p12, String pin, int tipo) throws Exception {
		KeyStore ks = null;
		FileInputStream fis = null;
		if (tipo == parameters.TIPOVAULT_PKCS12) {
			fis = new FileInputStream(p12);
			ks = KeyStore.getInstance("PKCS12", "BC");
			// The PIN doubles as the store password; a wrong one makes load throw before the
			// signer and decrypter provider names are set.
			ks.load(fis, pin.toCharArray());
			fis.close();
			signer.setProviderName("BC");
			decrypter.setProviderName("BC");

		}
		return ks;
	}

	@Deprecated
	public static Vault loadSignEnv(String p12, String pin, int tipo) throws Exception {
		return internal_loadSignEnv(p12, pin);
	}

	@Deprecated
	public static Vault loadSignEnv(String p12, String pin) throws Exception {
		return internal_loadSignEnv(p12, pin);
	}

	/**
	 * A null or empty key-store type falls back to "PKCS12".
	 */
	public static Vault loadSignEnv(String p12, String pin, String tipo_ks, String providername, Provider provider)
			throws Exception {
		if (tipo_ks == null || tipo_ks.equals(""))
			return internal_loadSignEnv(p12, pin, "PKCS12", providername, provider);
		return internal_loadSignEnv(p12, pin, tipo_ks, providername, provider);
	}

	/**
	 * Uses PAR_SIGNKEY itself as the key-store path, with PKCS12 and the "BC" provider name.
	 */
	public static Vault loadSignEnv(String pin) throws Exception {
		return internal_loadSignEnv(parameters.PAR_SIGNKEY, pin, "PKCS12", "BC", null);
	}

	@Deprecated
	public static synchronized Vault internal_loadSignEnv(String p12, String pin) throws Exception {
		return internal_loadSignEnv(p12, pin, "PKCS12", "BC", null);
	}

	/**
	 * Opens a smartcard on every call but a file key store only once; later file calls return the
	 * vault already opened, whatever arguments they pass.
	 */
	public static synchronized Vault internal_loadSignEnv(String keystore, String pin, String ks_type,
			String providerName, Provider p) throws Exception {

		// la smartcard viene riaperta ad ogni chiamata, il keystore su file una sola volta
		if (keystore.toUpperCase().equals("SMARTCARD")) {
			// The smartcard branch passes providerName and p to Vault and sets loadSignEnv_b, so a
			// later file-based call skips opening and returns this smartcard vault.
			v_sign = new Vault(keystore, ks_type, providerName, p);
			loadSignEnv_b = true;
			v_sign.Open(pin);
			signer.setVault(v_sign);
		} else {
			if (loadSignEnv_b == false) {
				// The file branch uses the two-argument Vault constructor, so providerName and p
				// are not passed on; Open runs before the flag is set, so a failed open lets the
				// next call try again.
				v_sign = new Vault(keystore, ks_type);
				v_sign.Open(pin);
				signer.setVault(v_sign);
				loadSignEnv_b = true;
			}
		}
		return v_sign;
	}

	/**
	 * A CERTIFICATECHECK of "0" returns 0 without loading the certificate store, so getCRLAcc
	 * stays null; the field must be non-null.
	 */
	public static int loadVerifyEnv(String repos_pwd, String properties) throws Exception {
		if (parameters.PAR_CERTIFICATECHECK.equals("0"))
			return 0;
		return internal_loadVerifyEnv(repos_pwd, properties, null);

	}

	public static int loadVerifyEnv(String repos_pwd, String properties, String policy) throws Exception {
		if (parameters.PAR_CERTIFICATECHECK.equals("0"))
			return 0;
		return internal_loadVerifyEnv(repos_pwd, properties, policy);

	}

	/**
	 * Created only by internal_loadVerifyEnv; it stays null until the certificate store has been
	 * loaded.
	 */
	private static GestioneAccessoCRL acc = null;

	public static GestioneAccessoCRL getCRLAcc() {
		return acc;
	}

	/**
	 * Loads the certificate store pool once under the class lock, then creates the CRL access
	 * object; the result is 0 on every path that returns.
	 */
	private static synchronized int internal_loadVerifyEnv(String repos_pwd, String properties, String policy)
			throws Exception {
		if (loadVerifyEnv_b == false) {
			utils.writeLog3("Inizizalizzazione del CertStore in corso....");
			// getInstance is called before the static load, and the CRL accessor is built only
			// after the load returns without throwing.
			CertStorePool.getInstance();
			CertStorePool.load(repos_pwd, properties, null, false);
			acc = new GestioneAccessoCRL();
			loadVerifyEnv_b = true;
		}
		return 0;
	}

	public static Vault loadDecryptEnv(String p12, String pin, String tipo_ks, String providername, Provider provider)
			throws Exception {
		return internal_loadDecryptEnv(p12, pin, tipo_ks, providername, provider);
	}

	public static synchronized Vault internal_loadDecryptEnv(String p12, String pin) throws Exception {
		return internal_loadDecryptEnv(p12, pin, "PKCS12", "", null);
	}

	/**
	 * Opened once; later calls return the first vault whatever arguments they pass. An empty
	 * providerName selects the two-argument Vault constructor, and providerName must be non-null.
	 */
	public static synchronized Vault internal_loadDecryptEnv(String p12, String pin, String ks_type,
			String providerName, Provider p) throws Exception {
		if (loadDecryptEnv_b == false) {
			if (providerName.equals("")) {
				v_decrypt = new Vault(p12, ks_type);
			} else {
				v_decrypt = new Vault(p12, ks_type, providerName, p);
			}
			// The decrypter gets the vault only after Open succeeds, and the flag is set last, so
			// a failed open leaves it false for a retry.
			v_decrypt.Open(pin);
			decrypter.setVault(v_decrypt);
			loadDecryptEnv_b = true;
		}
		return v_decrypt;
	}

	/**
	 * Maps a null or empty key-store type to "PKCS12" and passes the provider name with no
	 * Provider object.
	 */
	public static Vault loadDecryptEnv(String p12, String pin, String tipo_ks, String provider) throws Exception {
		if (tipo_ks == null || tipo_ks.equals(""))
			return loadDecryptEnv(p12, pin, "PKCS12", provider, null);
		return loadDecryptEnv(p12, pin, tipo_ks, provider, null);
	}

}
