package evvalio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataParser;
import org.bouncycastle.cms.CMSTypedStream;
import org.bouncycastle.cms.KeyTransRecipientInformation;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipient;

import utility.Base64;

/**
 * Classe di gestione generica della decifra di dati. Puo' operare su sorgenti dati di vario genere.
 *
 *
 */
public class decrypterutil {

		/**
		 * Fallback vault used by the methods here when their vault argument is null; set through
		 * setVault.
		 */
		static Vault _vault = null;
		static Vault _vault_verify = null;
		public static String providerName = "";
		/**
		 * When null, the recipient key is unwrapped through the default provider lookup; when set,
		 * through this provider.
		 */
		public static Provider provider = null;
		
		
		public static void setVault(Vault v) {
			_vault = v;
		}
		

		
		public static void setProviderName(String provider) {
			providerName = provider;
		}
		
		public static void setProvider(Provider _provider) {
			provider = _provider;
		}
		
		
	/**
	 * Effettua la decifra verificando se il dato era destinato al titolare
	 * della chiave di  cifra descritta nel keystore, con la password contenuta
	 * nella classe vault
	 *
	 * @param file_cifrato contiene i dati da decifrare
	 * @param file_decifrato contiene i dati decifrati
	 * @param vault descrive il keystore e la password di accesso
	 * @param cert destinazione dove verra' riportato il certificato che e' stato usato per decifrare i dati
	 */
	 public static void desecure(String file_cifrato, String file_decifrato,Vault vault,X509Certificate[] cert) throws Exception {

		 // Any failure is rethrown wrapped in a plain Exception, and close errors are ignored.
		 FileInputStream in  = new FileInputStream(file_cifrato);
		 FileOutputStream out = new FileOutputStream(file_decifrato);
		 try {
			 desecure(in,out,vault,cert);
		 } catch (Exception e) {throw new Exception(e);} finally {
			 try { if (in!=null) in.close();} catch (Exception exc) {}
			 try { if (out!=null) out.close();} catch (Exception ex)  {}
		 }
	 }


	 
	 
	 
		/**
		 * Effettua la decifra verificando se il dato era destinato al titolare
		 * della chiave di  cifra descritta nel keystore, con la password contenuta
		 * nella classe vault
		 *
		 * @param to_decrypt contiene i dati da decifrare
		 * @param decrypted contiene i dati decifrati
		 * @param vault descrive il keystore e la password di accesso
		 */
		 public static void desecure(String to_decrypt, String decrypted, Vault vault) throws Exception {

			 // Same as the overload above, without reporting the certificate used.
			 FileInputStream in  = new FileInputStream(to_decrypt);
			 FileOutputStream out = new FileOutputStream(decrypted);
			 try {
				 desecure(in,out,vault,null);
			 } catch (Exception e) {throw new Exception(e);} finally {
				 try { if (in!=null) in.close();} catch (Exception exc) {}
				 try { if (out!=null) out.close();} catch (Exception ex)  {}
			 }
		 }
		 

 	 
	 
	/**
	 * Costruisce il plaintext di un contenuto in chiaro a partire
	 * da un messaggio CMS cifrato, utilizzando
	 * la chiave descritta dal vault
	 * @param to_decrypt file di input
	 * @param decrypted file di output che contiene i dati decifrati
	 * @param vault contiene il keystore e la password di accesso
	 */
		 public static void desecureLargeData(String to_decrypt, String decrypted, Vault vault, X509Certificate[] cert,int ku) throws Exception {
			 
		  // Failures are wrapped in a plain Exception, and both files are closed with close errors
		  // ignored.
		  FileInputStream fis = new FileInputStream(to_decrypt);
		  FileOutputStream fos = new FileOutputStream(decrypted);
		  try {
			  desecureLargeData(fis,fos,vault,cert,ku);
		  } catch (Exception e) {
			  
			  throw new Exception(e);
		  } finally {
			  try { if (fis!=null) fis.close();} catch (Exception ex) {}
			  try { if (fos!=null) fos.close();} catch (Exception ex) {}
		  }

			 
		 }
		 
		 
			 public static void desecureLargeData(String to_decrypt, String decrypted, Vault vault, X509Certificate[] cert) throws Exception {
				 
			  FileInputStream fis = new FileInputStream(to_decrypt);
			  FileOutputStream fos = new FileOutputStream(decrypted);
			  try {
				  desecureLargeData(fis,fos,vault,cert);
			  } catch (Exception e) {
				  
				  throw new Exception(e);
			  } finally {
				  try { if (fis!=null) fis.close();} catch (Exception ex) {}
				  try { if (fos!=null) fos.close();} catch (Exception ex) {}
			  }

				 
			 }
		 
		    
		 
		 
			/**
			 * Non effettua alcuna operazione.
			 */
			 public static void desecureLargeData(InputStream to_decrypt, OutputStream decrypted, Vault vault,int keyusage) throws Exception {
				 
			 }
			 
			 
			 

