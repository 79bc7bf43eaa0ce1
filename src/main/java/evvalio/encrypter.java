/*
 * Exposes the public entry points for encrypting files, streams and byte arrays to recipient
 * certificates, and forwards each of those encryption calls to encrypterutil. The only work done
 * in this class itself is opening and closing the file streams in one overload and passing a
 * provider name on to the signing classes.
 */
package evvalio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSEnvelopedDataGenerator;

/**
 * Gestisce l'operazione di cifra con la chiave pubblica del destinatario.
 * Alias per encrypterutil
 *
 */
public class encrypter {

		/**
		 * Set through setVaultEncrypt; this is a separate field from encrypterutil's field of the
		 * same name, which this setter does not update.
		 */
		static Vault _vault_encrypt = null;
		public static String providerName = "";

		/**
			 * setta il provider per la funzionalita' di cifra.
			 * 
			 */
		 public static void setProvider(Provider _provider) {
			 // Only the Provider object is passed on, and it ends up in encrypterutil.provider.
			 encrypterutil.setProvider(_provider);
		 }

		 
			 
		public static void setVaultEncrypt(Vault vault) {
			_vault_encrypt = vault;
		}
		
		
		
		/**
		 * The name is kept here and copied to countersigner and signerutil; encrypterutil's own
		 * providerName is left as it was.
		 */
		public static void setProviderName(String provider) {
			providerName = provider;
			countersigner.setProviderName(provider);
			signerutil.setProviderName(provider);
		}
		


			/**
			 * Both streams are closed in the finally block even when encryption throws, and a
			 * failure while closing one is swallowed so that the other still gets closed.
			 */
			public static void encrypt(String inputFile, String encryptedfile,X509Certificate[] certificates) throws Exception  {
				
				FileInputStream in = new FileInputStream(inputFile);
					FileOutputStream out = new FileOutputStream(encryptedfile);
					try {
					encrypt(in,out,certificates);
				} finally {
					try { if (in!=null) in.close();} catch (Exception ex) {}
					try { if (out!=null) out.close();} catch (Exception ex) {}
				}
		}
		 
			 

				public static void encrypt(InputStream in,OutputStream out, X509Certificate[] certificates) throws Exception  {

					encrypterutil.encrypt(in,out,certificates);
				}
					

			/**
			 * encrypterutil turns the certificate paths into certificates and then goes through
			 * its own file-based encrypt.
			 */
			public static void encrypt(String inputFile, String encryptedfile,String[] pathcerts) throws Exception  {

				encrypterutil.encrypt(inputFile,encryptedfile,pathcerts);
		}
			
			
			
			/**
			 * Streaming variant: the input is encrypted as it is read, unlike encrypt, which first
			 * reads the whole input into memory.
			 */
			public static void stream_encrypt(String filein, String fileout,String[] pathcerts) throws Exception  {

				encrypterutil.stream_encrypt(filein, fileout, pathcerts);
			}
		
			
			public static void stream_encrypt(InputStream inputFile, OutputStream encryptedfile, X509Certificate[] certificates) throws Exception {
				encrypterutil.stream_encrypt(inputFile, encryptedfile, certificates);
		}

			

			/**
			 * Returns a generator with one recipient per certificate that allows key encipherment,
			 * and throws if no certificate does.
			 */
			public static CMSEnvelopedDataGenerator getCMSEnvelopedDataGenerator(X509Certificate[] certificates) throws Exception {
				return encrypterutil.getCMSEnvelopedDataGenerator(certificates);
		}
		
		/**
		 * Effettua la cifra di un vettore di byte utilizzando i certificati forniti
		 * @param data vettore di byte da cifrare
		 * @param certificates certificati per la cifra
		 * @return buffer cifrato
		 */
		public static byte[] encrypt(byte[] data, X509Certificate[] certificates) throws Exception {
			return encrypterutil.encrypt(data, certificates);
		}
			
		
		public static byte[] encrypt(byte[] data, String[] pathcerts) throws Exception {
			return encrypterutil.encrypt(data, pathcerts);
		}
		
	}
