/*
 * Builds, extends and trims CMS/PKCS#7 signed envelopes with Bouncy Castle, using keys and
 * certificates taken from Vault objects. Every signing entry point goes through
 * prepareCMSGenerator. It picks each signer's certificate and private key from the supplied
 * vaults, or from the static default vault when none is given, adds one SignerInfo generator per
 * key through addSignerCMSGenerator, and attaches the collected certificates. The prepared
 * generator then signs a file, a stream or an in-memory buffer. The static vault and provider are
 * shared by all calls, so setVault must come before any signing that relies on the default vault,
 * and lookups and algorithm choice also read flags from parameters.
 */
package evvalio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertStore;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

public class signerutil {
	// attributi privati
	private static Vault _vault = null;
	/**
	 * Set by setProviderName together with the copy held by countersignerutil.
	 */
	private static String providerName = "";
	/**
	 * JCA provider passed to JcaContentSignerBuilder in addSignerCMSGenerator; while it is null,
	 * the builder resolves algorithms through the default provider lookup.
	 */
	private static Provider provider = null;

	/**
	 * Package-level accessor for the provider used when content signers are built.
	 */
	static Provider getProvider() {
		return provider;
	}

	public static void setProvider(Provider provider) {
	}

	/**
	 * Sets the default vault that prepareCMSGenerator uses when no usable vault array is given,
	 * and forwards the same vault to countersigner so both kinds of signature draw on one key
	 * source.
	 */
	public static void setVault(Vault ptr_vault) {
		_vault = ptr_vault;
		countersigner.setVault(ptr_vault);
	}

	/**
	 * Stores the provider name and forwards it to countersignerutil so the two classes stay in
	 * step.
	 */
	public static void setProviderName(String provider) {
		providerName = provider;
		countersignerutil.setProviderName(provider);
	}

	/**
	 * Signs a file on disk with a buffered generator: the content is read through
	 * CMSProcessableFile, embedded in the envelope (encapsulate flag true), and the DER encoding
	 * is written to outputFile. The generator is prepared first, so a missing key or certificate
	 * fails before the input file is even checked.
	 */
	public static CMSSignedData sign(String inputFile, String outputFile,
			Vault[] ptr_vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path) throws Exception {

		CMSSignedData signedData = null;
		FileOutputStream out = null;
		CMSSignedDataGenerator signGen = prepareCMSSignedDataGenerator(
				ptr_vaults, signer_cert, cert_path);

		File f = new File(inputFile);
		try {
			// Explicit check so that a missing input gives a message naming the path, rather than
			// a failure deep inside the generator.
			if (f.exists() == false) {
				throw new Exception("File not found: " + inputFile);
			}
			CMSTypedData content = new CMSProcessableFile(f);
			signedData = signGen.generate(content, true);
			out = new FileOutputStream(outputFile);
			byte[] data = signedData.getEncoded();
			out.write(data);
		}
		// ERRORE
		catch (Exception z) {
			throw z;
		}
		// IN ogni caso chiudo gli stream
		finally {
			try {
				// Close failures are swallowed so they cannot replace the exception raised in the
				// try block.
				out.close();
			} catch (Exception q) {
			}
		}
		return signedData;

	}

	/**
	 * Signs with the default vault: null vaults, signer slots and chain make prepareCMSGenerator
	 * fall back to _vault and parameters. The input stream is opened first, so a missing input
	 * throws before the output file is created.
	 */
	public static CMSSignedData sign(String file_da_firmare, String file_firmato)
			throws Exception {
		CMSSignedData signedData = null;
		FileInputStream is = null;
		FileOutputStream os = null;
		// Accede al file da firmare
		is = new FileInputStream(file_da_firmare);
		os = new FileOutputStream(file_firmato);

		try {
			// Chiamo il metodo che permette di implementare la firma
			signedData = signerutil.sign(is, os, null, null, null);
		} catch (Exception e) {
			throw e;
		} finally {
			// Each close has its own try, so a failure closing the input still lets the output be
			// closed.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception s) {
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception s) {
			}
		}

