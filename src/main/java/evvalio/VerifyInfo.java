/*
 * Holds signature-verification results as two-dimensional arrays of strings, certificates, dates
 * and VerifyChecks. Each setter stores the reference it is given and each getter returns it, so
 * caller and holder share the same arrays.
 */
package evvalio;

import java.security.cert.X509Certificate;
import java.util.Date;

public class VerifyInfo {
	
	/**
	 * Until its setter runs, each field is a length-one outer array whose single row is null, so
	 * indexing [0][i] first throws NullPointerException.
	 */
	private String[][] SignersDN = new String[1][];
	private String[][] SignersCF = new String[1][];
	private String[][] IssuersDN = new String[1][];
	private X509Certificate[][] SignersCerts = new X509Certificate[1][];
	private Date[][] SignersValidity = new Date[1][];
	/**
	 * Exposed through setVerifyChecks and getVerifyChecks.
	 */
	private VerifyChecks[][] errors = new VerifyChecks[1][];
	/**
	 * Set by setCrlsString and read by getCrls.
	 */
	private String[][] crls = new String[1][];
	
	public VerifyInfo() {
	}
	
//	 Setters
	public void setSignersDN(String[][] signersdn) {
		this.SignersDN = signersdn;
	}
	
	public void setSignersCF(String[][] signerscf) {
		this.SignersCF = signerscf;
	}

	public void setIssuersDN(String[][] issuers) {
		this.IssuersDN = issuers;
	}

	public void setSignersCerts(X509Certificate[][] signersCerts) {
		this.SignersCerts = signersCerts;
	}
	
	public void setSignersValidity(Date[][] signersvalidity) {
		this.SignersValidity = signersvalidity;
	}

	public void setVerifyChecks(VerifyChecks[][] checks) {
		this.errors = checks;
	}
	
	public void setCrlsString(String[][] crlarr){
		this.crls = crlarr;
	}

//	Getters
	public String[][] getSignersDN() {
		return SignersDN;
	}
	
	public String[][] getSignersCF() {
		return SignersCF;
	}
	
	public String[][] getIssuersDN() {
		return IssuersDN;
	}
	
	public X509Certificate[][] getSignersCerts() {
		return SignersCerts;
	}
	
	public Date[][] getSignersValidity() {
		return SignersValidity;
	}
	
	public VerifyChecks[][] getVerifyChecks() {
		return errors;
	}
	
	public String[][] getCrls() {
		return crls;
	}
	
	/**
	 * Only builds and discards an instance; it ignores its arguments.
	 */
	public static void main(String[] args) {
		new VerifyInfo();
	}
}
