/*
 * Picks the public key for XML signature validation, in this order: the certificate given to the
 * constructor, a certificate in the KeyInfo X509Data, the key given to the constructor, then the
 * first KeyValue in the KeyInfo. With controllaAlgoritmo set, the key algorithm must suit the
 * signature method. The chosen certificate, possibly null, is stored in the results.
 */
package dortarex;

import evvalio.RisultatiVerifica;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

// seleziona la chiave del firmatario: il certificato dato o quello di X509Data, altrimenti la chiave data o quella di KeyValue;
// il certificato del firmatario va nei risultati
public class KeyValueKeySelector extends KeySelector
{
	private RisultatiVerifica risultati;
	private X509Certificate certificato;
	private PublicKey chiave;
	private boolean controllaAlgoritmo;
	
	public KeyValueKeySelector(RisultatiVerifica risultati, X509Certificate certificato, PublicKey chiave, boolean controllaAlgoritmo)
	{
		this.risultati = risultati;
		this.certificato = certificato;
		this.chiave = chiave;
		this.controllaAlgoritmo = controllaAlgoritmo;
	}
	
	public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException
	{
		// The certificate search ignores the algorithm, since method is passed as null, and
		// prefers a non-CA certificate.
		X509Certificate cert = (certificato == null && keyInfo != null) ? X509KeySelector.certificato(keyInfo, null) : certificato;
		PublicKey pk = (cert != null) ? cert.getPublicKey() : chiave;
		
		if (pk == null && keyInfo != null)
		{
			for (Object o : keyInfo.getContent())
			{
				if (pk == null && o instanceof KeyValue)
				{
					try
					{
						pk = ((KeyValue) o).getPublicKey();
					}
					
					catch (KeyException e)
					{
						throw new KeySelectorException(e);
					}
				}
			}
		}
		
		if (pk == null)
		{
			throw new KeySelectorException("Chiave pubblica non trovata nel KeyInfo");
		}
		
		// For example, rsa-sha256 accepts an RSA key but rejects an EC one.
		if (controllaAlgoritmo && !X509KeySelector.algEquals(method.getAlgorithm(), pk.getAlgorithm()))
		{
			throw new KeySelectorException("Chiave " + pk.getAlgorithm() + " non adatta all'algoritmo di firma " + method.getAlgorithm());
		}
		
		risultati.setSignerCert(cert);
		PublicKey trovata = pk;
		// A separate final copy of pk is needed because the lambda cannot capture the reassigned
		// variable.
		return () -> trovata;
	}
}
