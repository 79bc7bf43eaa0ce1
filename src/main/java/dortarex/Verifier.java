/*
 * Verifies XMLDSig/XAdES signatures in a parsed DOM document and records each outcome in a
 * RisultatiVerifica, which is pushed onto a PilaRisultatiVerifica. The desecure overloads open a
 * file or stream, parse it, pick every ds:Signature that is not inside a xades:CounterSignature,
 * and call LeggiRisultati once per signature. LeggiRisultati validates with the JSR 105
 * XMLSignatureFactory, builds a certificate path from the embedded certificates, and checks each
 * signed reference. For a reference it checks the digest algorithm, the signed KeyInfo
 * (checkSignerCertificate), the SignedProperties/SigningCertificate (checkSigningCertificate) and
 * the SigningTime. It can then validate the signer certificate and recurse into
 * counter-signatures. The static provider field is shared by every instance, and all
 * namespace-aware XPath queries go through getXpathExpr with the ds and xades prefixes.
 */
package dortarex;

import evvalio.CertPathVerifier;
import evvalio.CertificateUtils;
import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerifica;
import evvalio.ValidaCertificato;
import evvalio.parameters;
import evvalio.util;
import evvalio.utils;

import exceptions.MalformedDataException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Verifier 
{
	/**
	 * Shared by all Verifier instances because it is static; while null, LeggiRisultati asks
	 * XMLSignatureFactory for its default DOM implementation.
	 */
	private static Provider provider = null;

	/**
	 * Overwrites the static provider, so the most recently constructed Verifier decides the
	 * factory provider for every instance, including ones created earlier.
	 */
	public Verifier(Provider _provider)
	{
		provider = _provider;
	}	
	
	/**
	 * Marks the generic format check as failed with flag 1, the given text and the code
	 * SIGNATURE_INTEGRITY_FORMAT_ERRORS; a later call replaces the earlier message, so only the
	 * last format error survives.
	 */
	public void impostaAltriErroriFormato(RisultatiVerifica risultati, String message)
	{
		risultati.getVerifyChecks().setOtherFormatCheck(1);
		risultati.getVerifyChecks().setOtherFormatMessageCheck(message);
		risultati.getVerifyChecks().setOtherFormatCodeCheck(parameters.SIGNATURE_INTEGRITY_FORMAT_ERRORS);		
	}
	//******************************************************************************
	// LeggiRisultati - in base ai risultati di dom validate imposta il vettore di
	// risultati per la verifica della firma xml
	//******************************************************************************
	public int LeggiRisultati(Node node_signature, RisultatiVerifica risultati, String pol, boolean firmaitaliana, boolean verificacertificato)
	{		
		// Return value: 1 when the key selector cannot be built, 3 when ValidaCertificato reports
		// a policy reading error, otherwise whatever eseguiControlli returned, or 0 if certificate
		// validation did not run; exceptions caught at the end leave ret as it stood.
		int ret = 0;		
		// Fixed at true and never reassigned, so the SignedProperties branch runs in both Italian
		// and European mode and the normativa is always recorded as IT.
		boolean modificanormativa = true;
		
		try
		{
			// Insieme di chiavi per la validation
			KeyValueKeySelector keySelector = null;
			
			// contesto di validazione
			DOMValidateContext valContext;

			// azzeramento degli altri errori di formato
			risultati.getVerifyChecks().setOtherFormatCheck(0);
			// The three "other format" fields are cleared first, so a reused RisultatiVerifica
			// does not carry over a message from an earlier run.
			risultati.getVerifyChecks().setOtherFormatMessageCheck("");
			risultati.getVerifyChecks().setOtherFormatCodeCheck(0);			
			
			//si chiama il costruttore che individua il keyvalue
			//che verra' usato per la validazione
			try
			{
				// The selector receives risultati; if its constructor throws, the message is
				// recorded and the method returns 1 at once, skipping certificate validation and
				// counter-signature processing.
				keySelector = new KeyValueKeySelector(risultati, null, null, true);
				
				if (keySelector == null)
				{
					impostaAltriErroriFormato(risultati, "Errore di individuazione chiave pubblica");
				}
			}
			
			catch(Exception e)
			{
				impostaAltriErroriFormato(risultati, "Errore di lettura chiave pubblica :" + e.getMessage());
				return(1);
			}
			
			//si valida la firma
			boolean coreValidity = false;
			if (keySelector != null)
			{
				try
				{
					// The validate context binds the key selector to this Signature node; the same
					// context is later passed to unmarshal and validate, so both see the same
					// selector and properties.
					valContext = new DOMValidateContext(keySelector, node_signature);
					
					XMLSignatureFactory factory = null;
					
					// Uses the provider handed to the constructor when one was given; otherwise
					// the platform default DOM factory.
					if (provider != null)
					{
						factory = XMLSignatureFactory.getInstance("DOM", provider);
					}
					
					else
					{
						factory = XMLSignatureFactory.getInstance("DOM");
					}
					
					// Logs which provider actually served the factory, which helps when the
					// default and an explicit provider behave differently.
					utils.writeLog2("XMLFactoryProvider : " + factory.getProvider().getName());
		
					// mantiene in cache il contenuto dei reference per poterlo rileggere dopo la validazione
					valContext.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
		
					//si ottiene l'oggetto xml signature
					//si controlla la validita' della firma
					XMLSignature signature = null;
				
					try
					{
						// Any unmarshal failure is turned into a generic Exception; it lands in
						// the catch that records "Errore di verifica: Errore di unmarshal della
						// Signature" as a format error.
						signature = factory.unmarshalXMLSignature(valContext);
					}
					
					catch(Exception e)
					{
						e.printStackTrace();
						throw new Exception("Errore di unmarshal della Signature"); 
					}
		
					if (signature != null)
					{
						String alg = "";
						
						// Format checks run only when PAR_FORMATCHECK is "1"; in Italian mode the
						// digest-algorithm fields are reset, and then the SignatureMethod must be
						// rsa-sha256, compared after lower-casing the URI.
						if (parameters.PAR_FORMATCHECK.equals("1"))
						{
							if (firmaitaliana)
							{
								utils.writeLog5("Richiesta la verifica del formato di firma xml come FIRMAITALIANA");
								
								risultati.getVerifyChecks().setDigestAlgorithmOidCheck(0);
								risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(0);
								
								alg = signature.getSignedInfo().getSignatureMethod().getAlgorithm();

								if (!alg.toLowerCase().equals("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"))
								{
									risultati.getVerifyChecks().setEncryptionAlgCheck(1);
									risultati.getVerifyChecks().setEncryptionAlgCodeCheck(1);
									utils.writeLog4("Algoritmo di firma non conforme alla normativa");
								}

								else
								{
									utils.writeLog4("Eseguito il controllo sull'algoritmo di firma");
								}								
							}
							
							else
							{
								utils.writeLog5("Richiesta la verifica della firma xml come FIRMAEUROPEA");
							}
						}
	
						//store per la lista dei certificati
						JcaCertStore store = null;
						
						try
						{
							// Core validation checks the SignedInfo signature and every reference
							// digest; because cacheReference was set, each reference keeps its
							// digested input so getDigestInputStream can be read in the loop
							// below.
							coreValidity = signature.validate(valContext);
							
							ArrayList intermediateCerts = null;
							// Certificates come from the Signature's direct ds:KeyInfo/ds:X509Data
							// children; the two one-element arrays act as output parameters filled
							// by getCertPathList.
							ArrayList list = Verifier.getCertificates((Element) node_signature);
							
							X509Certificate[] lastCertInChain_no_root = new X509Certificate[1]; 
							X509Certificate[] firstCertInChain = new X509Certificate[1]; 
							intermediateCerts = CertPathVerifier.getCertPathList(list, lastCertInChain_no_root, firstCertInChain, risultati.getSignerCert());
														
							// Path fields in risultati are set only when at least one path
							// certificate was returned; otherwise any previous values stay as they
							// were.
							if (intermediateCerts.size() > 0)
							{					
								risultati.setCertPath(intermediateCerts);
								risultati.setLastPathCert(lastCertInChain_no_root[0]);
								risultati.setFirst_cert_in_certpath(firstCertInChain[0]);
							}

							// The store built from the embedded certificates is what
							// checkSigningCertificate searches by issuer and serial; while store
							// is null, that lookup cannot succeed.
							if (list != null)
							{
								store = new JcaCertStore(list);							
							}
		
							// Integrity result: 0/0 on success; on failure the integrity flag is 1
							// and the digest code is set to UNKNOWN_DIGEST_ALGORITHM, because the
							// failing algorithm is not identified.
							if (coreValidity == true)
							{
								risultati.getVerifyChecks().setSignatureIntegrityCheck(0);
								risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(0);
								utils.writeLog4("Eseguita la valutazione dell'integrita' della firma");
							}
	
							else
							{
								
								utils.writeLog4("La firma non risulta integra");
								risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(parameters.UNKNOWN_DIGEST_ALGORITHM);
								risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
								risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
							}
		
							// Each reference is visited in SignedInfo order; j is its zero-based
							// index, used only in log messages.
							Iterator i = signature.getSignedInfo().getReferences().iterator();
							Reference refer = null;
							// These two flags make KeyInfo and SigningCertificate be evaluated at
							// most once each, by the first reference that yields a definite
							// result.
							boolean valutatoKeyInfo = false;
							boolean valutatoSigningCertificate = false;
							ArrayList uri_list = new ArrayList();
							int j = 0;
		
							while (i.hasNext())
							{
								refer = (Reference) i.next();
								
								//si cerca il reference per valutare KeyInfo e SigningCertificate
		
								if (coreValidity && parameters.PAR_FORMATCHECK.equals("1"))
								{
									// Per-reference checks run only when the signature is valid
									// and format checking is on; in Italian mode each reference's
									// DigestMethod must be xmlenc#sha256, and any other URI sets
									// DIGEST_ALGORITHM_INVALID.
									if (firmaitaliana)
									{
										alg = refer.getDigestMethod().getAlgorithm();									
										
										if (!alg.toLowerCase().equals("http://www.w3.org/2001/04/xmlenc#sha256"))
										{
											risultati.getVerifyChecks().setDigestAlgorithmOidCheck(1);
											risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(parameters.DIGEST_ALGORITHM_INVALID);
											utils.writeLog4("Algoritmo di digest per il reference " + j + " non corretto: " + alg);
										}
										
										else
										{
											utils.writeLog4("Eseguito il controllo sull'algoritmo di digest per il reference " + j);
										}
									}
									
									// get the contents of the reference
									InputStream reference_i = refer.getDigestInputStream();
									
									try
									{
										// The cached stream may already have been consumed by
										// validation, so it is rewound before parsing; a failing
										// reset is only printed, and parsing proceeds from
										// wherever the stream stands.
										reference_i.reset();
									}
									
									catch (Exception e)
									{
										e.printStackTrace();
									}
		
									if (reference_i != null)
									{
										// The referenced content is parsed as a standalone
										// Document, so checks below see only what was actually
										// signed, not the surrounding file.
										Document doc = Utils.getDocument(reference_i);
									
										Element root = doc.getDocumentElement();
										String rootns = root.getNamespaceURI();
										
										String uri = refer.getURI();
										
										// References whose root is in neither the XAdES nor the
										// XMLDSig namespace count as signed data objects and go
										// into uri_list. A reference to xades:SignedProperties is
										// left out, while an empty-URI reference is listed but not
										// logged.
										if (!"http://uri.etsi.org/01903/v1.3.2#".equals(rootns) && !"http://www.w3.org/2000/09/xmldsig#".equals(rootns))
										{
											uri_list.add(uri);
											
											if (!uri.equals(""))
											{
												utils.writeLog5("Trovato un reference per la seguente uri: " + "\"" + uri + "\"" + " nel namespace " + rootns);
											}
										}

										// References with an empty URI (the whole document) are
										// never examined for KeyInfo or SignedProperties; only
										// fragment or external URIs are.
										if (!uri.equals(""))
										{
											//si legge e controlla il KeyInfo sul riferimento ottenuto
											if (valutatoKeyInfo == false && valutatoSigningCertificate == false)
											{
												// KeyInfo is checked only while neither flag is set,
												// so once SigningCertificate has been evaluated,
												// later references no longer trigger this check.
												// Code 1 means this reference is not the KeyInfo,
												// and the search continues.
												int ok = checkSignerCertificate(node_signature, doc, risultati.getSignerCert());
												
												switch (ok)
												{
												case 0:
													{
														risultati.getVerifyChecks().setSigningCertCheck(0);
														risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.TROVATO_KEYINFOFIRMATO);
														valutatoKeyInfo = true;
														utils.writeLog4("Eseguita la valutazione del keyinfo");
													}
													break;
														
												case 1:
													{
														utils.writeLog5("Il documento valutato non e' relativo al keyinfo firmato");
									
													}
													break;
													
												case 2:
													{
														risultati.getVerifyChecks().setSigningCertCheck(1);
														risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.SIGNING_CERT_NOT_VALID);
														valutatoKeyInfo = true;
														utils.writeLog4("Il certificato usato per la verifica della firma non corrisponde a quello firmato");
														
													}
													break;
													
												case 3:
													{
														risultati.getVerifyChecks().setSigningCertCheck(1);
														risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.ERR_NOT_FOUND_IN_EXPECTED_NAMESPACE);														
														valutatoKeyInfo = true;
														utils.writeLog4("Errore di namespace nella sezione KeyInfo");
													}
													break;			
													
												case 4:
													{
														risultati.getVerifyChecks().setSigningCertCheck(1);
														risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.CERT_NOT_FOUND);
														valutatoKeyInfo = true;
														utils.writeLog4("certificato non trovato nel keyinfo firmato");
													}
													break;			
												
												// An unexpected code marks the signing certificate
												// as unknown but leaves valutatoKeyInfo false, so a
												// later reference can still run the KeyInfo check.
												default:
												{
													utils.writeLog4("Caso non gestito nel controllo del keyinfo");
													
													risultati.getVerifyChecks().setSigningCertCheck(1);
													risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.UNKNOWN_SIGNING_CERTIFICATE);
												}
												break;												
												}
											}
											
											//si prosegue ora valutando il riferimento alle SignedProperties
											if (valutatoSigningCertificate == false)
											{
												// The reference Type is read here because a matching
												// SigningCertificate (code 0) counts only when the
												// reference also declares itself as
												// SignedProperties.
												String type = refer.getType();						
												
												// Always true while modificanormativa stays true; it
												// would only skip the check for Italian signatures
												// if that local were false.
												if ((firmaitaliana && !modificanormativa) == false)
												{
													int ok = 0;
													
													try
													{
														// Any exception from the check is mapped to 7, which
														// falls into the default branch and records
														// UNKNOWN_SIGNING_CERTIFICATE.
														ok = checkSigningCertificate(node_signature, doc, store, risultati.getSignerCert(), firmaitaliana, risultati);
													}
													
													catch (Exception e)
													{
														e.printStackTrace();
														ok = 7;
													}
													
													// Codes: 0 match, 1 reference is not
													// SignedProperties, 2 certificate hash mismatch, 3
													// issuer/serial not in store, 4 namespace or missing
													// tag, 5 digest algorithm rejected, 6 no
													// SignedSignatureProperties or SigningCertificate.
													// Codes 1 and 6 leave the flag false, so later
													// references are still tried.
													switch (ok)
													{
													case 0:
														{
															// The Type comparison ignores case; a correct digest
															// under a reference without the SignedProperties
															// type still fails with SIGNING_CERT_TYPE_NOT_VALID.
															if (type.equalsIgnoreCase("http://uri.etsi.org/01903#SignedProperties"))
															{
																risultati.getVerifyChecks().setSigningCertCheck(0);
																risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.TROVATO_SIGNINGCERTIFICATEFIRMATO);
																
															}															
															else
															{																																
																risultati.getVerifyChecks().setSigningCertCheck(1);
																risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.SIGNING_CERT_TYPE_NOT_VALID);
															}
															
															valutatoSigningCertificate = true;
															// readAndCheckSigningTimeValue can throw (bad
															// parameter or unparsable time); that escapes this
															// try, which only catches XMLSignatureException, and
															// ends up recorded as a format error by the outer
															// catch.
															readAndCheckSigningTimeValue(doc, risultati);
															
															utils.writeLog5("Verificato correttamente il SigningCertificate");														
														}
														break;
														
													case 1:
														{
															utils.writeLog5("il reference "  + " " + j + " non e' relativo alle SignedProperties");														

														}
														break;			
														
													case 2:
														{
															risultati.getVerifyChecks().setSigningCertCheck(1);
															risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.CERTHASH_NOT_MATCH);
															valutatoSigningCertificate = true;
															utils.writeLog5("Controllo dell'hash del certificato presente nel SigningCertificate fallito");
															readAndCheckSigningTimeValue(doc, risultati);
														}
														break;

													case 3:
														{
															risultati.getVerifyChecks().setSigningCertCheck(1);
															risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.CERT_ISSUERSERIAL_NOT_MATCH);
															valutatoSigningCertificate = true;
															utils.writeLog5("Controllo IssuerSerial nel SigningCertificate fallito");
															readAndCheckSigningTimeValue(doc, risultati);
														}
														break;
														
													case 4:
														{
															// Namespace errors stop further SigningCertificate
															// evaluation but, unlike codes 0, 2, 3 and 5, do not
															// read the SigningTime.
															risultati.getVerifyChecks().setSigningCertCheck(1);
															risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.ERR_NOT_FOUND_IN_EXPECTED_NAMESPACE);
															valutatoSigningCertificate = true;
														}
														break;
														
													case 5:
														{
															risultati.getVerifyChecks().setSigningCertCheck(1);
															risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.DIGEST_ALGORITHM_SIGNING_CERTIFICATE_INVALID);
															valutatoSigningCertificate = true;
															utils.writeLog5("Controllo algoritmo di digest nel SigningCertificate fallito");
															readAndCheckSigningTimeValue(doc, risultati);
														}
														break;
														
													case 6:
														{
															// With no SigningCertificate present, the check flag
															// is 0, the code is left untouched and the flag
															// stays false, yet SigningTime is still evaluated
															// for this reference.
															risultati.getVerifyChecks().setSigningCertCheck(0);
															//controllo sulla presenza di SigningTime ed eventuale lettura del suo valore
															readAndCheckSigningTimeValue(doc, risultati);
														}
														break;
														
													default:
													{
														utils.writeLog5("Caso non gestito nel controllo del SigningCertificate");
														
														risultati.getVerifyChecks().setSigningCertCheck(1);
														risultati.getVerifyChecks().setSigningCertCodeCheck(parameters.UNKNOWN_SIGNING_CERTIFICATE);
													}
														break;
													}
													
													//scrittura a log
													if (valutatoSigningCertificate)
													{														
														utils.writeLog4("Eseguita la valutazione del SigningCertificate");
													}
												}
											}
										}
									}
								}
								// The index advances for every reference, including ones skipped
								// because validation failed or their URI was empty.
								j++;
							}
							
							// Stored even when empty, for example when the signature is invalid or
							// format checking is off, since the loop adds URIs only inside the
							// checked branch.
							risultati.setUrilist(uri_list);
							
							if (parameters.PAR_FORMATCHECK.equals("1"))
							{
								// A signed KeyInfo or SigningCertificate classifies the signature
								// as XAdES. Otherwise a valid signature is marked NOT_XADES with
								// SIGNING_CERTIFICATE_KEY_INFO_NOT_FOUND, and an invalid one
								// leaves the format fields unchanged.
								if (valutatoKeyInfo || valutatoSigningCertificate)
								{
									risultati.setSignatureFormat(parameters.IS_XADES);
									risultati.getVerifyChecks().setIsCadesCheck(0);
									risultati.getVerifyChecks().setIsCadesCodeCheck(0);	
									
									if (!modificanormativa)
									{
										if (valutatoKeyInfo)
										{
											risultati.setNormativa("IT");
										}
										
										else
										{
											risultati.setNormativa("EU");
										}
									}
									
									else
									{
										risultati.setNormativa("IT");									
									}
								}
								
								else
								{
									if (coreValidity)
									{								
										risultati.setSignatureFormat(parameters.NOT_XADES);
										risultati.getVerifyChecks().setIsCadesCodeCheck(parameters.SIGNING_CERTIFICATE_KEY_INFO_NOT_FOUND);
										risultati.getVerifyChecks().setIsCadesCheck(1);
									}
								}
								
								if (coreValidity)
								{
									utils.writeLog4("Eseguito il controllo sulla presenza del keyinfo e signingcertificate ");
								}									
							}																	
						}
						
						catch(XMLSignatureException e)
						{
							// A KeySelectorException as cause means no usable verification key was
							// found, which is reported with its own integrity code; any other
							// cause also records the exception message as a format error.
							String name = e.getCause().getClass().getName();
							
							if (name.endsWith("KeySelectorException"))
							{
								risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
								risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED_NO_CERT);
							}
							
							else
							{
								risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
								risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);
								impostaAltriErroriFormato(risultati, e.getMessage());
							}
							
							risultati.getVerifyChecks().setDigestAlgorithmOidCodeCheck(parameters.UNKNOWN_DIGEST_ALGORITHM);
						}
					}
					
					else
					{
						// Reached if the factory returned no signature object; it is treated as a
						// structural format error plus an integrity failure.
						impostaAltriErroriFormato(risultati, "Impossibile inizializzare l'oggetto XMLSignature: probabile errore formato struttura Signature");
						risultati.getVerifyChecks().setSignatureIntegrityCheck(1);
						risultati.getVerifyChecks().setSignatureIntegrityCodeCheck(parameters.SIGNATURE_INTEGRITY_CHECK_FAILED);						
					}
				}
				
				catch(Exception e2)
				{
					// Any other failure in validation or the reference checks is recorded here,
					// and processing continues to certificate validation and counter-signatures.
					impostaAltriErroriFormato(risultati, "Errore di verifica: " + e2.getMessage());
				}
			}
			
			// Certificate validation runs only when a signer certificate is known and was
			// requested. It gets a fresh X509 object from the encoded certificate, the policy, the
			// reference date, any SigningTime read above, and the CRL flag from PAR_ENABLECRLCHECK
			// "1".
			if (risultati.getSignerCert() != null && verificacertificato == true)
			{
				utils.writeLog4("Richiesta la validazione del certificato");
				ValidaCertificato valida = new ValidaCertificato(CertificateUtils.makeX509Cert(risultati.getSignerCert().getEncoded()), pol, risultati.getVerificaRispettoA(), risultati.getSigningTime(), (parameters.PAR_ENABLECRLCHECK.equals("1") ? true : false));
				ret = valida.eseguiControlli(risultati);
				
				// Code 3 means the policies could not be read; the method returns at once, so
				// counter-signatures of this signature are not processed.
				if (ret == 3)
				{
					utils.writeLog3("Errore nella lettura delle Policy. Certificato non validato");
					return(3);
				}
			}
						
			//Code management CounterSignatures

			int numNodes = 0;
			// Counter-signatures are searched relative to this Signature node, so nested ones are
			// found by the recursive calls, not here.
			NodeList countersignatures = getCounterSignaturesElement(node_signature);
			
			if (countersignatures!=null)
				numNodes = countersignatures.getLength();

			//Risultati controfirme
			RisultatiVerifica[] counterSigners = risultati.getListCounterSigners();
			
			// A new array sized to the node count replaces any earlier list. Each
			// CounterSignature's first ds:Signature descendant is verified recursively with its
			// own RisultatiVerifica and id k, and the recursive return value is ignored. With two
			// counter-signatures where the second lacks a Signature, the list is [result, null]
			// and the parent gets a format error.
			if (numNodes > 0){
				counterSigners = new RisultatiVerifica[numNodes];
				risultati.setListCounterSigners(counterSigners);
			
				//Scorro i CounterSignature
				for (int k=0; k < numNodes; k++)
				{				
					Element el = (Element) countersignatures.item(k);
					Element sign = (Element) el.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
	
					if (sign != null)
					{
						//creo una nuova struttura per i risultati di questa controfirma
						counterSigners[k] = new RisultatiVerifica();
						counterSigners[k].setId(k);
						LeggiRisultati(sign, counterSigners[k], pol, firmaitaliana, verificacertificato);
					}			
					
					else
					{
						impostaAltriErroriFormato(risultati, "Elemento signature assente nella controfirma");
						System.out.println("Elemento signature assente nella controfirma " + k);
					}
				}
				
				// Returns the parent's own certificate-validation code, unaffected by
				// counter-signature outcomes.
				return ret;
			}

			else
			{
				// No counter-signatures clears any list left from an earlier use of this object.
				risultati.setListCounterSigners(null);
			}
			
		}
		
		catch (Exception e)
		{
			// Failures outside the inner handlers, such as XPath errors, are only printed; the
			// method still returns ret as it stood.
			e.printStackTrace();
		}

		return ret;
	}
	
	//******************************************************************************
	// checkSignerCertificate
	//******************************************************************************
	public int checkSignerCertificate(Node node_signature, Document doc, X509Certificate signerCert)
	{
		// doc is the parsed content of one reference. Codes: 0 every X509Certificate in its first
		// KeyInfo equals the signer certificate, 1 not a KeyInfo or any exception, 2 a certificate
		// differs, 3 namespace or Id mismatch or no certificate element, 4 null text.
		X509Certificate cert = null;
		int ret = 0;
		
		try
		{

			// With no KeyInfo in the XMLDSig namespace, getElementById looks for an element whose
			// ID-typed attribute is "KeyInfo"; if one exists, its namespace is logged and 3
			// returned, otherwise the document is treated as unrelated (1).
			NodeList keyinfos = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
			int len = keyinfos.getLength();		// controllo sulla presenza del namespace
			if(len==0){
				Element el = doc.getElementById("KeyInfo");
				if(el!=null) {
					String nmsp = el.getNamespaceURI();
					utils.writeLog4("KeyInfo trovato nel namesapce "+nmsp+". Namespace atteso "+"http://www.w3.org/2000/09/xmldsig#");
					return 3;
				}else
					return 1;
			}


			// controllo sulla presenza del namespace
			String id_keyinfo = ((Element) keyinfos.item(0)).getAttribute("Id");
			// The KeyInfo Id in the signed content must equal the Id of the Signature's direct
			// ds:KeyInfo child; a missing node or a different Id both yield 3.
			int res = checkKeyInfoNS((Element) node_signature, id_keyinfo);
			if(res==1)
				return 3;
			
			// Only certificates inside the first KeyInfo are compared; none at all is reported as
			// 3.
			NodeList certs = ((Element) keyinfos.item(0)).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
			len = certs.getLength();
			if(len == 0) {
				utils.writeLog4("Tag X509Certificate non trovato nel namesapce "+"http://uri.etsi.org/01903/v1.3.2#");
				return 3;
			}
			
			// Each certificate must have exactly the signer certificate's DER encoding, so a
			// KeyInfo holding the signer certificate plus a CA certificate returns 2 at the CA
			// entry.
			for (int temp=0; temp<len; temp++)
			{
				Node nNode = certs.item(temp);
	
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					String b64 = nNode.getTextContent();
					
					if (b64 == null)
					{
						return 4;
					}
					
					// The element text is passed as bytes to makeX509Cert; a decoding error, or a
					// null signerCert, throws and is mapped to 1 by the catch below.
					cert = CertificateUtils.makeX509Cert(b64.getBytes());
		
					boolean equals = Arrays.equals(cert.getEncoded(), signerCert.getEncoded());
						
					if(!equals) {
						return 2;
					}
				}
			}		
		} 
		
		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}
		
		return ret;
	}

	//******************************************************************************
	// checkSigningCertificate
	//******************************************************************************
	public int checkSigningCertificate(Node node_signature, Document doc, JcaCertStore cs, X509Certificate signerCert, boolean firmaitaliana, RisultatiVerifica risultati) throws XPathExpressionException, CertificateException, NoSuchProviderException, IOException
	{
		// doc is one reference's parsed content. Returns 0 match, 1 no SignedProperties, 2 hash
		// mismatch or digest error, 3 issuer/serial not found, 4 namespace or missing tag, 5
		// rejected algorithm, 6 missing SignedSignatureProperties/SigningCertificate; declared
		// exceptions reach LeggiRisultati as code 7.
		int ret = 0;
		int c;
		int len = 0;
		NodeList signedProperties = doc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
		if(signedProperties != null)
			len = signedProperties.getLength();
		// getElementsByTagName matches the exact node name, so the fallback finds only an
		// unprefixed SignedProperties outside the XAdES namespace; found means a namespace error
		// (4), absent means this reference is not SignedProperties (1).
		if(len==0){
			NodeList el = doc.getElementsByTagName("SignedProperties");
			int size = 0;
			if(el!=null)
				size = el.getLength();
			if(size>0){
					String nm = ((Element)el.item(0)).getNamespaceURI();
					utils.writeLog4("SignedProperties trovate nel namesapce "+nm+" anziche' " + "http://uri.etsi.org/01903/v1.3.2#");
					return 4;
			}else{
				utils.writeLog4("SignedProperties non trovate nel namesapce "+"http://uri.etsi.org/01903/v1.3.2#");
				return 1;
			}
		}
	
		// controllo sulla presenza del namespace
		String id_signed_properties = ((Element) signedProperties.item(0)).getAttribute("Id");
		// Code 1 (no ds:Object/xades:QualifyingProperties/xades:SignedProperties under the
		// Signature) becomes 4; an Id mismatch (2) does not stop the check.
		ret = checkQualifyingPropertiesNS((Element) node_signature, id_signed_properties);
		if(ret==1)
			return 4;
		
		// The fallback searches the exact name signedSignatureProperties; only a match there gives
		// 4, otherwise the missing element is reported as 6.
		NodeList signedSignatureProperties = ((Element) signedProperties.item(0)).getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedSignatureProperties");
		int size = 0;
		if(signedSignatureProperties!=null)
			size = signedSignatureProperties.getLength();
		
		if(size==0){
			NodeList tmp = ((Element) signedProperties.item(0)).getElementsByTagName("signedSignatureProperties");
			if(tmp != null)
				size = tmp.getLength();
			if(size>0){
				utils.writeLog4("SignedSignatureProperties non trovato nel namesapce "+"http://uri.etsi.org/01903/v1.3.2#");
				return 4;
			}
			else{
				utils.writeLog5("SignedSignatureProperties non individuato");
				return 6;
			}
		}

		// Same pattern for SigningCertificate: a same-named element outside the XAdES namespace
		// gives 4, none gives 6.
		NodeList signedCertificates = ((Element) signedProperties.item(0)).getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SigningCertificate");
		size = 0;
		if(signedCertificates!=null)
			size = signedCertificates.getLength();
		
		if(size==0){
			NodeList tmp = ((Element) signedProperties.item(0)).getElementsByTagName("SigningCertificate");
			if(tmp != null)
				size = tmp.getLength();
			if(size>0){
				utils.writeLog4("SigningCertificate non trovato nel namesapce "+"http://uri.etsi.org/01903/v1.3.2#");
				return 4;
			}
			else{
				utils.writeLog5("SigningCertificate non individuato");
				return 6;
			}
		}
	
		// confronto tra il certificato indicato nel SigningCertificate e quello del firmatario
		NodeList certs = ((Element) signedCertificates.item(0)).getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "Cert");
		// Cert elements under the first SigningCertificate; an empty list is a missing-tag error
		// (4).
		if(certs!=null)
			size = certs.getLength();
		
		if(size==0 || certs==null){
			utils.writeLog4("Cert non trovato nel namesapce "+"http://uri.etsi.org/01903/v1.3.2#");
			return 4;
		}

		String algorithm = "";
		String cert_hash = "";
		String IssuerName = "";
		String SerialNumber = "";
		boolean equal = true;
		byte[] digest = null;
		
		// The bound is len, the SignedProperties count, while items come from certs; every path
		// through an element iteration returns, so only the first Cert is compared.
		for (int temp=0; temp<len; temp++)
		{
			Node nNode = certs.item(temp);
			
			if (nNode.getNodeType() == Node.ELEMENT_NODE)
			{
				//ESTRAZIONE HASH
				NodeList children = ((Element) nNode).getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "CertDigest");
				// For each CertDigest, the first DigestMethod's Algorithm and first DigestValue
				// are read; with several CertDigest elements the last one's values are kept.
				int count = 0;
				if(children!=null)
					count = children.getLength();

				if(count==0 || children ==null) {
					utils.writeLog4("CertDigest non trovato nel namesapce "+"http://uri.etsi.org/01903/v1.3.2#");
					return 4;
				}
				
				for(c=0; c<count; c++) {
					NodeList digestmethods = ((Element) children.item(c)).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
					size = 0;
					if(digestmethods!=null)
						size = digestmethods.getLength();

					if(digestmethods==null || size==0) {
						utils.writeLog4("Tag DigestMethod non trovato nel namesapce "+"http://www.w3.org/2000/09/xmldsig#");
						return 4;
					}

					size = digestmethods.getLength();
					algorithm = ((Element) digestmethods.item(0)).getAttribute("Algorithm");
						
					NodeList digestvalues = ((Element) children.item(c)).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");

					if(digestvalues != null) {
						if(digestvalues!=null)
							size = digestvalues.getLength();
							
						if(digestvalues==null || size==0){
							utils.writeLog4("Tag DigestValue non trovato nel namesapce "+"http://www.w3.org/2000/09/xmldsig#");
							return 4;
						}
							
						cert_hash = digestvalues.item(0).getTextContent();
						Base64 b64 = new Base64();
						// DigestValue text is Base64-decoded into the raw hash compared below.
						digest = b64.decode(cert_hash.getBytes());
					}
				}
				
							
			//ESTRAZIONE IssuerSerial
			children = ((Element) nNode).getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "IssuerSerial");
			// Reuses children and count for the IssuerSerial elements of the same Cert.
			count = 0;
				
			if(children!=null)
				count = children.getLength();

			if(count==0 || children ==null){
				utils.writeLog4("Tag IssuerSerial non trovato nel namesapce "+"http://uri.etsi.org/01903/v1.3.2#");
				return 4;
			}

			for(c=0; c<count; c++){
				NodeList X509IssuerNames = ((Element) children.item(c)).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509IssuerName");
				if(X509IssuerNames!=null)
					count = X509IssuerNames.getLength();

				if(count==0 || X509IssuerNames ==null){
					utils.writeLog4("Tag X509IssuerNames non trovato nel namesapce "+"http://www.w3.org/2000/09/xmldsig#");
					return 4;
				}
						
				// IssuerName and SerialNumber take the text of the first X509IssuerName and
				// X509SerialNumber in each IssuerSerial; the last IssuerSerial processed wins.
				IssuerName = ((Element) X509IssuerNames.item(0)).getTextContent();
						
				NodeList X509SerialNumbers = ((Element) children.item(c)).getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509SerialNumber");
				if(X509SerialNumbers!=null) {
					if(X509SerialNumbers!=null)
						count = X509SerialNumbers.getLength();
							
					if(count==0 || X509SerialNumbers ==null){
						utils.writeLog4("Tag X509SerialNumber non trovato nel namesapce "+"http://www.w3.org/2000/09/xmldsig#");
						return 4;
					}
							
					SerialNumber = ((Element) X509SerialNumbers.item(0)).getTextContent();
				}
			}
				
			X509Certificate cert = null;
			Collection coll = null;
			
			try{
				// The issuer string is parsed as an X.500 name and the serial as a decimal
				// BigInteger (e.g. "4660" gives 4660); a non-numeric serial or no match in the
				// store returns 3.
				X500Name name = new X500Name(IssuerName);
				SignerId sid = new SignerId(name, new BigInteger(SerialNumber));
				int num = 0;
				coll = cs.getMatches(sid);
				num = coll.size();
				if(num==0){
					return 3;
				}
						
				// The first store match is re-encoded into an X509Certificate so its hash can be
				// computed below.
				Object o = coll.iterator().next();
				X509CertificateHolder certHolder = (X509CertificateHolder) o;
				cert = CertificateUtils.makeX509Cert(certHolder.toASN1Structure().getEncoded());
			}catch(NoSuchElementException e){
				e.printStackTrace();
				return 3;
			}catch(NumberFormatException e){
				e.printStackTrace();
				return 3;
			}
			
			// The xmlenc#sha256 URI maps to SHA256; in Italian mode anything else returns 5.
			// Otherwise a URI ending in sha1 (e.g. xmldsig#sha1) maps to SHA1, and anything else
			// returns 5. The digest must equal the hash of both the store certificate and the
			// signer certificate.
			if(!algorithm.equals("") && digest!=null){
				String ALGO = "";
				try{
					if(algorithm.toLowerCase().equals("http://www.w3.org/2001/04/xmlenc#sha256"))
						ALGO = "SHA256";
					else{
						if(firmaitaliana)
							return 5;
						else if(algorithm.toLowerCase().endsWith("sha1"))
							ALGO = "SHA1";
						else
							return 5;
					}
							
					byte[] b = util.digest(cert.getEncoded(), ALGO);
					equal = Arrays.equals(digest, b);
			
					byte[] b_signer = util.digest(signerCert.getEncoded(), ALGO);
					boolean equal2 = Arrays.equals(digest, b_signer);

					if (!equal || !equal2)
						return 2;
					else
						return 0;
				
				} catch (Exception e){
					// Any hashing or encoding failure, including a null signerCert, is reported as
					// a mismatch (2).
					e.printStackTrace();
					equal = false;
					return 2;
				}						
			} else {
					// An empty Algorithm or an undecoded digest is treated as missing content (4).
					utils.writeLog4("Algoritmo o digest non valorizzati correttamente");
					return 4;
			}
		}
	  }
	
	// Holds the checkQualifyingPropertiesNS result and is returned only if the loop finishes
	// without returning.
	return ret;
}
	
	//******************************************************************************
	// checkSigningCertificateOLD
	//******************************************************************************
	public int checkSigningCertificateOLD(Document doc, X509Certificate signerCert, boolean firmaitaliana)
	{
		// Name-prefix variant: returns 0 when the CertDigest hash matches the signer certificate,
		// 1 when the root is not SignedProperties or values are missing or parsing fails, 2 on
		// mismatch or hash failure, 3 when the algorithm is rejected. Unlike
		// checkSigningCertificate, 3 here means algorithm, not issuer/serial.
		int ret = 0;

		try
		{
			Element root = doc.getDocumentElement();
			String root_name = root.getNodeName();
			int index = root_name.indexOf("SignedProperties");
			String prefix = "";
			
			if (index == -1)
			{
				return 1;
			}
			
			else
			{
				// The prefix is whatever precedes "SignedProperties" in the root name, e.g.
				// "xades:SignedProperties" gives "xades:", so CertDigest is searched as
				// "xades:CertDigest" by exact node name.
				prefix = root_name.substring(0, index);
			}

			NodeList digests = root.getElementsByTagName(prefix + "CertDigest");
			int len = digests.getLength();
			String algorithm = "";
			String cert_hash = "";
			boolean equal = true;
			byte[] digest = null;
			
			for (int temp=0; temp<len; temp++)
			{
				Node nNode = digests.item(temp);
				
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					NodeList children = nNode.getChildNodes();
					
					int count = children.getLength();

					// Children are matched by substring of their node name, so any prefix works;
					// if several CertDigest elements exist, the last DigestMethod and DigestValue
					// seen are kept.
					for (int j=0; j<count; j++)
					{
						String nn = children.item(j).getNodeName();
						index = nn.indexOf("DigestMethod");
						
						if (index >= 0)
						{
							algorithm = ((Element) children.item(j)).getAttribute("Algorithm");
						}
						
						else
						{
							index = children.item(j).getNodeName().indexOf("DigestValue");
							
							if (index >= 0)
							{
								cert_hash = children.item(j).getTextContent();
								
								Base64 b64 = new Base64();
								digest = b64.decode(cert_hash.getBytes());
							}
						}
					}		
				}
			}

			if (!algorithm.equals("") && digest!=null)
			{
				String ALGO = "";

				try
				{
					// Same algorithm rules as checkSigningCertificate: sha256 always accepted,
					// sha1 only outside Italian mode, anything else rejected.
					if (algorithm.toLowerCase().equals("http://www.w3.org/2001/04/xmlenc#sha256"))
					{
						ALGO = "SHA256";
					}
					
					else
					{
						if (firmaitaliana)
						{
							return 3;
						}
						
						else if (algorithm.toLowerCase().endsWith("sha1"))
						{
							ALGO = "SHA1";
						}
						
						else
						{
							return 3;
						}
					}
						
					byte[] b = util.digest(signerCert.getEncoded(), ALGO);
					
					equal = Arrays.equals(digest, b);
					
					if (equal)
					{
						return 0;
					}
					
					else
					{
						return 2;
					}
				}
				
				catch (Exception e)
				{
					e.printStackTrace();
					equal = false;
					// A hashing failure falls through to the final return with 2.
					ret = 2;
				}
			}

			else
			{
				return 1;
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
			return 1;
		}

		return ret;
	}	

	/*
	 *Metodi pubblici di verifica delle firme xml;
	 *il parsing dell'xml di input puo' avvenire tramite schemaLocations
	 */
	
	public void desecure(String file_to_verify, PilaRisultatiVerifica pila, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception
	{
		// Uses the default signature policy PAR_POLICY_FIRMA and the current time as the reference
		// date.
		desecure(file_to_verify, pila, parameters.PAR_POLICY_FIRMA, new Date(), firmaitaliana, schemaLocations);
		return;
	}
	
	public void desecure(String file_to_verify, PilaRisultatiVerifica pila, String pol, boolean firmaitaliana) throws Exception
	{
		// Delegates with no schema streams, so the file is parsed by the Utils.getDocument
		// overload without schemas.
		desecure(file_to_verify, pila, pol, firmaitaliana, null);		
		return;
	}	
	
	public void desecure(String file_to_verify, PilaRisultatiVerifica pila, String pol, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception
	{
		// The reference date is the moment of the call.
		FileInputStream file_to_verify_is = new FileInputStream(file_to_verify); 
		desecure(file_to_verify_is, pila, pol, new Date(), firmaitaliana, schemaLocations);
		return;
	}

	public void desecure(String file_to_verify, String file_verified, PilaRisultatiVerifica pila, String pol, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception
	{
		// Behaves like the overload without file_verified: same file, current date, same parsing.
		FileInputStream file_to_verify_is = new FileInputStream(file_to_verify); 
		desecure(file_to_verify_is, pila, pol, new Date(), firmaitaliana, schemaLocations);
		return;
	}

	public void desecure(String file_to_verify, PilaRisultatiVerifica pila, String pol, Date data, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception
	{
		// Uses the caller's reference date; a null date becomes the current time further down.
		FileInputStream file_to_verify_is = new FileInputStream(file_to_verify); 
		desecure(file_to_verify_is, pila, pol, data, firmaitaliana, schemaLocations);
		return;
	}
	
    
    /**
     * Legge e ritorna i nodi CanonicalizationMethod del SignatureTimeStamp.
     * @param signature Il nodo Signature di partenza.
     * @return I nodi trovati dalla query.
     * @throws Exception se ci sono problemi con l'XPath.
     */
    private static NodeList getTSCanonicalizationMethodElement(Node signature) throws Exception
    {
    	XPathExpression expr = null;  
		XPathFactory xPathFactory = XPathFactory.newInstance();  
		//Creare un'istanza XPath   
		XPath xpath = xPathFactory.newXPath();
        
		// Crea una query per cercare gli elementi CanonicalizationMethod
		// del SignatureTimeStamp
		String expression = "../*[local-name() = 'Signature']/*[local-name() = 'Object']/*[local-name() = 'QualifyingProperties']/*[local-name() = 'UnsignedProperties']/*[local-name() = 'UnsignedSignatureProperties']/*[local-name() = 'SignatureTimeStamp']/*[local-name() = 'CanonicalizationMethod ']";
		// The path uses local-name() tests throughout, so the ds/xades prefix bindings of
		// getXpathExpr play no part in this match; it starts from the signature's parent.
		expr = getXpathExpr(expression);		

		// Chiama gli elementi estrapolati dalla query   
		NodeList nodi = (NodeList) expr.evaluate(signature, XPathConstants.NODESET);
		
        if (nodi == null){
        	utils.writeLog2("CanonicalizationMethod non presente");
        }
        
        return nodi;
    }
	    
    /**
     * Legge e ritorna i nodi CounterSignature.
     * @param signature Il nodo Signature di partenza.
     * @return I nodi trovati dalla query.
     * @throws Exception se ci sono problemi con l'XPath.
     */
    private static NodeList getCounterSignaturesElement(Node signature) throws Exception
    {
    	XPathExpression expr = null;  
		XPathFactory xPathFactory = XPathFactory.newInstance();  
		//Creare un'istanza XPath   
		XPath xpath = xPathFactory.newXPath();
        
		// Crea una query per cercare tutti gli elementi CounterSignature
		// presenti sotto qualsiasi nodo : //
		String expression = "ds:Object/xades:QualifyingProperties/xades:UnsignedProperties/xades:UnsignedSignatureProperties/xades:CounterSignature";		
		
		// The path is relative to the Signature node: only CounterSignature elements under its
		// direct ds:Object children, bound to the XAdES 1.3.2 namespace, are found.
		expr = getXpathExpr(expression);		

		// Chiama gli elementi estrapolati dalla query   
		NodeList nodi = (NodeList) expr.evaluate(signature, XPathConstants.NODESET);

	    if (nodi == null){
	    	utils.writeLog2("Controfirma non presente");
	    } 
        
        return nodi;
    }
    
	public void desecure(InputStream file_to_verify, PilaRisultatiVerifica pila, String pol, Date data_rif, boolean firmaitaliana, InputStream[] schemaLocations) throws Exception
	{
		Document doc = null;
		
		if (schemaLocations != null)
		{
			// With schema streams present, the overload of Utils.getDocument that takes them is
			// used; otherwise plain parsing.
			doc = Utils.getDocument(file_to_verify, schemaLocations);
		}
		
		else
		{
			doc = Utils.getDocument(file_to_verify);
		}		

		// Whether signer certificates are validated comes from PAR_CERTIFICATECHECK, enabled only
		// by the value "1".
		desecure(doc, pila, pol, data_rif, firmaitaliana, (parameters.PAR_CERTIFICATECHECK.equals("1") ? true : false));
				
		return;		
	}
	
	public void desecure(InputStream file_to_verify, PilaRisultatiVerifica pila, String pol, Date data_rif, boolean firmaitaliana, boolean verificacertificato, InputStream[] schemaLocations) throws Exception
	{
		Document doc = null;
		
		if (schemaLocations != null)
		{
			doc = Utils.getDocument(file_to_verify, schemaLocations);
		}
		
		else
		{
			doc = Utils.getDocument(file_to_verify);
		}		
		
		// Same as the overload above, but the caller decides whether certificates are validated.
		desecure(doc, pila, pol, data_rif, firmaitaliana, verificacertificato);
		
		return;		
	}	

	public void desecure(Document doc, PilaRisultatiVerifica pila, String pol, Date data_rif, boolean firmaitaliana, boolean verificacertificato) throws Exception
	{
		RisultatiVerifica[] risultati = null;
		Date dataverifica = null;
		
		// One reference date is shared by every signature in the document; null means the time of
		// this call.
		if (data_rif != null)
			dataverifica = data_rif;
		
		else
			dataverifica = new Date();
		
		// si recuperano i nodi Signature
		NodeList signatures = (NodeList) getXpathExpr("//ds:Signature[not(ancestor::xades:CounterSignature)]").evaluate(doc, XPathConstants.NODESET);
		// The query finds every ds:Signature in document order, at any depth, except those inside
		// a CounterSignature; those are handled by LeggiRisultati's recursion.
		int size = signatures.getLength();
		
		// A document without signatures still gets a null entry pushed onto the stack before
		// MalformedDataException is thrown, so callers see both.
		if (size == 0)
		{
			utils.writeLog4("Il documento non presenta il nodo signature");
			pila.pushRisultati(risultati);
			throw new MalformedDataException("Elemento Signature non presente");
		}
		
		
		if (size > 0)
		{
			// Each signature gets its own results object with its index as id and the shared
			// reference date. Every return code from LeggiRisultati, including 3, is ignored here,
			// and all results are pushed together after the loop.
			risultati = new RisultatiVerifica[size];

			for (int i=0; i<size; i++)
			{
				risultati[i] = new RisultatiVerifica();
				risultati[i].setId(i);
				risultati[i].setVerificaRispettoA(dataverifica);
				
				Element el = (Element) signatures.item(i);

				//Per ogni firma va creato un oggetto di risultati differente
				LeggiRisultati(el, risultati[i], pol, firmaitaliana, verificacertificato);
			}
			
			pila.pushRisultati(risultati);
		
		}
		

		return;
	}

	/**
	 * Builds a new XPath per call with the prefixes xades (XAdES 1.3.2) and ds (XMLDSig) bound;
	 * expressions using other prefixes fail to compile with XPathExpressionException.
	 */
	private static XPathExpression getXpathExpr(String _expr) throws XPathExpressionException {
		XPathExpression expr = null;

        //Codice per gestire i namespace XML
        XPath xpath = XPathFactory.newInstance().newXPath();
        
      	HashMap<String,String> prefMap = new HashMap<String,String>() {{
            put("xades","http://uri.etsi.org/01903/v1.3.2#");
            put("ds","http://www.w3.org/2000/09/xmldsig#");
        }};
        
        SimpleNamespaceContext namespaces = new SimpleNamespaceContext(prefMap);
                
        xpath.setNamespaceContext(namespaces);     
        
        //Compilo l'espressione
		expr = xpath.compile(_expr);		
		return expr;
	}
	
	private static void readAndCheckSigningTimeValue(Document doc, RisultatiVerifica risultati) throws Exception
	{

		XPathExpression expr = null;
        // The descendant axes match SigningTime at any depth below SignedSignatureProperties and
        // SignedProperties; NODE evaluation takes the first match in document order.
        String expression = "//xades:SignedProperties//xades:SignedSignatureProperties//xades:SigningTime";
		expr = getXpathExpr(expression);		

		Node signingTimeValueNode = null;
		
		try
		{
			signingTimeValueNode = (Node) expr.evaluate(doc.getDocumentElement(), XPathConstants.NODE);
		}
		
		catch(XPathExpressionException e)
		{
			e.printStackTrace();
		}

		Date datasigningtime = null;
		if(signingTimeValueNode !=null){
			String signingTimeValue = signingTimeValueNode.getTextContent();
		
			//Cambio formato
			DatatypeFactory dt = DatatypeFactory.newInstance();
			// The text is parsed as an xsd:dateTime lexical value; an unparsable value throws
			// IllegalArgumentException out of this method.
			XMLGregorianCalendar xgc = dt.newXMLGregorianCalendar(signingTimeValue);
			
			datasigningtime = xgc.toGregorianCalendar().getTime();
		} else{
			utils.writeLog3("SigningTime non trovato con la query " + expression);
		}

		boolean foundsigningtime = false;
		
		if ( datasigningtime != null)
		{
			// SigningTime is stored only when found, so a value set earlier on the same results
			// object is left in place otherwise.
			risultati.setSigningTime(datasigningtime);
			foundsigningtime = true;
            utils.writeLog5("Trovato SigningTime: " + datasigningtime);
		}

		// Policy values: 0 means SigningTime must be absent, 1 means it must be present, 2 only
		// records the finding in the code while the check passes. Any other value throws, which
		// LeggiRisultati records as a format error.
		int SigningTimeMustBePresent = parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT;

		switch(SigningTimeMustBePresent)
		{
			case 0:
			{
				if(foundsigningtime)
				{
					risultati.getVerifyChecks().setSigningTimeCheck(1);
					risultati.getVerifyChecks().setSigningTimeCodeCheck(parameters.ERR_SIGNINGTIME_FOUND);
				}
				
				else
				{
					risultati.getVerifyChecks().setSigningTimeCheck(0);
					risultati.getVerifyChecks().setSigningTimeCodeCheck(0);
				}				
			}
			break;
			
			case 1:
			{			
				if(foundsigningtime)
				{
					risultati.getVerifyChecks().setSigningTimeCheck(0);
					risultati.getVerifyChecks().setSigningTimeCodeCheck(0);
				}
				
				else
				{
					risultati.getVerifyChecks().setSigningTimeCheck(1);
					risultati.getVerifyChecks().setSigningTimeCodeCheck(parameters.ERR_SIGNINGTIME_NOT_FOUND);
				}
			}
			break;
			
			case 2:
			{
				if(foundsigningtime)
				{		
					risultati.getVerifyChecks().setSigningTimeCheck(0);
					risultati.getVerifyChecks().setSigningTimeCodeCheck(parameters.ERR_SIGNINGTIME_FOUND);
				}
				
				else
				{
					risultati.getVerifyChecks().setSigningTimeCheck(0);
					risultati.getVerifyChecks().setSigningTimeCodeCheck(parameters.ERR_SIGNINGTIME_NOT_FOUND);				
				}								
			}
			break;
			
			default:
			{
				throw new Exception("parametro SigningTimeMustBePresente errato: " + SigningTimeMustBePresent);
			}
		}
				
		utils.writeLog4("Eseguito il controllo sulla presenza del SigningTime");
	}
	
	//******************************************************************************
	// checkQualifyingPropertiesNS - controlla se il tag root ha il namespace
	// corretto
	//******************************************************************************
	private static int checkQualifyingPropertiesNS(Element signature, String idSignedProperties)throws XPathExpressionException
	{	
		// Returns 0 when the Signature's own
		// ds:Object/xades:QualifyingProperties/xades:SignedProperties has the same Id as the
		// signed fragment, 1 when that path is absent, 2 when the Ids differ.
		XPathExpression expr = null;
        String expression = "ds:Object/xades:QualifyingProperties/xades:SignedProperties";
        expr = getXpathExpr(expression);

		Node signedPropertiesNode = (Node) expr.evaluate(signature, XPathConstants.NODE);
		if(signedPropertiesNode==null){
			utils.writeLog3("SignedProperties non trovata con la query " + expression);
			return 1;
		}

		// getAttribute returns an empty string for a missing attribute, so two elements that both
		// lack an Id count as matching.
		String id = ((Element)signedPropertiesNode).getAttribute("Id");

		if (id.equals(idSignedProperties)==true)
		{
			return 0;
		}

		else
		{
			utils.writeLog3("Il frammento SignedProperties calcolato dal reference non ha un id corrispondente a quello trovato con la query " + expression);
			return 2;
		}
	}

	//******************************************************************************
	// checkKeyInfoNS - controlla se il tag root ha il namespace
	// corretto
	//******************************************************************************
	private static int checkKeyInfoNS(Element signature, String idKeyInfo) throws Exception
	{	
		// Returns 0 only when the Signature's direct ds:KeyInfo child exists and its Id equals
		// idKeyInfo; absence and mismatch both give 1, which the caller reports as a namespace
		// error.
		XPathExpression expr = null;
        String expression = "ds:KeyInfo";
        expr = getXpathExpr(expression);

		Node keyinfoNode = (Node) expr.evaluate(signature, XPathConstants.NODE);
		if(keyinfoNode==null){
			utils.writeLog3("KeyInfo non trovato con la query " + expression);
			return 1;
		}

		String id = ((Element)keyinfoNode).getAttribute("Id");

		if (id.equals(idKeyInfo)==true)
		{
			return 0;
		}

		else
		{
			utils.writeLog3("Il frammento KeyInfo calcolato a partire dal reference non ha un id corrispondente a quello trovato con la query " + expression);
			return 1;
		}
	}



	public static ArrayList getCertificates(Element signature) throws Exception
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		NamespaceContext nsc = new NamespaceContextImpl();
		xpath.setNamespaceContext(nsc);
		
		XPathExpression expr = null;
        String expression = "ds:KeyInfo/ds:X509Data/ds:X509Certificate";
        // Only certificates in direct ds:KeyInfo/ds:X509Data children of this Signature are
        // collected; certificates elsewhere, such as in Object elements, are ignored.
        expr = getXpathExpr(expression);
		
		NodeList x509Nodes = null;
		
		try 
		{	
		  	x509Nodes = (NodeList) expr.evaluate(signature, XPathConstants.NODESET);		  	
		} 
		
		catch (XPathExpressionException e) 
		{				
			// XPath failures are rethrown as a plain Exception whose message includes the
			// expression and the Signature's Id attribute.
			throw new Exception("errore valutazione di "+expr+" per elem signature con id "+signature.getAttributeNode("Id"));
		}

		if (x509Nodes == null)
		{
			throw new Exception("certificato null per elem signature con id "+ 
					signature.getAttributeNode("Id")+" "+expr);
		}
		
		int j = x509Nodes.getLength();
		ArrayList contentList = new ArrayList();
   
		utils.writeLog5("Certificati trovati nella sezione X509Data:");
		
		// Nodes are kept in document order when their local name is X509Certificate, ignoring
		// case; each text is decoded by makeX509Cert, and a decoding failure propagates to the
		// caller.
		for(int i=0; i<j; i++)
		{
			String nome_nodo = x509Nodes.item(i).getLocalName();
			if(nome_nodo.equalsIgnoreCase("X509Certificate"))
			{
				String certificato = x509Nodes.item(i).getTextContent();
				
		        X509Certificate cert = CertificateUtils.makeX509Cert(certificato.getBytes());
		        
		        contentList.add(cert);
		        utils.writeLog5("****Certificato " + i + ": " + cert.getSubjectDN().toString());
			}
		}
		
    	// May be empty when no certificates are embedded; LeggiRisultati then builds its path and
    	// store from an empty list.
    	return contentList;		
	}
}
