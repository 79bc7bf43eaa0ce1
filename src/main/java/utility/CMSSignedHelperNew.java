package utility;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * Dall'OID di un algoritmo di digest al nome accettato da MessageDigest.getInstance
 * (es. "SHA256"), tramite Bouncy Castle.
 */
public class CMSSignedHelperNew {

	private DefaultAlgorithmNameFinder finder = new DefaultAlgorithmNameFinder();

	public CMSSignedHelperNew() {
	}

	/**
	 * Nome dell'algoritmo di digest con OID digestAlgOID; l'OID stesso se non e' noto
	 */
	public String getDigestAlgName(String digestAlgOID) {
		return finder.getAlgorithmName(new ASN1ObjectIdentifier(digestAlgOID));
	}

}
