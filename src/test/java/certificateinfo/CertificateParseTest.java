/*
 * Builds a CA and a user certificate with Bouncy Castle and parses them back with its
 * CertificateFactory. It then checks the CertificateParse helpers the ids rest on: the CA's
 * subject key id string must equal the child's authority key id string, isCA must follow the basic
 * constraints flag, and getPartFromDN must pull attributes out of a DN that has an escaped comma
 * and an attribute named by OID.
 */
package certificateinfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** The rules that cert-store and CRL ids rest on: SKI/AKI strings and DN parts. */
public class CertificateParseTest
{

	// certificate made with Bouncy Castle and parsed back by its CertificateFactory, as CertificateUtils.makeX509Cert does
	private static X509Certificate cert(String dn, PublicKey pub, X500Name issuer, KeyPair issuerKp, AuthorityKeyIdentifier aki, boolean ca) throws Exception
	{
		// When no issuer is given, the issuer name is the subject name, so the CA is self-issued.
		X500Name subject = new X500Name(dn);
		// The serial comes from nanoTime so that certificates made in one run differ. Validity
		// runs from 86400000 ms (one day) before now to one day after.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer == null ? subject : issuer, BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), subject, pub);
		// The SKI is derived from the public key, so the AKI built from the CA certificate carries
		// the same key id.
		b.addExtension(Extension.subjectKeyIdentifier, false, new JcaX509ExtensionUtils().createSubjectKeyIdentifier(pub));
		// Only the child passes an AKI; the CA has none, which is why getAuthorityKeyIdAsString
		// returns null for it.
		if (aki != null)
			b.addExtension(Extension.authorityKeyIdentifier, false, aki);
		// The basicConstraints extension is critical, and its ca flag is what isCA reads.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		byte[] der = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKp.getPrivate())).getEncoded();
		// The DER is re-parsed so the helpers get a provider certificate object rather than the
		// builder's holder.
		CertificateFactory cf = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
		return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
	}

	@Test
	public void skiDellaCaUgualeAdAkiDelFiglioEPartiDelDN() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair caKp = kpg.generateKeyPair();
		KeyPair userKp = kpg.generateKeyPair();

		X509Certificate ca = cert("C=IT,O=Test CA,CN=Test CA", caKp.getPublic(), null, caKp, null, true);
		X509Certificate user = cert("C=IT,O=Test\\, S.p.A.,CN=ROSSI MARIO,2.5.4.13=Descrizione", userKp.getPublic(),
				X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), caKp,
				new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca), false);

		String ski = CertificateParse.getSubjectKeyIdAsString(ca);
		assertNotNull(ski);
		assertEquals(ski, CertificateParse.getAuthorityKeyIdAsString(user));
		assertNull(CertificateParse.getAuthorityKeyIdAsString(ca));
		assertEquals(true, CertificateParse.isCA(ca));
		assertEquals(false, CertificateParse.isCA(user));

		// getPartFromDN works on this string form of the subject DN.
		String dn = user.getSubjectDN().toString();
		// Keys are given in lower case, and the value comes back unescaped.
		assertEquals("Test, S.p.A.", CertificateParse.getPartFromDN(dn, "o"));
		assertEquals("ROSSI MARIO", CertificateParse.getPartFromDN(dn, "cn"));
		// An attribute with no short name is found by its dotted OID.
		assertEquals("Descrizione", CertificateParse.getPartFromDN(dn, "2.5.4.13"));
		// An attribute that is not in the DN gives null, not an empty string.
		assertNull(CertificateParse.getPartFromDN(dn, "serialnumber"));
	}
}
