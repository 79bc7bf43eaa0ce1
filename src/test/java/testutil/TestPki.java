package testutil;

import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Test PKI: RSA keys, CA and end-entity certificates, CRLs and PKCS#12 files made for the tests. */
public class TestPki {

	/**
	 * A day in milliseconds: 86,400,000. The long literal keeps products such as 365 * DAY
	 * (31,536,000,000) out of int overflow.
	 */
	public static final long DAY = 24L * 3600 * 1000;
	/**
	 * One counter gives certificate serials and CRL numbers, so each is distinct within a run. It
	 * starts at the clock so that separate runs begin from different values.
	 */
	private static long serial = System.currentTimeMillis();

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	/** A self-signed CA valid from yesterday for a year. */
	public static X509Certificate ca(String dn, KeyPair kp) throws Exception {
		// A self-signed CA whose key usage allows signing certificates and CRLs.
		return cert(dn, kp.getPublic(), null, kp.getPrivate(), true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, null,
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY));
	}

	/** An end-entity certificate with the given key usage, valid from yesterday for a year. */
	public static X509Certificate user(String dn, PublicKey pub, X509Certificate issuer, PrivateKey issuerKey, int keyUsage)
			throws Exception {
		// Not a CA. Without the key usage extension when keyUsage is 0.
		return cert(dn, pub, issuer, issuerKey, false, keyUsage, null, null,
				new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 365 * DAY));
	}

	/** A certificate: issuer null means self-signed; cdp and ocsp (URLs) and eku may be null. */
	public static X509Certificate cert(String dn, PublicKey pub, X509Certificate issuer, PrivateKey issuerKey, boolean isCa,
			int keyUsage, String cdp, String ocsp, Date from, Date to) throws Exception {
		return cert(dn, pub, issuer, issuerKey, isCa, keyUsage, cdp, ocsp, from, to, null);
	}

	/** As above, with an extended key usage (critical) and further extensions. */
	public static X509Certificate cert(String dn, PublicKey pub, X509Certificate issuer, PrivateKey issuerKey, boolean isCa,
			int keyUsage, String cdp, String ocsp, Date from, Date to, KeyPurposeId eku, Extension... extra) throws Exception {
		X500Name subject = new X500Name(dn);
		// Taken from the issuer's encoded subject rather than rebuilt from a string, so the issuer
		// field matches that subject exactly.
		X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		// Post-increment: this certificate takes the current value and the next caller gets the
		// one after.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++), from, to, subject, pub);
		JcaX509ExtensionUtils eu = new JcaX509ExtensionUtils();
		b.addExtension(Extension.subjectKeyIdentifier, false, eu.createSubjectKeyIdentifier(pub));
		// A self-signed certificate points to its own key. Any other points to the key of the
		// issuer certificate.
		b.addExtension(Extension.authorityKeyIdentifier, false,
				issuer == null ? eu.createAuthorityKeyIdentifier(pub) : eu.createAuthorityKeyIdentifier(issuer));
		// Always present and critical. With isCa false it marks an end entity.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
		if (keyUsage != 0) // 0: without the key usage extension
			b.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		if (eku != null)
			b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(eku));
		if (cdp != null) {
			GeneralNames gn = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, cdp));
			// The distribution point has only a URI name, with no reasons and no CRL issuer.
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
					new DistributionPoint(new DistributionPointName(gn), null, null) }));
		}
		if (ocsp != null)
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
					AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocsp)));
		// Extra extensions go in after the standard ones above.
		for (Extension e : extra)
			b.addExtension(e);
		// Signed with issuerKey, so for a self-signed certificate that must be the private half of
		// pub.
		return new JcaX509CertificateConverter().getCertificate(b.build(signer(issuerKey)));
	}

	/** A CRL of the CA revoking the given serials. */
	public static X509CRL crl(X509Certificate ca, PrivateKey caKey, Date thisUpdate, Date nextUpdate, BigInteger... revoked)
			throws Exception {
		// The issuer name comes from the CA's encoded subject so it matches the certificate
		// exactly.
		X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), thisUpdate);
		b.setNextUpdate(nextUpdate);
		for (BigInteger s : revoked)
			b.addCRLEntry(s, new Date(thisUpdate.getTime() - 1000), CRLReason.keyCompromise);
		b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
		// The CRL number comes from the same counter as the serials, so it grows with every CRL
		// made in the run.
		b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(serial++)));
		return new JcaX509CRLConverter().getCRL(b.build(signer(caKey)));
	}

	/** Writes a PKCS#12 file with one key entry. */
	public static void p12(String path, String password, String alias, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// Creates an empty store. A KeyStore must be loaded before entries can be set.
		ks.load(null, null);
		// The same password protects the key and the file. The chain runs from the key's own
		// certificate up towards the CA.
		ks.setKeyEntry(alias, key, password.toCharArray(), (Certificate[]) chain);
		try (FileOutputStream out = new FileOutputStream(path)) {
			ks.store(out, password.toCharArray());
		}
	}

	/** A CA and the user C=IT,CN=ROSSI MARIO (nonRepudiation), whose key goes to a PKCS#12 with password 1234: {user, CA}. */
	public static X509Certificate[] firma(String p12) throws Exception {
		// Fresh keys on every call, so each file holds a new CA and user.
		KeyPair caKey = keyPair(), key = keyPair();
		X509Certificate ca = ca("C=IT,O=Test CA,CN=Test CA", caKey);
		X509Certificate cert = user("C=IT,CN=ROSSI MARIO", key.getPublic(), ca, caKey.getPrivate(), KeyUsage.nonRepudiation);
		p12(p12, "1234", "firma", key.getPrivate(), cert, ca);
		return new X509Certificate[] { cert, ca };
	}

	/** The endpoint URL of the remote signing stand-in (stubs/arubasign) on a free port of 127.0.0.1. */
	public static String arubaUrl() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return "http://127.0.0.1:" + s.getLocalPort() + "/ArubaSignService/ArubaSignService";
		}
	}

	/**
	 * Every certificate and CRL here is signed SHA256withRSA, which matches the RSA keys from
	 * keyPair.
	 */
	private static ContentSigner signer(PrivateKey key) throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").build(key);
	}
}
