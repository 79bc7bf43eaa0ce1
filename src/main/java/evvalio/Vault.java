/*
 * Forwards each instance operation to one vaultutil helper built in the constructor: opening the
 * store with a password, changing that password, reading certificates, keys and aliases by key
 * usage or alias, and copying the store. The providerName field is static, so its value is shared
 * by all Vault instances.
 */
package evvalio;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

public class Vault {

    /**
     * Every constructor assigns this field, so it is never null after construction, and all
     * instance methods call through it.
     */
    private vaultutil vu = null;
    static String providerName = null;

    public Vault(String ks, String tipo_ks, String providername, Provider p) {
	vu = new vaultutil(ks, tipo_ks, providername, p);
    }

    public Vault(String ks, String tipo_ks) {
	vu = new vaultutil(ks, tipo_ks);
    }

    public Vault(String ks) {

        vu = new vaultutil(ks);
    }

    /**
     * Since the field is static, this changes the value for every Vault at once; the constructors
     * do not read it.
     */
    public static void setProviderName(String provider) {
        providerName = provider;
    }

    public void Open(String pwd) throws Exception {

        vu.Open(pwd);
    }

    public void cambioPassword(String keyStorePassword) throws Exception {

        vu.cambioPassword(keyStorePassword);
    }

    /**
     * Passes a repository string and an already built KeyStore to the helper together with the
     * password.
     */
    public void Open(String repos, KeyStore ks, String pwd) throws Exception {

        vu.Open(repos, ks, pwd);
    }

    public X509Certificate[] getCertificates() throws Exception {

        return vu.getCertificates();
    }

    public X509Certificate getCertificate(int ku) throws Exception {

        return vu.getCertificate(ku);
    }

    public X509Certificate getCertificate(int ku, String alias) throws Exception {

        return vu.getCertificate(ku, alias);
    }

    public PublicKey getFirstPrivateKey() throws Exception {

        return vu.getFirstPrivateKey();
    }

    public String getAliasFirstPrivateKey() throws Exception {

        return vu.getAliasFirstPrivateKey();
    }

    public PrivateKey getPrivateKey(int ku) throws Exception {

	return vu.getPrivateKey(ku);
    }

    public PrivateKey getPrivateKey(int ku, String alias) throws Exception {

        return vu.getPrivateKey(ku, alias);
    }

    public PublicKey getPublicKey(int ku) throws Exception {
	
        return vu.getPublicKey(ku);
    }

    public String getAliasPrivateKey(int ku) throws Exception {
	
	return vu.getAliasPrivateKey(ku);
    }

    public CertsAndAliases[] getCertificateByKU(int ku) throws Exception {

        return vu.getCertificateByKU(ku);
    }

    /**
     * Unlike the three-argument form below, this one also forwards a provider name to the helper.
     */
    public void copiaKs(String pin, String ks2, String tipoks, String provider) throws Exception {

        vu.copiaKs(pin, ks2, tipoks, provider);
    }

    public void copiaKs(String pin, String ks2, String tipoks) throws Exception {

        vu.copiaKs(pin, ks2, tipoks);
    }
}
