/*
 * Helpers for CMS/CAdES signer information built on Bouncy Castle. They read the signed and
 * unsigned attribute tables, the signing time, an embedded signature timestamp token and the
 * signing-certificate attribute. An instance is built per SignerInformation. Its constructor finds
 * the signing-certificate attribute, version 1 first and then version 2, and keeps it with the
 * derived signature format. checkSigningCertificate later validates that kept attribute against
 * the signer certificate and a certificate store, returning a numeric code. The static methods do
 * not use that state, and addSigningCertificatev2 works the other way, building a version 2
 * attribute for a certificate.
 */
package evvalio;

import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertID;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Store;

public class CADESUtils {
	
	/**
	 * getHashAlgorithm returns digestAlgorithm for SHA-256 entries, so MessageDigest receives a
	 * standard algorithm name.
	 */
	public static final String digestAlgorithmOID="2.16.840.1.101.3.4.2.1";  
	public static final String digestAlgorithm="SHA-256";
	
	/**
	 * At most one of these is non-null after construction. attr_v1 wins when both attributes are
	 * present, since attr_v2 is then never looked up.
	 */
	Attribute attr_v1 = null;
	Attribute attr_v2 = null;
	
	/**
	 * Stays IS_PKCS7 when neither signing-certificate attribute is found; it becomes IS_CADES_V1
	 * for version 1 and IS_CADES for version 2.
	 */
	private int signatureFormat=parameters.IS_PKCS7;
	
