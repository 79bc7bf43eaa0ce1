/*
 * Wraps data in a CMS EnvelopedData structure that only the holders of the private keys matching
 * the given certificates can open, using Bouncy Castle. There are two paths: the byte-array path
 * builds a CMSEnvelopedDataGenerator and encodes the whole message at once, while the stream path
 * builds a CMSEnvelopedDataStreamGenerator and pipes the input through an encrypting output
 * stream. Both paths accept only certificates whose key usage allows key encipherment, and both
 * pick the content cipher from parameters.PAR_ENCRYPTION_ALG. The overloads that take file names
 * or certificate paths open the files or load the certificates, then fall into one of these two
 * paths.
 */
package evvalio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSEnvelopedDataStreamGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * Gestisce l'operazione di cifra con la chiave pubblica del destinatario
 *
 */
public class encrypterutil {

		static Vault _vault_encrypt = null;
		public static String providerName = "";
		public static Provider provider = null;


		/**
			 * setta il provider per la funzionalita' di cifra.
			 * 
			 */
		 public static void setProvider(Provider _provider) {
			 // The field is static, so the new provider replaces the old one for every later
			 // caller in the JVM.
			 provider = _provider;
		 }

		 
			 
		public static void setVaultEncrypt(Vault vault) {
			_vault_encrypt = vault;
		}
		
		
			/**
			 * Goes through the streaming path, so the file size is not bounded by available
			 * memory.
			 */
			public static void stream_encrypt(String inputFile, String encryptedfile,X509Certificate[] certificates) throws Exception  {
				
				FileInputStream in = new FileInputStream(inputFile);
					FileOutputStream out = new FileOutputStream(encryptedfile);
					
					stream_encrypt(in,out,certificates);

					in.close();
					out.close();
		}
		 
			/**
			 * Goes through the in-memory path: the whole file is read into one byte array before
			 * encryption.
			 */
			public static void encrypt(String inputFile, String encryptedfile,X509Certificate[] certificates) throws Exception  {
				
				FileInputStream in = new FileInputStream(inputFile);
					FileOutputStream out = new FileOutputStream(encryptedfile);
					
					encrypt(in,out,certificates);

					in.close();
					out.close();
		}
		 
		/**
		 * Effettua la cifra di un vettore di byte utilizzando i certificati forniti
		 * @param data vettore di byte da cifrare
		 * @param certificates certificati per la cifra
		 * @return buffer cifrato
		 */
		public static byte[] encrypt(byte[] data, X509Certificate[] certificates) throws Exception {

			byte[] buffer = null;
			
			// Throws before any encryption takes place if no certificate qualifies as a recipient.
			CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
			
			buffer = encrypt(data,envGen);

			return buffer;
		}
		
		
		public static byte[] encrypt(byte[] data, String[] pathcerts) throws Exception {

			byte[] buffer = null;
			// The certificates are loaded from the given paths first; after that the data is
			// handled exactly like the certificate-array overload.
			X509Certificate[] certificates = CertificateUtils.mkCertificates(pathcerts);
			
			CMSEnvelopedDataGenerator envGen = getCMSEnvelopedDataGenerator(certificates);
			
			buffer = encrypt(data,envGen);

			return buffer;
		}
		
			
			