				/**
				 * Effettua la decifra verificando se il dato era destinato al titolare
				 * della chiave di  cifra descritta nel keystore, con la password contenuta
				 * nella classe vault
				 *
				 * @param to_decrypt contiene i dati da decifrare
				 * @param decrypted contiene i dati decifrati
				 * @param vault descrive il keystore e la password di accesso
				 * @param cert destinazione dove verra' riportato il certificato che e' stato usato per decifrare i dati
				 */
				 public static void desecureLargeData(InputStream to_decrypt, OutputStream decrypted, Vault vault, X509Certificate[] cert) throws Exception {
					 
				// Key index 2 is the default used by every overload here that takes no index.
				desecureLargeData(to_decrypt,decrypted,vault,cert,2);
				 }
			 

			 
				/**
				 * Effettua la decifra verificando se il dato era destinato al titolare
				 * della chiave di  cifra descritta nel keystore, con la password contenuta
				 * nella classe vault
				 *
				 * @param to_decrypt contiene i dati da decifrare
				 * @param decrypted contiene i dati decifrati
				 * @param vault descrive il keystore e la password di accesso
				 * @param cert destinazione dove verra' riportato il certificato che e' stato usato per decifrare i dati
				 * @param ku indice della chiave nel vault
				 */
				 public static void desecureLargeData(InputStream to_decrypt, OutputStream decrypted, Vault vault, X509Certificate[] cert,int ku) throws Exception {
					 

					 PrivateKey privatekey = null;
					 X509Certificate certificato = null;
					 boolean trovato = false;
				
					// reperimento del token delle chiavi private
					 if (vault==null) {
						 privatekey = _vault.getPrivateKey(ku);
						 certificato = _vault.getCertificate(ku);
					 } else {
						 
						 privatekey = vault.getPrivateKey(ku);
						 certificato = vault.getCertificate(ku);
					 }
						
						

					 
					 // cert[0] is filled only for a non-empty array and a certificate found in the
					 // vault. This happens before the key is checked, so it can be set even when
					 // decryption fails.
					 if (cert!=null) {

						 
						 if (certificato!=null)
							 if (cert.length>0)
								 	cert[0] = certificato;

						 utils.writeLog4("Sto verificando se la chiave di decifratura relativa al certificato di cifra e' buono: " +(certificato!=null ? certificato.getSubjectDN() : null));
					 } else {
						 utils.writeLog4("Non e' stato individuato alcun certificato di cifra");
					 }
					 

					 // Checked before parsing, so a missing key fails without reading the input.
					 if (privatekey==null) {
						 throw new Exception("Chiave di cifra non trovata");
					 }
					 
					 
					 
				
				 // The parser reads the envelope as it goes, so content reaches the output without
				 // being held in memory. The output stream is left open for the caller to close.
				 CMSEnvelopedDataParser ep = new CMSEnvelopedDataParser(to_decrypt);
				// Destinatari
				 RecipientInformationStore recipients = ep.getRecipientInfos();

				Collection c = recipients.getRecipients();

				// Every recipient is tried with the same private key. The first whose content
				// stream opens is copied out in full, and the loop stops. Failing recipients are
				// logged and skipped. With no recipients at all, trovato stays false.
				for (Iterator it = c.iterator(); it.hasNext();)
				{

					 
					 
					RecipientInformation recipient = (RecipientInformation)it.next();
					CMSTypedStream recData = null;
					JceKeyTransRecipient jce = null;
					if (privatekey==null) {
						utils.writeLog2("Non e' stato possibile trovare la chiave privata di decifratura");
						continue;
					}
					// The content cipher always comes from the provider named BC, which must be
					// registered, whichever provider unwraps the key.
					if (provider==null) {
						jce = new JceKeyTransEnvelopedRecipient(privatekey);
						jce.setContentProvider("BC");
					} else {
						  jce = new JceKeyTransEnvelopedRecipient(privatekey);
						jce.setProvider(provider);
						jce.setContentProvider("BC");
					}
					// A wrong key fails here, before any byte is written, so the failure only
					// moves on to the next recipient.
					try {

						recData = recipient.getContentStream(jce);
						trovato = true;
					} catch (Exception e) { 
						e.printStackTrace();
						utils.writeLog3("Decifratura non riuscita per "+recipient.getRID().toString());
						continue;}

					int nread;


					byte [] data_b = new byte[parameters.PAR_STREAMBUFFERSIZE];
					long totdata = 0; 		// numero di byte (dati veri e propri)

					nread    = 0;


					InputStream is = null;
					is = recData.getContentStream();
					// An error while reading aborts the whole call, and bytes already written stay
					// in the output.
					try {
						
						// Reading stops on a read returning 0 or -1.
						while ((nread = is.read(data_b))>0) {
							totdata+=nread;

							// Scrive sul file il suo contenuto
							decrypted.write(data_b,0,nread);
							



						}

						
						

					} 
					   catch (Exception error) {

						utils.writeLog4("Errore decifratura per " + recipient.getRID());

						throw new Exception(error);

					}
					 finally {
						 // chiude lo stream di input
						try { if (is!=null) is.close();} catch (Exception ex) {}

						 }
					break;
				}
				
				// Also reached when the message has no recipients.
				if (!trovato) {
					throw new Exception("Chiave di decifratura errata ");
				}
				
				utils.writeLog4("Chiave di decifratura corretta");


				 
			 }
			 
			 


	 
	/**
	 * Effettua la decifra verificando se il dato era destinato al titolare
	 * della chiave di  cifra descritta nel keystore, con la password contenuta
	 * nella classe vault
	 *
	 * @param data contiene i dati da decifrare
	 * @param vault descrive il keystore e la password di accesso
	 * @return i dati decifrati
	 */
	public static byte[] desecure(InputStream data, Vault vault) throws Exception {
		PrivateKey privatekey = null;
			//reperimento chiave di decifra
		 		
		if (vault==null) {
			 // Key index 2, as in the other overloads without an index.
			 privatekey = _vault.getPrivateKey(2);
		 } else {
			 
			 privatekey = vault.getPrivateKey(2);
		 }

		if (privatekey==null) {
			 throw new Exception("Chiave di cifra non trovata");
		}	 

			// Lettura della struttura cifrata
		CMSEnvelopedData ced = new CMSEnvelopedData(data);


		Collection recip = ced.getRecipientInfos().getRecipients();

		Iterator it = recip.iterator();

		KeyTransRecipientInformation rinfo = null;



		byte[] contents = null;
		boolean trovato = false;


		while (it.hasNext()) {

			// Every recipient must be a key transport recipient. Any other kind makes this cast
			// throw out of the method, outside the try below.
			rinfo = (KeyTransRecipientInformation)it.next();

			JceKeyTransRecipient jce = null;

			try {

				if (provider==null) 
					jce = new JceKeyTransEnvelopedRecipient(privatekey);
				else
						jce = new JceKeyTransEnvelopedRecipient(privatekey).setProvider(provider);
				

				contents = rinfo.getContent(jce);

				utils.writeLog2("Decifratura riuscita per " + rinfo.getRID());

				trovato = true;
				break;
			}

			catch (Exception error) {
				// Any failure, a wrong key included, silently moves on to the next recipient.
				continue;
			}
		}
		
		if (!trovato) {
			throw new Exception("Chiave di decifratura errata");
		}

		return contents;

	}

