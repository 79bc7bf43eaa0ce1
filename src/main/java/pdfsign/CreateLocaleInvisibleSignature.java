/*
 * Signs a PDF with a detached CMS signature computed locally from a private key and an X.509
 * certificate, serving as the PDFBox SignatureInterface passed to the base class's signDetached
 * methods. The key and certificate come from a Vault, from a keystore file opened with a password,
 * or from the first alias of a KeyStore, and they must be set before PDFBox calls sign. sign
 * returns encoded SignedData without the signed bytes, optionally carrying a SigningCertificateV2
 * attribute. main loads settings, picks a smart-card or PKCS12 source, and writes the signed copy.
 */
package pdfsign;

import evvalio.CADESUtils;
import evvalio.CertificateUtils;
import evvalio.Vault;
import evvalio.initEnv;
import evvalio.parameters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

import scio.smartcard;

/**
 * This is an example for signing a PDF with bouncy castle.
 *
 */
public class CreateLocaleInvisibleSignature extends CreateInvisibleSignatureBase implements SignatureInterface
{

    /**
     * Read by sign for every signature; they stay null until a constructor, setP12 or the setters
     * fill them.
     */
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private  Vault vault = null;
    /**
     * Static, so shared by every instance; main sets both only on the smart-card path.
     */
    private static String providerName = "";
    private static Provider provider = null;
    
    
	public static String getProviderName() {
		return providerName;
	}

	public static void setProviderName(String providerName) {
		CreateLocaleInvisibleSignature.providerName = providerName;
	}

	public static Provider getProvider() {
		return provider;
	}

	public static void setProvider(Provider provider) {
		CreateLocaleInvisibleSignature.provider = provider;
	}

	public CreateLocaleInvisibleSignature() { }
     /**
     *
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public CreateLocaleInvisibleSignature(Vault v_firma) throws Exception
    {
    	// The same key-usage value from parameters is passed to both lookups, so the vault picks
    	// the key and the certificate by one rule.
    	Integer ku = new Integer(parameters.PAR_KEYUSAGEALLOWED);
    	vault = v_firma;
    	this.privateKey = vault.getPrivateKey(ku.intValue());
    	this.certificate = vault.getCertificate(ku.intValue());
    }

    /**
     *
     * @param Vault filename, Vault password
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public CreateLocaleInvisibleSignature(String keystore, String password) throws Exception
    {
    	// The vault must be opened with the password before any key or certificate can be read
    	// from it.
    	vault = new Vault(keystore);
    	vault.Open(password);
    	
    	Integer ku = new Integer(parameters.PAR_KEYUSAGEALLOWED);
    	this.privateKey = vault.getPrivateKey(ku.intValue());
    	this.certificate = vault.getCertificate(ku.intValue());
    }

     /**
     *
     * @param keystore
     * @param password
     * @throws KeyStoreException
     * @throws IOException
     * @throws CertificateException
     * @throws NoSuchProviderException
     * @throws NoSuchAlgorithmException
     * @throws UnrecoverableKeyException
     */
    public CreateLocaleInvisibleSignature(KeyStore keystore, char[] password)
            throws KeyStoreException, UnrecoverableKeyException,
            NoSuchAlgorithmException, CertificateEncodingException, CertificateException, NoSuchProviderException, IOException
    {
        // Only the first alias is used and any others are ignored; an empty keystore raises
        // KeyStoreException.
        Enumeration<String> aliases = keystore.aliases();
        if (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            setPrivateKey((PrivateKey) keystore.getKey(alias, password));
            Certificate[] certificateChain = keystore.getCertificateChain(alias);
            // Only the first element of the chain is kept, re-encoded into an X509Certificate by
            // CertificateUtils.
            this.certificate = CertificateUtils.makeX509Cert(certificateChain[0].getEncoded());
            return;
        } else {
            throw new KeyStoreException("Keystore is empty");
        }
    }

    /**
     *
     * @param privateKey
     */
    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    /**
     *
     * @param _certificate
     */
    public void setCertificate(X509Certificate _certificate) {
        this.certificate = _certificate;
    }