	public CADESUtils(SignerInformation information){
		try
		{
		attr_v1= getSingleValuedSignedAttribute(PKCSObjectIdentifiers.id_aa_signingCertificate, "SigningAttribute", information);
		if (attr_v1 == null)
		{
			attr_v2 = getSingleValuedSignedAttribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, "SigningAttribute", information);
			
			if (attr_v2 != null)
				signatureFormat=parameters.IS_CADES;
				
		}
		else
			signatureFormat=parameters.IS_CADES_V1;
		}
		catch(Exception e){
			// Any exception clears both attributes, so checkSigningCertificate then returns 1;
			// signatureFormat keeps whatever value it had reached.
			attr_v1=null;
			attr_v2=null;
		}
		
		}
	 public static  AttributeTable
	    getUnsignedAttributes(SignerInformation information)
	    {
		 // Returns null rather than an empty table when the SignerInfo has no unauthenticated
		 // attributes, and callers test for that null.
		 SignerInfo info=information.toASN1Structure();
		 ASN1Set set = info.getUnauthenticatedAttributes();
	        if (set == null)
	        {
	            return null;
	        }

	        AttributeTable unsignedAttributeValues = new AttributeTable(set);
	        return unsignedAttributeValues;
	    }
	 public static  AttributeTable
	 getSignedAttributes(SignerInformation information)
	 {
		 SignerInfo info=information.toASN1Structure();
		 ASN1Set set = info.getAuthenticatedAttributes();
	        if (set == null)
	        {
	            return null;
	        }

	        AttributeTable signedAttributeValues = new AttributeTable(set);
	        return signedAttributeValues;
	    }
	
	private static Attribute
    getSingleValuedSignedAttribute(
        ASN1ObjectIdentifier  attrOID,
        String printableName,
        SignerInformation information)
    throws CMSException
	{
		// Returns the attribute only when it occurs exactly once among the signed attributes. No
		// signed attributes, no instance of the OID, or two or more instances all give null, and
		// the last case is also logged.
		AttributeTable signedAttrTable = getSignedAttributes(information);
		
		if (signedAttrTable == null)
		{
			//errore: Authenticated attributes non presenti
			return null;
		}
		ASN1EncodableVector v = signedAttrTable.getAll(attrOID);
		switch (v.size()){
			case 0:
				return null;
			case 1:
				Attribute t = (Attribute)v.get(0);
				ASN1Set attrValue = t.getAttrValues();
				return t;
			default:
				utils.writeLog2("The SignedAttributes in a signerInfo MUST NOT include multiple instances of the "+printableName+" attribute");
				return null;
		}
		
		
		
	}
	
	public static Date getSigningTime(SignerInformation information)
	    	throws CMSException
	    {
	        // Reads the first value of the signing-time attribute as a CMS Time. The result is
	        // null for a missing or duplicated attribute and for a value that is not a Time
	        // structure (IllegalArgumentException).
	        Attribute validSigningTime
	            = getSingleValuedSignedAttribute(
	                CMSAttributes.signingTime,
	                "signing-time", information);

	        if (validSigningTime == null)
	        {
	            return null;
	        }
	        try
	        {
	            Object dero = validSigningTime.getAttrValues().getObjectAt(0);
	            
	                
	            Time tm = Time.getInstance(dero);
	            String s_tm=null;
		            // getTime runs before getDate, so a time string that makes it throw
		            // StringIndexOutOfBoundsException yields null instead of an exception.
		            try{
		            	if (tm != null){
		            		s_tm=tm.getTime();
		            	}else
		            		return null;
		            }catch(StringIndexOutOfBoundsException e){
		            	return null;
		            }
	            return tm.getDate();
	            
	            
	        }
	        catch (IllegalArgumentException e)
	        {
	            utils.writeLog2("signing-time attribute value not a valid 'Time' structure");
	        }
	        return null;
	    }

	   
	
		/**
	 * legge il token di marca temporale
	 * @param signed_filename file contenente la marca temporale
	 * @param canbeb64 indica se il file puo'essere un base64
	 * @return TimeStampToken
	 * @throws Exception
	 */
	public static TimeStampToken readTimestampToken(String signed_filename, boolean canbeb64) throws Exception {
		// Requires exactly one signer in the CMS structure; zero or several give null. Any
		// exception while reading also gives null after closing the stream.
		CMSSignedData signature = null;
	    SignerInformation signer=null;
	    FileInputStream is = null;
	    try{
	    is = new FileInputStream(signed_filename);
	    signature = evvalio.verifier.getCMSSigneDataDERFormat(is,canbeb64);
	   
	    SignerInformationStore signerInfos = signature.getSignerInfos();
	    int size = signerInfos.size();
	    if (size == 0){
	    	utils.writeLog3("Il numero dei firmatari e' 0");
	    	return null;
	    }else if (size > 1){
	    	utils.writeLog3("Il numero dei firmatari e' > 1");
	    	return null;
	    }
	    Iterator it = signature.getSignerInfos().getSigners() .iterator();
	    
	    signer = (SignerInformation)it.next();
	    
	    
	    
	    }
	    catch(Exception e){
	    	if (is!=null)
	    		try{
	    		is.close();
	    		}catch(Exception e1){}
	    	e.printStackTrace();
	    	return null;
	    	
	    }
	    // The single signer's unsigned attributes are then searched for the timestamp.
	    return readTimestampToken(signer);
	}
	public static TimeStampToken readTimestampToken(SignerInformation information) throws Exception{
		// Takes the first value of the signatureTimeStampToken unsigned attribute as a ContentInfo
		// and wraps it in a TimeStampToken. The result is null when the signer has no unsigned
		// attributes or lacks that attribute.
		TimeStampToken timeStampToken = null;
		AttributeTable attrs = getUnsignedAttributes(information);
		Attribute att=null;
		if (attrs != null){
			//voglio estrare quello con oid id_aa_signatureTimeStampToken
			att = attrs.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
			if (att != null){
				ASN1Set attrValues = att.getAttrValues();
				
				ContentInfo contentInfo = ContentInfo.getInstance(attrValues.getObjectAt(0));
				timeStampToken = new TimeStampToken(contentInfo);
			}
	    	return timeStampToken;
			
		}else
			return null;
	}
	//ritorna i codici di errore se necessario
	public int checkSigningCertificate(Store cs,X509Certificate cert,SignerId SID) throws Exception{
		// Return codes are as follows. 0 means at least one ESSCertID hash matched and no check
		// failed, and 1 means no signing-certificate attribute was kept. 318 means an issuer or
		// serial did not match or a referenced certificate is missing from cs. 335 means an entry
		// has no IssuerSerial and SID lacks an issuer or serial. 322 means the hash algorithm has
		// no MessageDigest, and 320 means the first entry's hash differs or nothing matched.
		X509CertificateHolder certHolder = null;
		X509Certificate certificato_da_verificare = null;
		boolean trovato = false;
		byte[] imprint = null;
		ASN1Set set = null;
		CertID certID = null;
		boolean is_v2=false;

		if (attr_v1 != null){
			is_v2 = false;
			set = attr_v1.getAttrValues();
		}else if (attr_v2 != null){
			is_v2=true;
			set = attr_v2.getAttrValues();
		}else{
			return 1;
		}

		// Every value of the attribute is examined, and within each value every ESSCertID in
		// order; k restarts from 0 for each value.
		int size_essc = set.size();
		SigningCertificate signCert=null;
		SigningCertificateV2 signCertV2=null;
		ESSCertID[] esscertid =null;
		ESSCertIDv2[] esscertid_v2=null;
		int esscertid_size=0;

		for (int j=0;j<size_essc;j++){
			ASN1Encodable obj = set.getObjectAt(j);
			if (is_v2){
				signCertV2=SigningCertificateV2.getInstance(obj);
				esscertid_v2 = signCertV2.getCerts();
				esscertid_size = esscertid_v2.length;
			}else{
				signCert =  SigningCertificate.getInstance(obj);
				esscertid = signCert.getCerts();
				esscertid_size = esscertid.length;
			}

			//cicla sul numero di esscertid
			for (int k=0;k<esscertid_size;k++){
				if (is_v2)
					certID = new CertID(ESSCertIDv2.getInstance(esscertid_v2[k]));
				else
					certID = new CertID(ESSCertID.getInstance(esscertid[k]));

				
				IssuerSerial is = certID.getIssuerSerial();
				Object o=null;
				
				Collection coll = null;
				X500Name name=null;
				SignerId sid = null;
				if (is
				!=null){
					
				//deve essere il primo della sequence
				GeneralName[] names = is.getIssuer().getNames();
				BigInteger sernumincert = is.getSerial().getValue();
				 // Only the first GeneralName of the issuer is used as the X500Name.
				 name = X500Name.getInstance(names[0].getName());
				//estrazione del primo
				 sid = new SignerId(name, sernumincert);
				int num=0;
				X500Name x500name_iss=null;
				// Entry 0 describes the signer certificate and is compared with cert. Later
				// entries are looked up in cs by issuer and serial, failing with 318 when absent.
				// For example, with three entries, k=1 and k=2 are fetched from the store.
				if (k!=0){
					try{
						coll = cs.getMatches(sid);
						
						num= coll.size();
						if (num == 0){
							utils.writeLog4("ERRORE ricerca certificato per IssuerSerial del Signing Certificate nello Store - esscertid n. "+k+" : "+
						"serial number: "+sid.getSerialNumber().intValue()+", issuer: "+sid.getIssuer());
							return 318;
						}
						o = coll.iterator().next();
						certHolder = (X509CertificateHolder)o;
						certificato_da_verificare=CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
						
					
					}catch(NoSuchElementException e){
						e.printStackTrace();
						return 318;
					}
				}else{
					// Both the issuer name and the serial of cert must equal the IssuerSerial of
					// entry 0; otherwise 318 is returned before any hashing.
					certificato_da_verificare = cert;
					BigInteger big1 = cert.getSerialNumber();
					cert.getIssuerDN();
					x500name_iss = new JcaX509CertificateHolder(cert).getIssuer();
					
					boolean are_equal=false;
					are_equal = x500name_iss.equals(name);
					if (!are_equal){
						utils.writeLog4("ERRORE confronto Issuer del Signing Certificate - esscertid n. "+k+" : "+
								"issuer cert: "+ x500name_iss.toString() + ", " +
								"issuer signing cert: " + sid.getIssuer());
						return 318;
					}
					int ret=0;
					ret=big1.compareTo(sernumincert);
					if (ret!=0){
						utils.writeLog4("ERRORE confronto serial del certificato e IssuerSerial del Signing Certificate - esscertid n. "+k+" : "+
								"serial cert: " + big1.toString() + " "
								+ "serial signing cert: " + sid.getSerialNumber().toString() );
						return 318;
					}
				}
			}else{
				
				// Without an IssuerSerial, the hash is checked against cert directly; SID is only
				// tested for having an issuer and a serial.
				certificato_da_verificare=cert;
				X500Name nome = SID.getIssuer();
				BigInteger big = SID.getSerialNumber();
				if (nome == null || big == null)
					return 335;
			}
				
			
				// The digest is computed over the DER encoding of the selected certificate and
				// compared with the hash stored in the entry.
				String alg_oid = certID.getHashAlgorithm();
				MessageDigest md = null;
				try{
					md = MessageDigest.getInstance(alg_oid);
				}catch(NoSuchAlgorithmException e){
					return 322;
				}
				imprint=md.digest(certificato_da_verificare.getEncoded());
				
				byte[] b = certID.getCertHash();
				
				// A mismatch is fatal only for entry 0 (code 320). On later entries it is logged
				// and the loop continues, so trovato records whether any entry matched.
				if (Arrays.areEqual(b, imprint)){
					trovato = true;
					if (k==0)
						utils.writeLog5("Eseguito controllo Signing certificate - esscertid n. 0: "+ certificato_da_verificare.getSubjectDN());
					else
						utils.writeLog4("Validazione OK Signing Certificate - esscertid n. "+k+" relativa al certificato "+
							certificato_da_verificare.getSubjectDN());
				}else{
					utils.writeLog4("Errore Check hash Signing Certificate - esscertid n. "+k+" : "+certificato_da_verificare.getSubjectDN());
					if (k==0)
						return 320;
				}
			}//fine del ciclo sull'esscert id
		} //fine del ciclo sugli attributi
		if (trovato) 
			return 0;
		return 320;
			
	}
	
	//aggiunge signingCertificateV2 ai signed attributes
		public static AttributeTable addSigningCertificatev2(X509Certificate signingCert,AttributeTable signedAttr) throws Exception{
		
	    	// Starts from the existing signed attributes, or an empty table when signedAttr is
	    	// null. It then puts a signingCertificateV2 attribute under its OID, replacing any
	    	// earlier one with that key.
	    	Hashtable signedAttrs = new Hashtable();
	    	if (signedAttr!=null)
	    		signedAttrs = signedAttr.toHashtable();
	    	else
	    		signedAttrs=new Hashtable();
	    	MessageDigest md = MessageDigest.getInstance("SHA-256");
	    	// The ESSCertIDv2 carries the SHA-256 hash of the DER-encoded certificate. It also
	    	// carries an IssuerSerial built from the DER issuer name, as a directory GeneralName,
	    	// plus the serial number.
	    	byte[] dgst = md.digest(signingCert.getEncoded());
	    	AlgorithmIdentifier algoID = new AlgorithmIdentifier(new ASN1ObjectIdentifier(NISTObjectIdentifiers.id_sha256.getId()));
	    	ASN1Primitive obj = new ASN1InputStream(signingCert.getIssuerX500Principal().getEncoded()).readObject();
	    	
	    	X509Name name = new X509Name((ASN1Sequence)obj);
	    	GeneralName gn = new GeneralName(name);
	    	GeneralNames gns = new GeneralNames(gn);
	    	ASN1Integer sn = new ASN1Integer(signingCert.getSerialNumber());
	    	IssuerSerial is = new IssuerSerial(gns,sn);
	    	ESSCertIDv2 [] esscert = new ESSCertIDv2[1];
	    	esscert[0]=new ESSCertIDv2(algoID, dgst,is);

	    	SigningCertificateV2 signingCertV2 = new SigningCertificateV2(esscert);
	    	signedAttrs.put(
					PKCSObjectIdentifiers.id_aa_signingCertificateV2,
					new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
	    		            new DERSet(signingCertV2)));
	    	return new AttributeTable(signedAttrs);
	    }
		
		public int getSignatureFormat() throws Exception{
			
			return signatureFormat;
		}
	/**
	 * Wraps either an ESSCertID or an ESSCertIDv2, so checkSigningCertificate reads the hash, hash
	 * algorithm and IssuerSerial the same way. Each constructor sets one of the two fields and
	 * nulls the other.
	 */
	private static class CertID{
		
		 private ESSCertID certID;
		 private ESSCertIDv2 certIDv2;
		 private boolean isv2=false;
		
		 CertID(ESSCertID certID){
			this.certID=certID;
			this.certIDv2=null;
			isv2=false;
		}
		
		 CertID(ESSCertIDv2 certID){
			this.certIDv2=certID;
			this.certID=null;
			isv2=true;
		}
		
		public boolean isESSCertIDv2(){
			return isv2;
		}
		
		/**
		 * Version 1 entries always use SHA-1. For version 2, SHA-256 maps to the standard name,
		 * and any other algorithm is returned as its dotted OID string. If
		 * MessageDigest.getInstance rejects that string, checkSigningCertificate returns 322.
		 */
		public String	getHashAlgorithm(){
			if (certID!=null){
				return "SHA-1";
			}else{
				
				ASN1ObjectIdentifier alg = certIDv2.getHashAlgorithm().getAlgorithm();
				ASN1ObjectIdentifier obj = NISTObjectIdentifiers.id_sha256;
				
				if (NISTObjectIdentifiers.id_sha256.equals(alg)){
					return digestAlgorithm;
				}else{
					 String alg2 = certIDv2.getHashAlgorithm().getAlgorithm().getId();
					
					return alg2;
					
				}
			}
		}
		
		public byte[] getCertHash(){
			if (certID!=null){
				return certID.getCertHash();
			}else{
				return certIDv2.getCertHash();
			}
		}
		
		/**
		 * A null result makes checkSigningCertificate fall back to testing the SignerId it was
		 * given.
		 */
		public IssuerSerial getIssuerSerial(){
			if (certID!=null){
				return certID.getIssuerSerial();
			}else{
				return certIDv2.getIssuerSerial();
			}
		}
	}
}
