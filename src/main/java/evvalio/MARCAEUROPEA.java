/*
 * Extends MARCA; its constructor passes the certificate, folder and CRL-check flag unchanged to
 * the parent constructor.
 */
package evvalio;

import java.security.cert.X509Certificate;

public class MARCAEUROPEA extends MARCA {
	
	private final static String OID_EKU_TIME_STAMPING = "1.3.6.1.5.5.7.3.8";
	
	public MARCAEUROPEA(X509Certificate _certificato,String _cartella,Boolean _check_crl) throws Exception {
		
		super(_certificato,_cartella,_check_crl);
		
	}
}