		return signedData;
	}

	/**
	 * Same default-vault signing as the two-argument form, delegating to the stream variant, which
	 * closes the output after writing.
	 */
	public static CMSSignedData sign(String file_da_firmare, String file_firmato,
			String dir_cert_path) throws Exception {
		FileInputStream is = null;
		FileOutputStream os = null;
		is = new FileInputStream(file_da_firmare);
		os = new FileOutputStream(file_firmato);
		CMSSignedData signedData = signerutil.sign(is, os, null, null, null);
		return (signedData);
	}

	/**
	 * Registers one SignerInfo generator for cert and pk on either kind of Bouncy Castle
	 * generator. PAR_SIGNASCADES "1" wins and gives SHA256withRSA with a CAdES signed-attribute
	 * table. Otherwise PAR_SHAALGORITHM "1" gives SHA1withRSA, and any other combination gives
	 * plain SHA256withRSA. Example: with both flags "1", the result is the CAdES SHA-256 signer,
	 * not SHA-1. A generator of any other type gets no signer.
	 */
	public static CMSSignedGenerator addSignerCMSGenerator(
			CMSSignedGenerator signGen, X509Certificate cert, PrivateKey pk)
			throws Exception {
		// The SHA-256 signer is built before the branches because two of the three paths use it.
		ContentSigner sha256Signer = null;
		if (provider == null) {
			sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").build(pk);
		} else {
			sha256Signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(
					provider).build(pk);
		}

		// Digest calculators come from the default JCA lookup here, independent of the provider
		// field.
		JcaSignerInfoGeneratorBuilder genBuild = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().build());
		// se specificato nei parametri firma con Cades
		if (parameters.PAR_SIGNASCADES.equals("1")) {
			// Default signed attributes are extended with the table that
			// CADESUtils.addSigningCertificatev2 returns for this certificate.
			CMSAttributeTableGenerator attrGen = new DefaultSignedAttributeTableGenerator(
					CADESUtils.addSigningCertificatev2(cert, null));
			genBuild.setSignedAttributeGenerator(attrGen);
			// se la firma e' stata creata con il
			// "CMSSignedDataStreamGenerator"
			if (signGen instanceof CMSSignedDataStreamGenerator) {
				((CMSSignedDataStreamGenerator) signGen)
						.addSignerInfoGenerator(genBuild.build(sha256Signer, cert));
			}
			// se la firma e' stata creata con il "CMSSignedDataGenerator
			else if (signGen instanceof CMSSignedDataGenerator) {
				((CMSSignedDataGenerator) signGen).addSignerInfoGenerator(genBuild
						.build(sha256Signer, cert));
			}
		}
		// se specificato nei parametri firma con algoritmo Sha1
		else if (parameters.PAR_SHAALGORITHM.equals("1")) {
			ContentSigner sha1Signer = null;
			if (provider == null) {
				sha1Signer = new JcaContentSignerBuilder("SHA1withRSA").build(pk);
			} else {
				sha1Signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider(
						provider).build(pk);
			}
			if (signGen instanceof CMSSignedDataStreamGenerator) {
				((CMSSignedDataStreamGenerator) signGen)
						.addSignerInfoGenerator(genBuild.build(sha1Signer, cert));
			} else if (signGen instanceof CMSSignedDataGenerator) {
				((CMSSignedDataGenerator) signGen).addSignerInfoGenerator(genBuild
						.build(sha1Signer, cert));
			}
		}
		// altrimenti firma con Sha256
		else {
			if (signGen instanceof CMSSignedDataStreamGenerator) {
				((CMSSignedDataStreamGenerator) signGen)
						.addSignerInfoGenerator(genBuild.build(sha256Signer, cert));
			}
			// se la firma e' stata creata con il "CMSSignedDataGenerator
			else if (signGen instanceof CMSSignedDataGenerator) {
				((CMSSignedDataGenerator) signGen).addSignerInfoGenerator(genBuild
						.build(sha256Signer, cert));
			}
		}
		return signGen;
	}

	/**
	 * Shared preparation for both generator kinds: chooses the signer keys, adds one signer per
	 * key and attaches certificates. Without a usable first vault it takes one key from _vault;
	 * otherwise it takes one key per entry of ptr_vaults, in order. signer_cert, when given,
	 * receives the certificates actually used so callers can reuse them. cert_path entries follow
	 * the signer certificates in the attached store.
	 */
	public static CMSSignedGenerator prepareCMSGenerator(
			CMSSignedGenerator signGen, Vault[] ptr_vaults,
			X509Certificate[] signer_cert, X509Certificate[] cert_path)
			throws Exception {
		X509Certificate cert = null;
		PrivateKey pk = null;
		ArrayList certList = new ArrayList();

		// Only the first element decides: a null ptr_vaults[0] switches to the default vault even
		// if later entries are set.
		boolean Vault_specificato = true;
		// Verifico se e' stato passato un elenco di vault
		// valido, rappresentato dal primo vault
		if (ptr_vaults != null) {
			if (ptr_vaults[0] == null) {
				Vault_specificato = false;
			}
		} else {
			Vault_specificato = false;
		}

		if (Vault_specificato == false) {
			// Controllo se nel vault di default esiste una chiave di firma
			// con l'alias
			// Se esiste l'alias vado a vedere se posso
			// prendere il certificato su quell'alias
			if ((parameters.PAR_ALIAS_FIRMA != null)
					&& (!parameters.PAR_ALIAS_FIRMA.equals(""))) {
				// A non-empty PAR_ALIAS_FIRMA narrows the lookup to that alias; otherwise the
				// match is made by the key usage in PAR_KEYUSAGEALLOWED alone. PAR_KEYUSAGEALLOWED
				// must parse as an integer, or new Integer throws NumberFormatException.
				cert = _vault.getCertificate(
						(new Integer(parameters.PAR_KEYUSAGEALLOWED)).intValue(),
						parameters.PAR_ALIAS_FIRMA);
			} else {
				// Controllo se esiste un certificato con quel
				// keyusage
				cert = _vault.getCertificate((new Integer(parameters.PAR_KEYUSAGEALLOWED))
						.intValue());
			}
			if (cert == null) {
				throw new Exception(
						"Non e' stato possibile trovare il certificato di firma nel vault di default");
			}
			if ((parameters.PAR_ALIAS_FIRMA != null)
					&& (!parameters.PAR_ALIAS_FIRMA.equals(""))) {
				pk = _vault.getPrivateKey(
						(new Integer(parameters.PAR_KEYUSAGEALLOWED)).intValue(),
						parameters.PAR_ALIAS_FIRMA);
			} else {
				pk = _vault.getPrivateKey((new Integer(
						parameters.PAR_KEYUSAGEALLOWED)).intValue());

			}
			// Checked before signing, so no signer is added without a private key.
			if (pk == null) {
				throw new Exception("Key usage non trovato nel vault di default");
			}

			if (pk != null) {
				// In this default-vault path the signer is added first and the expiry check below
				// runs only when the caller passed a signer_cert array. A failed check still
				// throws, so the generator never reaches the caller.
				signGen = addSignerCMSGenerator(signGen, cert, pk);
				// The certificate is rebuilt from its DER encoding through
				// CertificateUtils.makeX509Cert before it is stored in the list and handed back to
				// the caller.
				cert = CertificateUtils.makeX509Cert(cert.getEncoded());
				certList.add(cert);
				if (signer_cert != null) {
					// Se non e' ammessa la firma con certificato scaduto
					// verifico la validita' del certificato
					if (parameters.PAR_FIRMASCADUTO.equals("0")) {
						// With PAR_FIRMASCADUTO "0", any non-zero result from
						// CertificateUtils.IsCertvalid counts as not valid; any other value of
						// that flag skips the check.
						if (CertificateUtils.IsCertvalid(cert) != 0) {
							throw new Exception(
									"Impossibile firmare con certificato non valido");
						}
					}
					// An empty signer_cert array is accepted and simply receives nothing.
					if (signer_cert.length > 0) {
						signer_cert[0] = cert;
					}
				}
			}

		}
		// Per-vault path: each vault must yield a certificate, otherwise an exception propagates
		// and the whole preparation fails, including the signers already added for earlier vaults.
		if ((ptr_vaults != null) && (ptr_vaults[0] != null)) {
			int size = ptr_vaults.length;
			for (int i = 0; i < size; i++) {
				// Controllo se in tale vault esiste
				// Un certificato da firmare
				// Se esiste l'alias vado a vedere se posso
				// prendere il certificato su quell'alias
				cert = null;
				try {
					if ((parameters.PAR_ALIAS_FIRMA != null)
							&& (!parameters.PAR_ALIAS_FIRMA.equals(""))) {
						cert = ptr_vaults[i].getCertificate(
								(new Integer(parameters.PAR_KEYUSAGEALLOWED)).intValue(),
								parameters.PAR_ALIAS_FIRMA);

					} else {
						// Controllo se esiste un certificato con quel
						// keyusage
						cert = ptr_vaults[i].getCertificate((new Integer(
								parameters.PAR_KEYUSAGEALLOWED)).intValue());
					}
				} catch (Exception z) {
					// Lookup failures are only logged with the vault index; the null check that
					// follows turns them into a single error.
					utils.writeLog1("Certificato di firma " + i + " non trovato");
				}

				if (cert == null) {
					throw new Exception("Non e' stato possibile trovare il certificato di firma");
				}
				// Se non e' ammessa la firma con certificato scaduto
				// verifico la validita' del certificato
				if (parameters.PAR_FIRMASCADUTO.equals("0")) {
					// Here the expiry check runs before the signer is added, whether or not
					// signer_cert was passed.
					if (CertificateUtils.IsCertvalid(cert) != 0) {
						throw new Exception("Impossibile firmare con certificato non valido");
					}
				}
				if ((parameters.PAR_ALIAS_FIRMA != null)
						&& (!parameters.PAR_ALIAS_FIRMA.equals(""))) {
					pk = ptr_vaults[i].getPrivateKey(
							(new Integer(parameters.PAR_KEYUSAGEALLOWED)).intValue(),
							parameters.PAR_ALIAS_FIRMA);
				} else {
					pk = ptr_vaults[i].getPrivateKey((new Integer(
							parameters.PAR_KEYUSAGEALLOWED)).intValue());
				}

				signGen = addSignerCMSGenerator(signGen, cert, pk);
				cert = CertificateUtils.makeX509Cert(cert.getEncoded());
				certList.add(cert);
				// Slots the caller already filled are left alone; signer_cert[i] pairs with
				// ptr_vaults[i].
				if ((signer_cert != null) && (signer_cert[i] == null)) {
					signer_cert[i] = cert;
				}

			}
		}

		// Chain certificates are appended after all signer certificates, in the order given.
		if (cert_path != null) {
			for (int k = 0; k < cert_path.length; k++) {
				certList.add(cert_path[k]);
			}
		}

		// All gathered certificates go into the envelope's certificate set through a JcaCertStore.
		Store st = new JcaCertStore(certList);
		signGen.addCertificates(st);
		return signGen;
	}

	/**
	 * Same preparation on a streaming generator; the cast holds because prepareCMSGenerator
	 * returns the generator it was given.
	 */
	public static CMSSignedDataStreamGenerator prepareCMSSignedDataStreamGenerator(
			Vault[] ptr_vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path) throws Exception {
		CMSSignedDataStreamGenerator signGen = new CMSSignedDataStreamGenerator();
		signGen = (CMSSignedDataStreamGenerator) prepareCMSGenerator(signGen,
				ptr_vaults, signer_cert, cert_path);
		return signGen;

	}

	/**
	 * File-path wrapper around the stream variant below.
	 */
	public static void streamSign(String inputFile, String p7mFile,
			Vault[] vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path, boolean encapsulated) throws Exception {
		FileInputStream fis = new FileInputStream(inputFile);
		FileOutputStream fos = new FileOutputStream(p7mFile);
		streamSign(fis, fos, vaults, signer_cert, cert_path, encapsulated);
		fis.close();
		fos.close();
	}

	/**
	 * Streams the input through the generator. open writes the envelope header to os, and each
	 * chunk is digested and, when encapsulated is true, copied into the envelope. Closing sigout
	 * then writes the SignerInfos; without that close the envelope is left truncated and carries
	 * no signatures.
	 */
	public static void streamSign(InputStream is, OutputStream os,
			Vault[] vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path, boolean encapsulated) throws Exception {
		CMSSignedDataStreamGenerator signGen = prepareCMSSignedDataStreamGenerator(
				vaults, signer_cert, cert_path);
		OutputStream sigout = signGen.open(os, encapsulated);
		// PAR_STREAMBUFFERSIZE must be positive, because reading into a zero-length array returns
		// 0 and the loop would never reach -1.
		byte[] data = new byte[parameters.PAR_STREAMBUFFERSIZE];
		int iread = 0;
		while ((iread = is.read(data)) != -1) {
			sigout.write(data, 0, iread);
		}
		sigout.close();
	}

	// ************************************************
	// Metodo pubblico per apporre la firma corrente sul file passato
	// ************************************************
	public static void addSignature(String p7mname, Vault[] ptr_vaults)
			throws Exception {
		// Adds a parallel signature to the envelope file in place, without logging.
		addSignature(p7mname, ptr_vaults, null);
	}

	// ************************************************
	// Metodo pubblico per apporre la firma loggandolo
	// ************************************************
	public static void addSignature(String p7mname, Vault[] ptr_vaults,
			PrintWriter out) throws Exception {
		// The whole envelope is read and the new signer added before the file is reopened for
		// writing, because opening the FileOutputStream truncates that same path.
		FileInputStream is = new FileInputStream(p7mname);
		CMSSignedData signedData = null;
		try {
			// Chiama il metodo che esegue la firma
			signedData = addSignature(is, ptr_vaults);
			// A PrintWriter, when given, gets one OK or ERRORE line per file; on error the
			// exception is then rethrown wrapped in a new Exception.
			if (out != null) {
				out.println(p7mname + "......." + "OK");
			}
		} catch (Exception e) {
			if (out != null) {
				out.println(p7mname + "......." + "ERRORE:" + e.getMessage());
			}
			throw new Exception(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception c) {
				}
			}
		}
		// Scrittura del file
		FileOutputStream fos = new FileOutputStream(p7mname);
		// The input stream is already closed at this point, so the file can be overwritten with
		// the extended envelope.
		if (signedData != null) {
			fos.write(signedData.getEncoded());
		}
		fos.close();
	}

	/**
	 * Parses the existing envelope from the stream through verifier.desecure and adds a signer to
	 * it.
	 */
	public static CMSSignedData addSignature(InputStream is, Vault[] ptr_vaults)
			throws Exception {
		CMSSignedData signature = verifier.desecure(is, null, true);
		return addSignature(signature, ptr_vaults);
	}

	// ************************************************
	// Metodo pubblico per apporre la firma
	// ************************************************
	public static CMSSignedData addSignature(CMSSignedData signedData,
			Vault[] ptr_vaults) throws Exception {
		// Adds signers from ptr_vaults, or from the default vault when that array gives no usable
		// vault, with no extra certificates.
		return addSignature(signedData, ptr_vaults, null);
	}

	/**
	 * Builds a JCA CertStore of the requested type from the envelope's certificates and CRLs.
	 * NoSuchAlgorithmException for an unknown store type passes through unchanged; any other
	 * failure is wrapped in a CMSException that carries the cause.
	 */
	public static CertStore getCertificatesAndCRLs(String type,
			CMSSignedData signedData) throws NoSuchAlgorithmException,
			CMSException {
		try {
			JcaCertStoreBuilder certStoreBuilder = new JcaCertStoreBuilder()
					.setType(type);

			certStoreBuilder.addCertificates(signedData.getCertificates());
			certStoreBuilder.addCRLs(signedData.getCRLs());

			return certStoreBuilder.build();
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (Exception e) {
			throw new CMSException("exception creating CertStore: "
					+ e.getMessage(), e);
		}
	}

	// ************************************************
	// Metodo pubblico per apporre la firma
	// ************************************************
	public static CMSSignedData addSignature(CMSSignedData signedData,
			Vault[] ptr_vaults, X509Certificate[] othercertificates)
			throws Exception {
		// Adds a parallel signature by signing the same encapsulated content with the new keys. It
		// then merges the new SignerInfos with the existing ones and rebuilds the certificate set
		// from the extra certificates, the new signer certificates and the certificates already in
		// the envelope.
		ArrayList certList = new ArrayList();
		CMSTypedData content = null;
		content = signedData.getSignedContent();
		SignerInformationStore signers = signedData.getSignerInfos();
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		// One slot per vault, or a single slot for the default vault, so prepareCMSGenerator can
		// report the certificates it used; three vaults give three slots.
		X509Certificate[] signer_cert = new X509Certificate[(ptr_vaults != null) ? ptr_vaults.length : 1];
		// Preparo il generatore
		signGen = prepareCMSSignedDataGenerator(ptr_vaults, signer_cert, null);

		if (othercertificates != null) {
			for (int j = 0; j < othercertificates.length; j++) {
				certList.add(othercertificates[j]);
			}
		}
		for (int i = 0; i < signer_cert.length; i++) {
			if (signer_cert[i] != null) {
				certList.add(signer_cert[i]);
			}
		}

		// An X509CertSelector with no criteria matches every certificate, so all certificates
		// already in the envelope are carried over.
		Store store = signedData.getCertificates();
		JcaCertStoreBuilder jcaStore = new JcaCertStoreBuilder();
		jcaStore.addCertificates(store);
		CertStore certstore = jcaStore.build();
		X509CertSelector sel = new X509CertSelector();
		certList.addAll(certstore.getCertificates(sel));

		Store st = new JcaCertStore(certList);
		// A temporary envelope over the same content; only its SignerInfos are kept.
		CMSSignedData sig2 = signGen.generate(content, true);
		Collection coll2 = sig2.getSignerInfos().getSigners();
		Collection coll1 = signers.getSigners();
		// The original signers are kept and the new ones are added to them before the store is
		// rebuilt.
		coll1.addAll(coll2);
		int count = coll1.size();
		SignerInformationStore sistore = new SignerInformationStore(coll1);
		// replaceSigners returns a new object, so the result must be reassigned; the certificate
		// replacement that follows works the same way.
		signedData = CMSSignedData.replaceSigners(signedData, sistore);
		// Assegno i nuovi certificati con quelli della nuova firma
		signedData = CMSSignedData.replaceCertificatesAndCRLs(signedData, st,
				null, null);

		return signedData;
	}

	/**
	 * Logs a signer's issuer, serial number and hex signature, then the same data for each
	 * countersignature attached to it.
	 */
	public static void printsignerInfo(SignerInformation signerinfo)
			throws Exception {
		SignerId id = signerinfo.getSID();
		BigInteger big = id.getSerialNumber();
		utils.writeLog2("***************Signer************");
		utils.writeLog2("            id: " + id.getIssuer());
		utils.writeLog2("            big: " + big);
		byte[] sig = signerinfo.getSignature();
		String hex = util.bytes2Hex(sig);
		utils.writeLog2("            signature: " + hex);
		SignerInformationStore store = signerinfo.getCounterSignatures();
		Collection coll = store.getSigners();
		Iterator it = coll.iterator();
		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation) it.next();
			id = signer.getSID();
			big = id.getSerialNumber();
			utils.writeLog2("***************Controfirma************");
			// For countersigners the whole SignerId is logged, not just its issuer.
			utils.writeLog2("            id: " + id);
			utils.writeLog2("            big: " + big);
			sig = signer.getSignature();
			hex = util.bytes2Hex(sig);
			utils.writeLog2("            signature: " + hex);
		}
	}

	/**
	 * Buffered counterpart of prepareCMSSignedDataStreamGenerator, used by the methods that build
	 * the whole envelope in memory.
	 */
	public static CMSSignedDataGenerator prepareCMSSignedDataGenerator(
			Vault[] ptr_vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path) throws Exception {
		CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
		signGen = (CMSSignedDataGenerator) prepareCMSGenerator(signGen,
				ptr_vaults, signer_cert, cert_path);
		return signGen;

	}

	// ************************************************
	// Metodo pubblico per firmare un inputStream
	// la busta viene prodotta in un outputStream
	// ************************************************
	public static CMSSignedData sign(InputStream is, OutputStream os)
			throws Exception {
		// Default-vault signing of a stream; the output is closed once the envelope is written.
		CMSSignedData signeddata = null;
		signeddata = sign(is, os, null, null, null);
		return signeddata;
	}

	// ************************************************
	// Metodo pubblico per firmare un inputStream
	// la busta viene prodotta in un outputStream
	// se viene passato il vettore di vaults utilizza quello
	// Per la generazione della busta
	// ************************************************
	public static CMSSignedData sign(InputStream is, OutputStream os,
			Vault[] ptr_vaults, X509Certificate[] signer_cert,
			X509Certificate[] cert_path) throws Exception {
		// Holds in memory the bytes that util.getBytesFromIs returns, signs them with
		// encapsulation and writes the DER encoding. os may be null, in which case the envelope is
		// only returned; otherwise os is closed after writing.
		CMSSignedDataGenerator signGen = prepareCMSSignedDataGenerator(ptr_vaults,
				signer_cert, cert_path);
		byte[] buffer = util.getBytesFromIs(is, 0);
		CMSTypedData content = new CMSProcessableByteArray(buffer);
		CMSSignedData signedData = null;
		signedData = signGen.generate(content, true);

		byte[] data = signedData.getEncoded();
		if (os != null) {
			os.write(data);
			os.close();
		}
		return signedData;
	}

	// Questo metodo rimuove la firma corrispondente al certificato
	// e ai byte di firma passati
	public static CMSSignedData rimuoviFirma(CMSSignedData signedData,
			X509Certificate searchCert, Vault[] ptr_vaults, byte[] firma)
			throws Exception {
		// Removes the top-level signers whose signature bytes, encoded issuer and serial number
		// all equal the given signature and certificate. The signature bytes tell apart several
		// signatures made with the same certificate. If nothing matches, the envelope comes back
		// unchanged.
		X509Certificate cert = null;
		ArrayList certList = new ArrayList();
		ArrayList signerList = new ArrayList();
		ArrayList certsList = new ArrayList();
		SignerInformationStore signers = signedData.getSignerInfos();
		Collection firmatari = signers.getSigners();
		Iterator it_firmemultiple = firmatari.iterator();
		SignerInformation si = null;
		SignerInformation si_eliminato = null;
		X509Certificate certificatoDaRimuovere = searchCert;
		String dnname = searchCert.getIssuerDN().toString();
		boolean trovato = false;
		boolean eliminato = false;
		// trovato is reset after each signer, so every matching signer is left out, not only the
		// first.
		while (it_firmemultiple.hasNext()) {
			si = (SignerInformation) it_firmemultiple.next();
			if (trovato == false) {
				SignerId signerId = si.getSID();
				X500Principal princ = certificatoDaRimuovere
						.getIssuerX500Principal();
				BigInteger big = certificatoDaRimuovere.getSerialNumber();
				X500Name princ2 = signerId.getIssuer();
				BigInteger big2 = signerId.getSerialNumber();
				byte[] firmacorr = si.getSignature();
				// La firma da rimuovere deve coincidere per byte di firma,
				// nome dell'emittente e numero di serie del certificato
				if (Arrays.equals(firmacorr, firma) &&
						(Arrays.equals(princ2.getEncoded(), princ.getEncoded())) &&
						big2.equals(big)) {
					si_eliminato = si;
					eliminato = true;
					trovato = true;
				}
			}
			// se l'identificativo del signer non e' uguale all'id del signer
			// da rimuovere allora lo memorizzo nell'elenco dei signer validi
			if (trovato == false) {
				signerList.add(si);
			}
			trovato = false;
		}
		// EVENTUALI CERTIFICATI DA RIMUOVERE DALLA CATENA
		if (eliminato == true) {

			// Looks up each original signer's certificate in the envelope's store by its SignerId
			// and logs its subject.
			Store cs = signedData.getCertificates();
			Collection coll = signedData.getSignerInfos().getSigners();
			Iterator it = coll.iterator();
			SignerId id_da_eli = si_eliminato.getSID();
			while (it.hasNext()) {
				SignerInformation signer = (SignerInformation) it.next();
				SignerId id = signer.getSID();
				Collection coll2 = cs.getMatches(id);
				Iterator it2 = null;
				it2 = coll2.iterator();
				int count = coll2.size();
				if (count > 0) {
					Object o = it2.next();
					X509CertificateHolder certh = (X509CertificateHolder) o;
					cert = CertificateUtils.makeX509Cert(certh.toASN1Structure()
							.getEncoded());
					certsList.add(cert);
					utils.writeLog3("Aggiunto alla busta il certificato: "
							+ cert.getSubjectDN());
				}
			}

			// Ora bisogna eliminare, se possibile, i certificati che
			// non servono piu
			// Queste classi della Bouncy Castle lavorano per copie quindi
			// per eliminare qualcosa bisogna ricostruire le varie strutture
			SignerInformationStore sis = new SignerInformationStore(signerList);
			// The envelope is rebuilt with only the signers kept in signerList.
			signedData = CMSSignedData.replaceSigners(signedData, sis);
			Store st = new JcaCertStore(certList);
			CMSSignedData.replaceCertificatesAndCRLs(signedData, st, null, null);
			return signedData;
		}
		return signedData;
	}

	/**
	 * Counts only top-level SignerInfos; countersignatures nested inside them are not included.
	 */
	public static int getSignersNum(CMSSignedData signedData, String cmsfilename)
			throws Exception {
		SignerInformationStore signers = signedData.getSignerInfos();
		Collection firmatari = signers.getSigners();
		return firmatari.size();
	}

	/**
	 * Writes the DER encoding to cmsfilename, replacing any existing file. A null envelope returns
	 * false without touching the file.
	 */
	public static boolean saveSignature(CMSSignedData signedData,
			String cmsfilename) throws Exception {
		if (signedData != null) {
			byte[] data = signedData.getEncoded();
			FileOutputStream fos = new FileOutputStream(cmsfilename);
			fos.write(data);
			fos.flush();
			fos.close();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unwraps one level of nesting by parsing the encapsulated content as a CMS envelope of its
	 * own, so a doubly signed file yields its inner envelope. If the raw bytes don't parse, they
	 * are treated as PEM text, converted by utilInner.pemToB64 and Base64-decoded for a second
	 * attempt. Null is returned when that attempt fails too.
	 */
	public static CMSSignedData rimuoviUltimaFirmaCatena(CMSSignedData signedData)
			throws Exception {
		CMSSignedData cms = null;
		CMSProcessable sc = null;
		ByteArrayInputStream bis = null;
		sc = signedData.getSignedContent();
		byte[] data = (byte[]) sc.getContent();
		try {
			cms = new CMSSignedData(data);
		} catch (Exception e) {
			e.printStackTrace();
			bis = new ByteArrayInputStream(data);
			ByteArrayOutputStream bos = utilInner.pemToB64(bis);
			Base64 b64 = new Base64();
			try {
				data = b64.decode(bos.toByteArray());
				cms = new CMSSignedData(data);
			} catch (Exception e1) {
				utils.writeLog2("errore di decodifica");
				return null;
			}
		}
		return cms;
	}

	/**
	 * Counts .p7m layers from the file name alone. A zero-length or missing file gives 0, since
	 * File.length returns 0 for both, and so does a name without .p7m. Each pass cuts the last
	 * four characters and searches again: doc.pdf.p7m.p7m gives doc.pdf.p7m (count 1), then
	 * doc.pdf (count 2), then stops.
	 */
	public static int getp7mNum(String filepath) throws Exception {
		// Genero l'oggetto file corrispondente al file di input
		File f = new File(filepath);
		if (f.length() == 0)
			return 0;
		// recupero l'estensione del file
		String fileorig = filepath;
		int ind = filepath.toLowerCase().lastIndexOf(".p7m");
		if (ind < 0) {
			return 0;
		} else {
			String fileverificato = fileorig.substring(0, (fileorig.length() - 4));
			int count = 0;
			// The test is ind > 0, so a name that is just .p7m (index 0) enters the else branch
			// but counts 0.
			while (ind > 0) {
				count++;
				fileorig = fileverificato;
				ind = fileorig.toLowerCase().lastIndexOf(".p7m");
				if (ind > 0) {
					fileverificato = fileorig.substring(0, (fileorig.length() - 4));
				}
			}
			return count;
		}
	}

}
