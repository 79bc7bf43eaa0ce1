/*
 * Adds and removes CMS counter-signatures at any depth of the counter-signature tree inside a
 * Bouncy Castle CMSSignedData, picking the target by its raw signature bytes. modificaControfirma
 * scans the top-level signers and hands each non-matching one to modControfirma, which recurses
 * through nested counter-signers. The match is counter-signed through CounterSign or dropped
 * through RimuoviControfirma, and each rebuilt node is written back into its parent with
 * SostituisciControfirma on the way up. Since SignerInformation objects are replaced rather than
 * edited, the rebuilt top-level signer is then swapped into the signer set by SID, and for
 * additions the new signers' certificates join the certificate store.
 */
package evvalio;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

 public class countersignerutil
  {
	 static final boolean DEBUG = false;
	 /**
	  * Set through setVault; the counter-signing methods here take their vaults as parameters
	  * instead of reading this field.
	  */
	 private static Vault _vault=null;
	 private static String providerName="";
	private static final int SMARTCARD=0;
	private static final int P12=1;
	private static int REPOSITORY=SMARTCARD;
	/**
	 * Action codes for modificaControfirma and modControfirma; modControfirma tests only for ADD,
	 * so REMOVE or any other value takes its removal branch, while modificaControfirma acts on a
	 * top-level match only for ADD.
	 */
	private static final int ADD=10;
	private static final int REMOVE=11;
	
	  public static void setVault(Vault vault)
	  {
		  _vault = vault;
	  }

	  public static void setProviderName(String provider)
	  {
		  providerName = provider;
	  }

	  /**
	   * Threads padre through the loop so each counter-signer is added on top of the previous
	   * result: with signers A and B the returned signer carries both attributes. An empty store
	   * returns null, not padre.
	   */
	  public static SignerInformation InserisciControfirma(SignerInformation padre,SignerInformationStore counterSigners )  throws Exception
	  {
	      ASN1EncodableVector ev = new ASN1EncodableVector();
	      ASN1EncodableVector ev2 = new ASN1EncodableVector();
	 	      
		  SignerInformation si=null;
	      Iterator it =counterSigners.getSigners().iterator();
	
	      
	      while (it.hasNext()) {
	    	  
	    	  si = (SignerInformation)it.next();
	    	  si = InserisciControfirma(padre,si);
	    	  padre = si;
	      }
	      
	      return si;
	      
	  }

	/**
	 * Existing unsigned attributes, earlier counter-signatures included, are kept; the new one is
	 * appended as its own counterSignature attribute whose set holds exactly one SignerInfo, the
	 * shape RimuoviControfirma(SignerInformation,byte[]) later reads back with getObjectAt(0).
	 */
	public static SignerInformation InserisciControfirma(SignerInformation padre,SignerInformation controfirma )  throws Exception
	{
	      
		  ASN1EncodableVector ev = null;

		  AttributeTable attrs = padre.getUnsignedAttributes();
		  SignerId id_padre=null;
		  SignerId id_signer=null;
		  
		  id_padre = padre.getSID();
		  utils.writeLog2("Inserisci controfirma - padre: "+id_padre);
		  
	      id_signer = controfirma.getSID();
	      
	      utils.writeLog2("Inserisci controfirma - controfirma: "+id_signer);
	      
	      if (attrs!=null)
	    	  	ev = attrs.toASN1EncodableVector();
	      else
	    	  	ev = new ASN1EncodableVector();
	      
		 
	      int i = ev.size();
	      
	      SignerInfo signinfo = controfirma.toASN1Structure();
	      
	      DERSet ds = new DERSet(signinfo );
	      
	      Attribute attribute = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_counterSignature, ds);
	      
	      ev.add(attribute);
	      i=ev.size();
	      
	      AttributeTable at = new AttributeTable(ev);
	      
	      // replaceUnsignedAttributes returns a new SignerInformation and leaves padre as it was,
	      // so callers must use the return value. Unsigned attributes are outside the signature,
	      // so the result's getSignature() still equals padre's, which is what lets
	      // SostituisciControfirma find the stale copy later.
	      SignerInformation si = SignerInformation.replaceUnsignedAttributes(padre,at);
	      
	      return si;
	      
	}

	/**
	 * Loads the file, removes the counter-signature whose signature equals firma, then writes the
	 * re-encoded structure back over the same path.
	 */
	public static CMSSignedData RimuoviControfirma(String cmsfilename,X509Certificate certificato,byte[] firma )  throws Exception
	{
		
		byte[] buffer = util.getBytesFromFile(cmsfilename);
		
		
		CMSSignedData signedData = new CMSSignedData(buffer);

		signedData = RimuoviControfirma(signedData,certificato,firma);
		
		byte[] data = signedData.getEncoded();
    	FileOutputStream fos;
    	
    	
    	// The path is opened for writing, which truncates it, only after the new encoding is
    	// complete in memory.
    	fos = new FileOutputStream(cmsfilename);
    	
    	fos.flush();
    	fos.write(data);
    	fos.close();
   
    	return signedData;
    	
	}
	
	
	public static CMSSignedData RimuoviControfirma(CMSSignedData signedData,X509Certificate certificato,byte[] firma )  throws Exception
	{
		
		
		ArrayList certList = new ArrayList();
		
		utils.writeLog2("Rimozione controfirma in corso....");
		
		SignerInformationStore signers = signedData.getSignerInfos();


		Store _certs = signedData.getCertificates();

		
		
		Collection nuova_lista_cer = null;
		
		Collection firmatari = signers.getSigners();
		Iterator it_firmemultiple = firmatari.iterator();
		SignerInformation si_padre=null;

		Vector v = new Vector();
		
			
		int len = firmatari.size();

		
		// REMOVE passes no vaults or certificates because nothing is signed. The result is the
		// top-level signer rebuilt without the matched counter-signature, or null when firma is
		// found nowhere below a top-level signer; a firma equal to a top-level signature is not
		// matched, since modificaControfirma acts on such a match only for ADD.
		si_padre = modificaControfirma(signedData,null,firma,REMOVE,0,null,null);
		
		SignerInformation curr = null;
		if(si_padre==null)
		{
			utils.writeLog2("non e' stato possibile rimuovere la controfirma");
			return null;
		}		
		
		
		SignerId signerid_da_eliminare = null;
		
		
		// Rebuilds the signer list in its original order; every signer whose SID equals the
		// rebuilt one is replaced, so two top-level signatures by the same certificate would both
		// become si_padre.
		while (it_firmemultiple.hasNext())
		   {

		    curr  = (SignerInformation)it_firmemultiple.next();
		    
		    SignerId signerid = curr.getSID();
		    
		    if( signerid.equals(si_padre.getSID()))
	    	{
	    		v.add(si_padre);
	    		signerid_da_eliminare=signerid;
	    	}
		    else
		    	v.add(curr);
		   }


		Store nuovo_store=null;
		
		if(nuova_lista_cer!=null)
		{
			certList.addAll(nuova_lista_cer);
			nuovo_store = new JcaCertStore(nuova_lista_cer);
		}
		else
			nuovo_store=_certs;
		
		signedData = CMSSignedData.replaceCertificatesAndCRLs(signedData, nuovo_store, null, null);
		
		utils.writeLog3("Sostituzione nuovo Signer in corso....");
		signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(v));
		utils.writeLog3("Sostituzione nuovo Signer ESEGUITA");
		
		utils.writeLog3("Rimozione controfirma ESEGUITA");
		return signedData;
		
	}
	

	/**
	 * SignerId serves as the store selector. Exactly one match is required, otherwise null is
	 * returned for none or several; the result is the store's full certificate collection with
	 * that holder removed.
	 */
	public static Collection deleteCertificate(Store store,SignerId signerid_da_eliminare) throws Exception
	{

		Collection certificato_da_eliminare = store.getMatches(signerid_da_eliminare);
	
	
		if(certificato_da_eliminare.size()!=1)
		{
			utils.writeLog3("Certificato da eliminare non individuato");
			return null;
		}

		Collection coll = store.getMatches(null);
		Iterator iterator = certificato_da_eliminare.iterator();

		X509CertificateHolder holder = (X509CertificateHolder)iterator.next();

		coll.remove(holder);

		return coll;

		
	}

	/**
	 * Returns padre without the first counter-signature whose encrypted digest equals firma, or
	 * null if none matches.
	 */
	public static SignerInformation RimuoviControfirma(SignerInformation padre,byte[] firma) throws Exception
	{
	      
		  boolean trovato =false;
		  AttributeTable attrs = padre.getUnsignedAttributes();
	      
		  ASN1EncodableVector ev = null;

	      ev = attrs.getAll(PKCSObjectIdentifiers.pkcs_9_at_counterSignature);
    	  // remove yields a new table without any counterSignature attribute; the loop below adds
    	  // back each one that is not dropped, after the other attributes.
    	  ASN1EncodableVector ev2 = attrs.remove(PKCSObjectIdentifiers.pkcs_9_at_counterSignature).toASN1EncodableVector();

	      Attribute attr;
	      SignerInformation si=null;


	      for (int i=0;i<ev.size();i++)
	      {
	    	  attr = (Attribute) ev.get(i);
	    	  ASN1Set set = attr.getAttrValues();
	
	    	  // Only the first value of each attribute set is compared, so an attribute holding
	    	  // several SignerInfos is kept or dropped as a whole.
	    	  SignerInfo info = SignerInfo.getInstance(set.getObjectAt(0));
	    	  byte[] digest = info.getEncryptedDigest().getOctets();
	
	    	  // trovato limits removal to one entry: with two counter-signatures carrying
	    	  // identical digests, the second is re-added.
	    	  if(Arrays.equals(digest, firma) && !trovato)
	    		  trovato=true;
	    	  else
	    		  ev2.add(attr);
	      }
	
	      AttributeTable at = null;
	      si=null;
	if(trovato && ev.size()>0)
	{
		at = new AttributeTable(ev2);
	      
		si = SignerInformation.replaceUnsignedAttributes(padre,at);
	}
	
	      
	      return si;
	      
	}
	
	  public static SignerInformation SostituisciControfirma(SignerInformation padre,SignerInformation figlio,byte[] firma) throws Exception
	  {
		 
		  Vector v = new Vector();
		  v.add(figlio);
		  SignerInformation si = SostituisciControfirma(padre,new SignerInformationStore(v),firma); 
		  
		  return si;
	  }

	  /**
	   * For each child, its own signature locates its stale copy in padre, because an updated
	   * child keeps its old signature bytes. The stale entry is removed and the child store
	   * inserted; if none was found, the store is simply added to padre. The firma argument is
	   * overwritten before use.
	   */
	  public static SignerInformation SostituisciControfirma(SignerInformation padre,SignerInformationStore figlio,byte[] firma) throws Exception
	  {
		 
		  int len = figlio.size();
		  Iterator it = figlio.getSigners().iterator();
		  SignerInformation si = null;
		  SignerInformation corrente = null;
		  
		  while(it.hasNext())
		  {
			 corrente=(SignerInformation)it.next(); 
		 
			 firma = corrente.getSignature();
			 si = RimuoviControfirma(padre,firma);
		  
			 // si is the padre with the stale copy gone; inserting there replaces the child rather
			 // than duplicating it.
			 if(si!=null)
				 	si = InserisciControfirma(si,figlio);
			 else
				 	si = InserisciControfirma(padre,figlio);

		  }
		  
		  return si;
	  }


	  /**
	   * generateCounterSigners signs over si's signature value and returns the new counter-signers
	   * ready for InserisciControfirma. signer_cert goes with vaults to
	   * prepareCMSSignedDataGenerator, and addCounterSignature reads its entries afterward.
	   */
	  public static SignerInformationStore CounterSign(SignerInformation si,Vault[] vaults,X509Certificate[] signer_cert) throws Exception
	  {


			
		      
		      SignerInformationStore signInfStore = null;
		      
		      
		      CMSSignedDataGenerator signGen = signerutil.prepareCMSSignedDataGenerator(vaults,signer_cert,null);
		      
		      signInfStore = signGen.generateCounterSigners(si);
		      
		      return signInfStore;

	  }
	   
	  /**
	   * Searches signer's direct counter-signers depth-first for firma, recursing into each
	   * non-match with signer as the new padre. On a match, ADD yields the matched counter-signer
	   * with a fresh counter-signature, REMOVE yields signer without the match. Going back up, ADD
	   * replaces the updated child inside signer while REMOVE replaces it inside padre, so REMOVE
	   * returns one level higher. Example: removing S3 under current, S1, S2 yields S1', then
	   * current', returned as is at the top, where padre is null. Returns null when firma is
	   * absent.
	   */
	  public static SignerInformation modControfirma(SignerInformation padre,
			  																			 SignerInformation signer,
			  																			 													 byte[] firma,int action,int ciclo,Vault[] vaults,X509Certificate[] signer_cert)  throws Exception
	  {
		  	SignerInformation signerinfo=null;
			SignerInformation SI= null;
			SignerInformationStore controfirma=null;



			boolean trovato = false;

			Collection firmatari = signer.getCounterSignatures().getSigners();
			
			Iterator it = firmatari.iterator();

			byte[] firmacorr = signer.getSignature();
					
			while(it.hasNext())
			{
				SI=(SignerInformation)it.next();
				firmacorr = SI.getSignature();
						
				if (Arrays.equals(firmacorr, firma))
				{
					trovato =true;
				   //ADD: 	aggiungo la nuova controfirma a quelle gia' presenti
				   //				sul signer trovato
				   //REMOVE: rimuovo la controfirma dagli unsigned attributes del padre
					
					   if(action==ADD)
					   {

							controfirma = CounterSign(SI,vaults,signer_cert);

							// le controfirme gia' presenti restano negli unsigned attributes di SI
							signerinfo = countersignerutil.InserisciControfirma(SI,controfirma);
					   }
					   else  //eseguo la rimozione della controfirma
					   {
						   signerinfo = RimuoviControfirma(signer,firmacorr);    
					   }
					   
				  	break;
				}
				else//NON SONO IO IL PADRE DELLA CONTROFIRMA
				{
					// signerinfo is non-null only when the subtree under SI held firma; that ends
					// the scan of the remaining siblings.
					signerinfo = modControfirma(signer,SI,firma,action,ciclo+1,vaults,signer_cert); 
					
					if(signerinfo!=null)
						break;
				}
					   	   	   
		   }
		   //uscito da while
			if(signerinfo!=null)
			{
				if(action==ADD)
				{
					if(signer==null)
					{
						utils.writeLog2("SIGNER NULL");
					}
					else
						signerinfo = SostituisciControfirma(signer,signerinfo,firma);
				}   
			   else if(padre!=null)
			   		signerinfo = SostituisciControfirma(padre,signerinfo,firma);   
			}      
			
			return signerinfo;
		  
	  }

	  
	  /**
	   * A top-level signer whose signature equals firma is counter-signed directly under ADD; for
	   * other actions it is skipped. Every other signer's subtree is searched by modControfirma
	   * with padre null, so the result is a rebuilt top-level signer or null, and the first
	   * success ends the scan.
	   */
	  public static SignerInformation modificaControfirma(CMSSignedData signedData,
			  																			 SignerInformation signer,
			  																			 													 byte[] firma,int action,int ciclo,Vault[] vaults,X509Certificate[] signer_cert)  throws Exception
	  {
	  	SignerInformation signerinfo=null;
		SignerInformationStore controfirma=null;

		SignerInformation current=null;


		SignerInformationStore signers = signedData.getSignerInfos();


		Collection firmatari = signers.getSigners();
		Iterator it_firmemultiple = firmatari.iterator();

		int len = firmatari.size();

		   while ( it_firmemultiple.hasNext() )
		   {
		    	current  = (SignerInformation)it_firmemultiple.next();
			   
		    	byte[] firmacorr = current.getSignature();

				if (Arrays.equals(firmacorr, firma))
				{
					utils.writeLog4("*******TROVATA FIRMA: "+firmacorr);

						   if(action==ADD)
						   {
							   // The new counter-signers are appended beside any already on
							   // current, not in place of them.
							   controfirma = CounterSign(current,vaults,signer_cert);

							   // le controfirme gia' presenti restano negli unsigned attributes di current
							   signerinfo = countersignerutil.InserisciControfirma(current,controfirma);
							   return signerinfo;

						   }
					
				}
				else //padre di controfirma DI FIRMA
				{
	
					signerinfo = modControfirma(null,current,firma,action,ciclo,vaults,signer_cert); 
					if(signerinfo!=null)
						break;
					
				}
				
					   	   	   
	   }
				
				return signerinfo;
	  }

	/**
	 * Counter-signs the signature equal to firma in the file's structure and writes the result to
	 * the second path.
	 */
	public static void addCounterSignature(String cmsfilename,
							 String cmsfilenamecountersigned,
						     X509Certificate certificato,
						     byte[] firma,
						     Vault[] vaults)  throws Exception

	  {
	      
	      CMSSignedData signedData = addCounterSignature(cmsfilename,
	    		  																		   certificato,
	    		  																		   firma,
	    		  																		   vaults);
	      	

	      saveCounterSign(signedData,cmsfilenamecountersigned);

	  }
	
	public static void saveCounterSign(CMSSignedData signedData,
										String cmsfilenamecountersigned) throws Exception
	{
		
    	byte[] data=null;
	      
	      data = signedData.getEncoded();
	      
	    	// Any existing file at this path is overwritten with the DER encoding.
	    	FileOutputStream fos = new FileOutputStream(cmsfilenamecountersigned);
	    	fos.flush();
	    	fos.write(data);
	    	fos.close();
	      
	}
	public static CMSSignedData addCounterSignature(String cmsfilename,
									     X509Certificate certificato,
									     byte[] firma,
									     Vault[] vaults)  throws Exception
	  {

		  




		  byte[] buffer = util.getBytesFromFile(cmsfilename);
		  
		  
		  FileInputStream in = new FileInputStream(cmsfilename);
		  ByteArrayOutputStream out = new ByteArrayOutputStream();
		      
		  // Only the returned CMSSignedData is used; whatever desecure writes to out is not read
		  // here.
		  CMSSignedData signature = verifier.desecure(in,out,false);
		      
		  return addCounterSignature(signature,certificato,firma,vaults);

	  }
	
	public static CMSSignedData addCounterSignature(CMSSignedData signedData,
			X509Certificate certificato,
		     byte[] firma,
		     Vault[] vaults)  throws Exception
	{
		
		  X509Certificate cert = null;
		  String ALIAS = "";
		  
		  ArrayList certList = new ArrayList();

		  Store _certs = null;


		      
		      SignerInformationStore signers = signedData.getSignerInfos();


		      _certs = signedData.getCertificates();
		      
		      // The existing certificates seed certList so the replacement store keeps them
		      // alongside the new signers' ones.
		      Collection certificati = _certs.getMatches(null);
		      certList.addAll(certificati);
		      
		      X509CertSelector sel = new X509CertSelector();
		      sel.setIssuer(certificato.getIssuerX500Principal());
		      sel.setSerialNumber(certificato.getSerialNumber());
		      
		      Collection firmatari = signers.getSigners();
		      Iterator it_firmemultiple = firmatari.iterator();

		      int len = firmatari.size();

		      SignerInformation si_padre  = null;

		      SignerInformation curr = null;

				Vector vec = new Vector();


				
				// One slot per vault, or a single slot when vaults is null; it travels down
				// through CounterSign and its entries are read below as the counter-signers'
				// certificates.
				X509Certificate[] signer_cert = new X509Certificate[(vaults != null) ? vaults.length : 1];
				
			      // Returns the top-level signer rebuilt with the new counter-signature, or null
			      // when firma matches no signature in the tree.
			      si_padre = modificaControfirma(signedData,null,firma,ADD,0,vaults,signer_cert);
			      
			      if(si_padre==null)
			      {
			    	  utils.writeLog2("non e' stato possibile aggiungere la controfirma");
			    	  return null;
			      }
			      
				// Rebuilds the signer list in order, replacing each signer whose SID matches the
				// rebuilt one.
				while (it_firmemultiple.hasNext())
				   {

				    curr  = (SignerInformation)it_firmemultiple.next();
				    
				    if(curr.getSID().equals(si_padre.getSID()))
				    {
				    	vec.add(si_padre);
				    	
				    }
				    else
				    	vec.add(curr);
		
				   }
				
			      //Aggiungo tutti i cert dei vault ai cert del pkcs#7
					
			      if(vaults!=null)
			      {
				      int len_vaults = vaults.length;
				      
						// Each vault's certificate is added unless certList already contains it;
						// with null vaults, slot 0 is added when it was set.
						for(int i=0;i<len_vaults;i++)
						{
						      ALIAS = vaults[i].getAliasPrivateKey(parameters.NON_REPUDIATION);
						      cert = signer_cert[i];

						      if(!certList.contains(cert))
						    	  certList.add(cert);
						}
			      }
			      else if(signer_cert[0]!=null)
			      {
				    	  certList.add(signer_cert[0]);
			      }
		      
		      
		      // JcaCertStore takes both the X509CertificateHolder entries from the old store and
		      // the X509Certificate entries added above.
		      Store nuovo_store = new JcaCertStore(certList);
		      // Certificates are replaced first, then signers; each call returns a new
		      // CMSSignedData, so signedData is reassigned both times.
		      signedData = CMSSignedData.replaceCertificatesAndCRLs(signedData, nuovo_store, null, null);
		      
		      	signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(vec));
		      
		      return signedData;
		      

	}	
	
	/**
	 * Logs the SID and serial number of each SignerInformation in the collection.
	 */
	public static void printsignerInfo(Collection coll) throws Exception
	{
		
		SignerId id = null;
		BigInteger big = null;
		
		Iterator it = coll.iterator();
		
		while(it.hasNext())
		{
			SignerInformation signer = (SignerInformation)it.next();
			id = signer.getSID();
			big = id.getSerialNumber();
			
			utils.writeLog2("***************firmatari************");
			utils.writeLog2("            id: "+ id);
			utils.writeLog2("            big: "+ big);
			
		}
			
	}
	  
	/**
	 * Logs the signer's SID, serial and Base64 signature, then each counter-signer. Each
	 * counter-signer is logged once under the counter-signature header and then again in full by
	 * the recursive call, which descends into its own counter-signatures.
	 */
	public static void printsignerInfo(SignerInformation signerinfo) throws Exception
	{
		
		SignerId id = null;
		BigInteger big = null;
		
		id = signerinfo.getSID();
		big = id.getSerialNumber();
		
		utils.writeLog2("***************Signer************");
		utils.writeLog2("            id: "+ id);
		utils.writeLog2("            big: "+ big);
		
		Base64 b64 = new Base64();
		String firmaenc = new String(Base64.encode(signerinfo.getSignature()));			
		utils.writeLog2("            firma: "+ firmaenc);
		

		SignerInformationStore store = signerinfo.getCounterSignatures();

		Collection coll = store.getSigners();
		
		Iterator it = coll.iterator();
		
		while(it.hasNext())
		{
			SignerInformation signer = (SignerInformation)it.next();
			id = signer.getSID();
			big = id.getSerialNumber();
			
			utils.writeLog2("***************Controfirma************");
			utils.writeLog2("            id: "+ id);
			utils.writeLog2("            big: "+ big);

			firmaenc = new String(Base64.encode(signer.getSignature()));
			utils.writeLog2("            firma: "+ firmaenc);
			
			SignerInformationStore store2 = signer.getCounterSignatures();
			
			if(store2!=null)
				printsignerInfo(signer);
			
		}
			
	}
	
	/**
	 * Only creates an instance; no counter-signing is run from here.
	 */
	public static void main(String[] args) 
	{
		countersignerutil cs = new countersignerutil();
	}
	

}