    /**
     * firma del contenuto di un {@link InputStream}.
     *
     * This method is for interface {@link SignatureInterface}.
     *
     * @param content l'oggetto {@link InputStream} del contenuto da firmare.
     * @return {@code byte[]} la rappresentaziona binaria della signature.
     * @throws IOException
     * @see InputStream, {@link CMSSignedDataGenerator}, {@link ContentSigner},
     * {@link JcaContentSignerBuilder}, {@link JcaSignerInfoGeneratorBuilder},
     * {@link CMSProcessableInputStream}, {@link CMSSignedData}
     */
    @Override
    public byte[] sign(InputStream content) throws IOException
    {
        try {
        	// The certificate store embedded in the SignedData holds just the signer certificate.
        	List<Certificate> certList = new ArrayList<Certificate>();
            certList.add(this.certificate);
            Store certs = new JcaCertStore(certList);
            
        	CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // SHA256WithRSA means the private key must be an RSA key.
            ContentSigner sha256Signer = new JcaContentSignerBuilder("SHA256WithRSA").build(this.privateKey);
            JcaSignerInfoGeneratorBuilder genBuild = new JcaSignerInfoGeneratorBuilder(
                           new JcaDigestCalculatorProviderBuilder().build());
            
            /* firma CAdES: aggiunge l'attributo firmato SigningCertificateV2 */
            if(parameters.PAR_SIGNASCADES.equals("1")) {
            	// When PAR_SIGNASCADES is "1", the SigningCertificateV2 table becomes the base of
            	// the default signed-attribute generator, which adds the standard attributes to
            	// it. Any failure is rethrown as an IOException prefixed "43#".
            	AttributeTable att=null; 
             	try {
	            	att =CADESUtils.addSigningCertificatev2( this.certificate,null);
            	} catch(Exception e) {
            		throw new IOException("43#Errore calcolo SigningCertificatev2: " + e.getMessage());
	  			}

	    		CMSAttributeTableGenerator attrGen = new DefaultSignedAttributeTableGenerator(att);
				genBuild.setSignedAttributeGenerator(attrGen);
       
            } 
            // The attribute generator must be set on genBuild before this build, or it is not part
            // of the signer info.
            gen.addSignerInfoGenerator(genBuild.build(sha256Signer, this.certificate));
            gen.addCertificates(certs);	
            
            CMSProcessableInputStream msg = new CMSProcessableInputStream(content);
            // The false flag leaves the content out of the SignedData, giving the detached form
            // that matches the ETSI.CAdES.detached subfilter set in the base class.
            CMSSignedData signedData = gen.generate(msg, false);
            
            return signedData.getEncoded();
        
        } catch (IOException e) {
              // Each exception type gets its own prefix: "40#" for certificate encoding, "41#" for
              // signer creation and "42#" for CMS generation, while IOExceptions are wrapped as
              // they are.
              throw new IOException(e);
        } catch (CertificateEncodingException cee) {
              throw new IOException("40#Errore calcolo firma detached: " + cee.getMessage());
        } catch (OperatorCreationException ope) {
              throw new IOException("41#Errore calcolo firma detached: " + ope.getMessage());
        } catch (CMSException cmse) {
              throw new IOException("42#Errore calcolo firma detached: " + cmse.getMessage());
        }
    }
    private static void usage()
    {
        System.err.println("usage: java " + CreateLocaleInvisibleSignature.class.getName() + " " +
                "<settings> <password> <pdf_to_sign> [<pdf_signed>]\n");
    }
    public static void main(String[] args) {
    	// Expects a settings file, a password and the PDF to sign, with an optional fourth
    	// argument for the output path.
    	if (args.length < 3) {
    		usage();
    		return;
    	}
    	String infilename = args[2];
    	try {    	
    		initEnv
			.loadEnv(args[0]);

    		// A PAR_SIGNKEY of "SMARTCARD", in any case, selects the card provider. Any other
    		// value is passed to loadSignEnv as the key source, with type PKCS12 and provider BC.
    		boolean firma_con_smartcard = parameters.PAR_SIGNKEY.equalsIgnoreCase("SMARTCARD");
    		Vault v_firma=null;
    		if(firma_con_smartcard) {
            	String _providername = null;

            	Provider _provider = smartcard.setup(null,"conf/ATR.properties");
            	// A null provider means no card was found; the exception lands in the catch below.
            	if( _provider == null ) {
            		throw new Exception( "Carta firma non rilevata");
            	}
            	_providername = _provider.getName();
            	v_firma = initEnv.loadSignEnv("SMARTCARD", args[1], "", _providername,_provider);
            	setProvider(_provider);
            	setProviderName(_providername);
            	
   	  	} else {
            	v_firma = initEnv.loadSignEnv(parameters.PAR_SIGNKEY, args[1], "PKCS12", "BC",null);
   	  		}
            
    		CreateLocaleInvisibleSignature signing = new CreateLocaleInvisibleSignature(v_firma);
    		
            File inFile = new File(infilename);
            String name = inFile.getName();
            // Example: "contract.pdf" gives "contract_signed.pdf" in the same directory. A name
            // with no dot makes lastIndexOf return -1, so substring throws and the error is
            // printed.
            String substring = name.substring(0, name.lastIndexOf('.'));
            
    		File outFile = args.length > 3 ? new File(args[3]) : new File(inFile.getParent(), substring + "_signed.pdf");

            // The same object acts as the document signer and as the SignatureInterface callback.
            signing.signDetached( inFile, outFile, signing );
        } catch (Exception e) {
            // Every failure is only printed, and main then returns normally.
            e.printStackTrace();
        } 
        
    }
    
	/**
	 * Replaces the key and certificate with those from a PKCS12 source; the vault field is left
	 * unchanged.
	 */
	public void setP12(String password, String p12) throws Exception {
		Vault v_firma = initEnv.loadSignEnv(p12, password, "PKCS12", "BC",null);
		Integer ku = new Integer(parameters.PAR_KEYUSAGEALLOWED);
    	this.privateKey = v_firma.getPrivateKey(ku.intValue());
    	this.certificate = v_firma.getCertificate(ku.intValue());
	}
	
	/**
	 * Reads the PDF at documento, writes the signed copy to firmato, and signs with the first
	 * vault only.
	 */
	public static void sign(String documento, String firmato, Vault[] vaults, X509Certificate[] signer_cert, 
			X509Certificate[] cert_path) 
		throws Exception
	{
			
			FileInputStream is        = null;
			FileOutputStream  out_fp  = null;

			try {
				is = new FileInputStream(documento );
				out_fp = new FileOutputStream(firmato);
				  CreateLocaleInvisibleSignature signing = new CreateLocaleInvisibleSignature(vaults[0]);
		            signing.signDetached( is, out_fp, signing );

			} finally {  
				// Close errors are swallowed, so an exception thrown while signing still
				// propagates.
				try { 
					is.close();
					out_fp.close();
				} catch(Exception e){}
			}
			
	}
	
	/**
	 * The caller owns both streams; the base method closes only the loaded PDDocument, not the
	 * streams.
	 */
	public static void sign(InputStream is, OutputStream os, Vault[] vaults, X509Certificate[] signer_cert, 
			X509Certificate[] cert_path) throws Exception {
			CreateLocaleInvisibleSignature signing = new CreateLocaleInvisibleSignature(vaults[0]);
			signing.signDetached(is, os, signing);
		}
    
    
}