	/**
	 * Effettua la decifra verificando se il dato era destinato al titolare
	 * della chiave di  cifra descritta nel keystore, con la password contenuta
	 * nella classe vault
	 *
	 * @param infile file di input
	 * @param outfile file di output
	 */
	public static void desecure(InputStream infile, OutputStream outfile, Vault vault, X509Certificate[] cert) throws Exception {



		X509Certificate x509 = null;
		
		if (vault==null) {
			 x509 = _vault.getCertificate(2);
		 } else {
			 
			 x509 = vault.getCertificate(2);
		 }

		// A non-null cert must have at least one element. An existing cert[0] is kept; otherwise
		// the vault certificate at index 2 is stored. This happens before decryption, so it is set
		// even when decryption fails.
		if (cert!=null)
			if (cert[0] == null) {
				cert[0] = CertificateUtils.makeX509Cert(x509.getEncoded()); // assegna il certificato che ha decifrato i dati
			}


		byte[] decryptedData = desecure(infile, vault);



		// With a null outfile the data is decrypted and dropped. Otherwise the output is closed
		// here, so the caller cannot append to it.
		if (outfile != null) {
			outfile.write(decryptedData);
			outfile.close(); // chiude il file di output
		}

	}

	


	

	 


	 
	 
	 /**
		 * Codice per la decifratura. Utilizza l'alogoritmo DESede (noto anche come TripleDES), utilizzato in modalita'
		 * <code>CBC/PKCS5Padding</code> con un vettore di inizializzazione contenuto in 8 byte iniziali
		 * nel buffer di input
		 * @param key chiave di lunghzza 192 bit utilizzata per la decifratura
		 * @param value dato da decifrare
		 * @return il dato decifrato
		 */
		public static String doDecipher(String key, String value) {
		    // The key bytes come from the platform default charset, so the same string can give
		    // another key on another platform.
		    return doDecipher(key.getBytes(), value);
		}


