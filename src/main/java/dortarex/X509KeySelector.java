package dortarex;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

// seleziona la chiave del certificato in X509Data adatto all'algoritmo di firma
public class X509KeySelector extends KeySelector
{
	public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException
	{
		X509Certificate cert = certificato(keyInfo, method);
		
		if (cert == null)
		{
			throw new KeySelectorException("Nessun certificato in X509Data adatto all'algoritmo di firma");
		}
		
		return () -> cert.getPublicKey();
	}
	
	// il certificato di X509Data (quello non di CA, se ve ne sono piu' d'uno) con chiave adatta all'algoritmo (se dato)
	static X509Certificate certificato(KeyInfo keyInfo, AlgorithmMethod method)
	{
		X509Certificate trovato = null;
		
		for (Object o : keyInfo.getContent())
		{
			if (o instanceof X509Data)
			{
				for (Object c : ((X509Data) o).getContent())
				{
					if (c instanceof X509Certificate && (method == null || algEquals(method.getAlgorithm(), ((X509Certificate) c).getPublicKey().getAlgorithm())))
					{
						if (((X509Certificate) c).getBasicConstraints() == -1)
						{
							return (X509Certificate) c;
						}
						
						if (trovato == null)
						{
							trovato = (X509Certificate) c;
						}
					}
				}
			}
		}
		
		return trovato;
	}
	
	// l'algoritmo di firma (uri, es. ...#rsa-sha256, ...#ecdsa-sha256, ...#sha256-rsa-MGF1) e' per chiavi keyAlg (RSA, DSA, EC)
	static boolean algEquals(String uri, String keyAlg)
	{
		String nome = uri.substring(uri.lastIndexOf('#') + 1).toLowerCase();
		return Arrays.asList(nome.split("-")).contains(keyAlg.equals("EC") ? "ecdsa" : keyAlg.toLowerCase());
	}
}
