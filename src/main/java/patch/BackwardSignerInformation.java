package patch;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.cms.SignerInformation;

/**
 * estensione di {@link SignerInformation} che espone la codifica
 * degli attributi firmati.
 * @see SignerInformation
 *
 */
public class BackwardSignerInformation extends SignerInformation {
    public BackwardSignerInformation(SignerInformation baseInfo) {
        super(baseInfo);
    }
/**
* restituisce gli attributi firmati codificati in DL.
*
* @return la codifica DL degli attributi firmati
* @throws IOException
*/
    public byte[] getEncodedSignedAttributes() throws IOException {
        return signedAttributeSet.getEncoded(ASN1Encoding.DL);
    }
}