		/**
		 * Codice per la decifratura. Utilizza l'alogoritmo DESede (noto anche come TripleDES), utilizzato in modalita'
		 * <code>CBC/PKCS5Padding</code> con un vettore di inizializzazione contenuto in 8 byte iniziali
		 * @param key chiave di lunghzza 192 bit utilizzata per la decifratura
		 * @param value dato da decifrare
		 * @return il dato decifrato
		 */
		public static String doDecipher(byte[] key, String value) {

		    // With a null key nothing is decrypted, and the Base64-decoded text is returned.
		    if(key != null) {
		      try {
		        String algorithm = "DESede";
		        // The key must hold at least 24 bytes. Only the first 24 are used, and fewer make
		        // this throw.
		        DESedeKeySpec desKeySpec = new DESedeKeySpec(key);
		        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
		        SecretKey desKey = keyFac.generateSecret(desKeySpec);
		        Cipher pbeCipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
		        // The decoded layout is an 8-byte IV followed by the ciphertext. For example, 40
		        // decoded bytes give the IV and 32 bytes (4 blocks) of ciphertext. Once 1 to 8
		        // padding bytes are removed, that yields 24 to 31 bytes of plaintext.
		        byte[] data = Base64.decode(value, 8);
		        // Fewer than 8 decoded bytes make this throw.
		        IvParameterSpec ivSpec = new IvParameterSpec(data,0,8);

		        // Stacca i primi 8 bytes che sono l'initialization vector
		        byte[] padded = new byte[data.length-8];
		        System.arraycopy(data,8,padded,0,padded.length);
		        pbeCipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
		        byte[] ciphertext = pbeCipher.doFinal(padded);
		        // The plaintext bytes become text through the platform default charset.
		        value = new String(ciphertext);
		      } catch(Exception err) {
		          // Every failure becomes a RuntimeException carrying only the message; the
		          // original cause is not kept.
		          throw new RuntimeException(err.getMessage());
		      }
		    } else {
		        value = new String(Base64.decode(value, 8));
		    }
		    return value;
		 }

		/**
		 * Codice per la decifratura. Utilizza l'alogoritmo DESede (noto anche come TripleDES), utilizzato in modalita'
		 * <code>CBC/PKCS5Padding</code> con un vettore di inizializzazione contenuto in 8 byte iniziali
		 * @param key chiave di lunghzza 192 bit utilizzata per la decifratura
		 * @param data dato da decifrare
		 * @return il dato decifrato
		 */
		public static byte[] doDecipher(byte[] key, byte[] data) {

			// Returns null for a null key. Otherwise data must start with the 8-byte IV, as in the
			// String variant.
			byte[] value = null;
			byte[] ciphertext = null;
		    if(key != null) {
		      try {
		        String algorithm = "DESede";
		        DESedeKeySpec desKeySpec = new DESedeKeySpec(key);
		        SecretKeyFactory keyFac = SecretKeyFactory.getInstance(algorithm);
		        SecretKey desKey = keyFac.generateSecret(desKeySpec);
		        Cipher pbeCipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
		        IvParameterSpec ivSpec = new IvParameterSpec(data,0,8);

		        // Stacca i primi 8 bytes che sono l'initialization vector
		        byte[] padded = new byte[data.length-8];
		        System.arraycopy(data,8,padded,0,padded.length);
		        pbeCipher.init(Cipher.DECRYPT_MODE, desKey, ivSpec);
		        ciphertext = pbeCipher.doFinal(padded);
		        value = ciphertext;
		      } catch(Exception err) {
		          throw new RuntimeException(err.getMessage());
		      }
		    }
		    return value;
		 }
		
		
		
	}
