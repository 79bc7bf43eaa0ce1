package evvalio;

import java.security.cert.X509Certificate;

public class CertsAndAliases {

	String Alias ="";
	X509Certificate cert = null;


	public CertsAndAliases(String alias, X509Certificate certificato)
	{
		Alias =alias;
		cert = certificato;
	}

	/**
	 * @return Returns the alias.
	 */
	public String getAlias() {
		return Alias;
	}
	/**
	 * @param alias The alias to set.
	 */
	public void setAlias(String alias) {
		Alias = alias;
	}
	/**
	 * @return Returns the cert.
	 */
	public X509Certificate getCert() {
		return cert;
	}
	/**
	 * @param cert The cert to set.
	 */
	public void setCert(X509Certificate cert) {
		this.cert = cert;
	}
}