			/**
			 * The certificates are loaded before any file is opened, so a bad certificate path
			 * fails without creating the output file.
			 */
			public static void stream_encrypt(String filein, String fileout,String[] pathcerts) throws Exception  {

				X509Certificate[] certificates = CertificateUtils.mkCertificates(pathcerts);
				FileInputStream in = null;
				FileOutputStream out = null;
				try {
					in = new FileInputStream(filein);
					out = new FileOutputStream(fileout);
			stream_encrypt(in, out, certificates);
			} finally {
				// The output is closed before the input, and any error from one close is ignored
				// so the other close still runs.
				try { if (out!=null) out.close();} catch (Exception ex) {/*Ignore*/};
				try { if (in!=null) in.close();} catch (Exception ex) {/*Ignore*/};
			}
			}
		
			
			public static void stream_encrypt(InputStream in, OutputStream out, X509Certificate[] certificates) throws Exception {





					OutputStream bos = null;
					InputStream bis = null;
					OutputStream outs = null;
					
					try {
					// Both sides are buffered with PAR_STREAMBUFFERSIZE, so the encryptor sees
					// fewer but larger writes.
					bis = new BufferedInputStream(in, parameters.PAR_STREAMBUFFERSIZE);
					bos = new BufferedOutputStream(out, parameters.PAR_STREAMBUFFERSIZE);
					CMSEnvelopedDataStreamGenerator
					envGen =  getCMSEnvelopedDataStreamGenerator(certificates);

					// Maps the configured name to a CMS content cipher identifier; only the five
					// names below are recognised, and the comparison is case-sensitive.
					ASN1ObjectIdentifier enc_alg = null;
					if (parameters.PAR_ENCRYPTION_ALG.equals("AES256"))
						enc_alg = CMSAlgorithm.AES256_CBC;
					else if (parameters.PAR_ENCRYPTION_ALG.equals("AES128"))
						enc_alg = CMSAlgorithm.AES128_CBC;
					else if (parameters.PAR_ENCRYPTION_ALG.equals("AES192"))
						enc_alg = CMSAlgorithm.AES192_CBC;
					else if (parameters.PAR_ENCRYPTION_ALG.equals("DESEDE3"))
						enc_alg = CMSAlgorithm.DES_EDE3_CBC;
					else if (parameters.PAR_ENCRYPTION_ALG.equals("RC2"))
						enc_alg = CMSAlgorithm.RC2_CBC;
					

					// open writes the CMS header and recipient infos to bos and returns a stream
					// that encrypts whatever is written to it. The content cipher is requested
					// from the provider named "BC", so that provider must be registered with the
					// JCA.
					outs = envGen.open(bos,new JceCMSContentEncryptorBuilder(enc_alg).setProvider("BC").build());



					// Copies the plaintext through the encrypting stream in chunks of
					// PAR_STREAMBUFFERSIZE bytes, so memory use does not grow with the input size.
					util.fromInToOut(bis, outs, parameters.PAR_STREAMBUFFERSIZE);
					} finally { 
					// The input is closed first, and any error from that close is ignored so the
					// output side can still be finished.
					try { if (bis!=null) bis.close();} catch (Exception e) {/*ignore*/}
					// lo stream cifrato va chiuso prima di quello sottostante per scriverne la coda
					try { if (outs!=null) outs.close();} finally { if (bos!=null) bos.close();}
				}
			}

		
		
			public static void encrypt(InputStream in,OutputStream out, X509Certificate[] certificates) throws Exception  {

				// Built before any input is read, so unsuitable certificates fail before a single
				// byte is consumed.
				CMSEnvelopedDataGenerator envGen =  getCMSEnvelopedDataGenerator(certificates);
				
				byte[] buffer = null;
		
				 try {
					 // Reads the stream into one array, which means the whole plaintext and its
					 // ciphertext are held in memory at the same time.
					 buffer = util.getBytesFromIs(in, 0);
				 } catch (Exception e) {
					 // The original cause is dropped here; the caller sees only this fixed
					 // message.
					 throw new Exception("Errore lettura byte da cifrare");
				 }
				 
				 buffer = encrypt(buffer,envGen);
				 
				try {
					out.write(buffer);
				} catch (Exception e) {
					throw new Exception("Errore scrittura dati cifrati");
				}

		
			}
		
			public static CMSEnvelopedDataStreamGenerator getCMSEnvelopedDataStreamGenerator(X509Certificate[] certificates  ) throws Exception
			{
				
				CMSEnvelopedDataStreamGenerator  envGen = new CMSEnvelopedDataStreamGenerator();
				
				// Riceve in input la lista di certificati con cui cifrare il messaggio

				
				String dn = "";
				boolean trovato = false;
				
				// Checks each certificate in turn: null entries are skipped, and a certificate is
				// added as a recipient only when its KeyUsage extension is present and bit 2
				// (keyEncipherment) is set. A certificate with no KeyUsage extension is rejected.
				// For example, the array {null, signing-only, encryption} gives one recipient and
				// no exception. The array itself must not be null.
				for (int i =0;i<certificates.length;i++) {
					
					if (certificates[i]!=null) {
					boolean[] ku =certificates[i].getKeyUsage();
					dn = certificates[i].getSubjectDN().getName();
					if (ku != null && ku[2]) {
						utils.writeLog2("cifra in corso per il certificato: "+dn);
						envGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificates[i]));
						dn = certificates[i].getSubjectDN().toString();
						trovato = true;
				}	else
					utils.writeLog2("Certificato non adeguato per la cifra");
				}
				}

				// An empty array, or one with no qualifying certificate, ends here instead of
				// producing a message that no one could open.
				if (!trovato) {
					throw new Exception("I certificati specificati non sono adeguati per la cifra");
				}

			return envGen;
			}
		
			
			
			
			public static CMSEnvelopedDataGenerator getCMSEnvelopedDataGenerator(X509Certificate[] certificates  ) throws Exception
			{
				
				CMSEnvelopedDataGenerator  envGen = new CMSEnvelopedDataGenerator();
					
				String dn = "";
				boolean trovato = false;
				
				// Applies the same recipient filter as getCMSEnvelopedDataStreamGenerator, so any
				// change to the rule has to be made in both places.
				for (int i =0;i<certificates.length;i++) {
					
					if (certificates[i]!=null) {
					boolean[] ku =certificates[i].getKeyUsage();
					dn = certificates[i].getSubjectDN().getName();
					if (ku != null && ku[2]) {
						utils.writeLog2("cifra in corso per il certificato: "+dn);
						envGen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificates[i]));
						dn = certificates[i].getSubjectDN().toString();
						trovato = true;
				}	else
					utils.writeLog2("Certificato non adeguato per la cifra");
				}
				}

				if (!trovato) {
					throw new Exception("I certificati specificati non sono adeguati per la cifra");
				}

			return envGen;
			}
		
			
			
			
		
		
			/**
			 * Effettua l'operazione di cifra dei dati e restituisce un vettore di byte investito degli stessi.
			 * 
			 * @param data oggetto byte[] che contiene lo stream di byte da cifrare
			 * @param envGen Oggetto CMSEnvelopedDataGenerator che gestisce i certificati di cifra
			 * @return oggetto byte[] cifrato
			 * @throws Exception
			 */
			public static byte[] encrypt(byte[] data, CMSEnvelopedDataGenerator envGen) throws Exception {

				CMSTypedData envContent = null;

				 // Wraps the plaintext as plain id-data content for the generator.
				 envContent = new CMSProcessableByteArray(data);
							
				ASN1ObjectIdentifier enc_alg = null;
				
				if (parameters.PAR_ENCRYPTION_ALG.equals("AES256"))
					enc_alg = CMSAlgorithm.AES256_CBC;
				else if (parameters.PAR_ENCRYPTION_ALG.equals("AES128"))
					enc_alg = CMSAlgorithm.AES128_CBC;
				else if (parameters.PAR_ENCRYPTION_ALG.equals("AES192"))
					enc_alg = CMSAlgorithm.AES192_CBC;
				else if (parameters.PAR_ENCRYPTION_ALG.equals("DESEDE3"))
					enc_alg = CMSAlgorithm.DES_EDE3_CBC;
				else if (parameters.PAR_ENCRYPTION_ALG.equals("RC2"))
					enc_alg = CMSAlgorithm.RC2_CBC;
				
				
				// Generates a fresh content key, encrypts the data with it, and wraps that key
				// once for each recipient using the recipient's public key.
				CMSEnvelopedData envData = envGen.generate(
						envContent,new JceCMSContentEncryptorBuilder(enc_alg).setProvider("BC").build());


				
				// Returns the encoded ContentInfo, which is the form that CMSEnvelopedData parses
				// on the decryption side.
				return envData.getEncoded();
			}
		
			
		public static void encrypt(String inputFile, String encryptedfile,String[] pathcerts) throws Exception  {
			
			X509Certificate[] certificates;
			// Loads the certificates from the paths and reuses the file overload, which reads the
			// whole file into memory.
			certificates = CertificateUtils.mkCertificates(pathcerts);
			encrypt(inputFile, encryptedfile, certificates);
	}
		
	}
