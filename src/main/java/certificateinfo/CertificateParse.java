/*
 * Reads fields out of X.509 certificates and CRLs. getPartFromDN scans a DN string by hand. Each
 * extension getter fetches the raw extension bytes, unwraps them through getExtension and reads
 * them with the matching Bouncy Castle ASN.1 class. Absence is usually reported as null, but the
 * QcType getter gives an empty string, the retention period -1 and the statement-id list an empty
 * collection. The policy getters share getPolicies and getPolicyQualifier, and the QC statement
 * getters share getQcStatements and getQcStatementInfo. All methods are static, and the only
 * static state is DNprops, filled once at class load, and the KEYUSAGE name table.
 */
package certificateinfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.UserNotice;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.MonetaryValue;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Lettura delle informazioni di certificati X.509 e CRL: parti del DN
 * (nella forma di X509Principal.toString() di Bouncy Castle), key identifier,
 * key usage, certificate policies, QCStatements e altre estensioni.
 */
public class CertificateParse
{

	/** OID -> nome per X500Principal.getName("RFC2253", DNprops) */
	public static final Map<String,String> DNprops = new HashMap<String,String>();
	/**
	 * Runs once at class load, so the map is complete before any caller can read it. The entries
	 * are attribute types outside the small default keyword set of X500Principal.getName in RFC
	 * 2253 form, which would otherwise print them as dotted OIDs.
	 */
	static
	{
		DNprops.put("2.5.4.5", "SERIALNUMBER");
		DNprops.put("2.5.4.42", "GIVENNAME");
		DNprops.put("2.5.4.4", "SURNAME");
		DNprops.put("2.5.4.12", "T");
		DNprops.put("2.5.4.13", "DESCRIPTION");
		DNprops.put("2.5.4.97", "ORGANIZATIONIDENTIFIER");
		DNprops.put("2.5.4.43", "INITIALS");
		DNprops.put("2.5.4.44", "GENERATION");
		DNprops.put("2.5.4.46", "DNQUALIFIER");
		DNprops.put("2.5.4.65", "PSEUDONYM");
		DNprops.put("2.5.4.41", "NAME");
		DNprops.put("1.2.840.113549.1.9.1", "EMAILADDRESS");
	}

	/**
	 * Valore della prima parte del DN il cui nome coincide (senza distinzione
	 * di maiuscole) con part, anche in forma di OID (es. 2.5.4.13);
	 * le sequenze di escape (\,) vengono risolte. null se assente.
	 */
	public static String getPartFromDN(String dn, String part)
	{
		// A null DN or a null part name gives null rather than an exception.
		if (dn == null || part == null)
			return null;

		// The requested name is resolved to an OID once, so a DN written with keywords can be
		// searched by OID and the other way round. It is null for an unknown keyword, which leaves
		// only the textual match.
		String oidPart = getOid(part.trim());
		StringBuffer nome = new StringBuffer();
		StringBuffer valore = new StringBuffer();
		// Parser state: inValore is set after the first '=' of a pair, escape marks that the
		// previous character was a backslash, and virgolette is true inside a quoted value. fine
		// is the value length up to its last significant character, used to drop trailing blanks.
		boolean inValore = false;
		boolean escape = false;
		boolean virgolette = false;
		int fine = 0;

		int len = dn.length();
		// The loop runs one step past the end and feeds a virtual ',' so the last pair is checked
		// like the others. For example, in "O=Acme,CN=Rossi" the CN pair is only matched by this
		// extra step.
		for (int i = 0; i <= len; i++)
		{
			char c = (i < len) ? dn.charAt(i) : ',';
			if (escape)
			{
				// The escaped character is kept literally, even a separator or a quote, and it
				// counts toward fine so an escaped trailing blank survives the trim. For example,
				// CN=Rossi\, Mario gives "Rossi, Mario".
				escape = false;
				if (inValore)
				{
					valore.append(c);
					fine = valore.length();
				}
				else
					nome.append(c);
				continue;
			}
			if (c == '\\' && i < len)
			{
				escape = true;
				continue;
			}
			// Quotes are dropped from the value and only toggle quoting. Inside quotes, separators
			// and blanks are kept, so O="A, B" gives A, B.
			if (c == '"' && inValore)
			{
				virgolette = !virgolette;
				fine = valore.length();
				continue;
			}
			// A comma, plus or semicolon ends the pair, so the parts of a multi-valued RDN joined
			// by + are checked one by one like separate pairs.
			if (!virgolette && (c == ',' || c == '+' || c == ';'))
			{
				// The first matching pair wins. A pair without '=' never matches, because inValore
				// stays false for it.
				if (inValore && nomeCoincide(nome.toString().trim(), part.trim(), oidPart))
					return valore.substring(0, fine);
				nome.setLength(0);
				valore.setLength(0);
				inValore = false;
				fine = 0;
				continue;
			}
			// Only the first '=' of a pair switches to the value; later ones become part of the
			// value text.
			if (c == '=' && !inValore)
			{
				inValore = true;
				continue;
			}
			if (inValore)
			{
				// Leading blanks after '=' are skipped and trailing blanks are cut off through
				// fine, while the name side is trimmed at comparison. So "CN = Rossi ,O=X" yields
				// "Rossi": fine stops at 5 after the 'i', and the trailing blank is appended but
				// not counted.
				if (valore.length() == 0 && c == ' ' && !virgolette)
					continue;
				valore.append(c);
				if (c != ' ' || virgolette)
					fine = valore.length();
			}
			else
				nome.append(c);
		}
		// Reached when no pair matches, including for an empty DN, where the single virtual ','
		// only resets the state.
		return null;
	}

	private static boolean nomeCoincide(String nome, String part, String oidPart)
	{
		if (nome.equalsIgnoreCase(part))
			return true;
		if (oidPart == null)
			return false;
		return oidPart.equals(getOid(nome));
	}

	// OID di un nome di attributo del DN (CN, SERIALNUMBER, 2.5.4.13, OID.2.5.4.13), null se sconosciuto
	private static String getOid(String nome)
	{
		// The OID. prefix is removed whatever its case. Anything that then starts with a digit is
		// taken as an OID without checking its syntax.
		if (nome.toUpperCase().startsWith("OID."))
			nome = nome.substring(4);
		if (nome.length() > 0 && Character.isDigit(nome.charAt(0)))
			return nome;
		try
		{
			// Other names go through the Bouncy Castle keyword table. An unknown keyword throws
			// IllegalArgumentException there, which becomes null.
			return BCStyle.INSTANCE.attrNameToOID(nome).getId();
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public static boolean isCA(X509Certificate cert)
	{
		return evvalio.CertificateUtils.isCA(cert);
	}

	/**
	 * getExtensionValue returns the DER OCTET STRING wrapping the extension, or null when the
	 * extension is absent. parseExtensionValue strips that wrapper and parses the inner structure,
	 * and null is passed through so each getter tests absence only once.
	 */
	private static ASN1Primitive getExtension(byte[] extvalue) throws IOException
	{
		if (extvalue == null)
			return null;
		return JcaX509ExtensionUtils.parseExtensionValue(extvalue);
	}

	/**
	 * Subject key identifier in esadecimale, null se assente
	 */
	public static String getSubjectKeyIdAsString(X509Certificate cert) throws IOException
	{
		// A null certificate yields null here.
		if (cert == null)
			return null;
		ASN1Primitive ext = getExtension(cert.getExtensionValue(Extension.subjectKeyIdentifier.getId()));
		if (ext == null)
			return null;
		// The key identifier bytes are rendered as lowercase hex, two characters per byte, so a
		// 20-byte identifier becomes 40 characters.
		return hex(SubjectKeyIdentifier.getInstance(ext).getKeyIdentifier());
	}

	// esadecimale minuscolo del key identifier, null se assente
	private static String hex(byte[] keyid)
	{
		return keyid == null ? null : Hex.toHexString(keyid);
	}

	/**
	 * keyIdentifier dell'authority key identifier, null se assente
	 */
	public static byte[] getAuthorityKeyId(X509Certificate cert) throws IOException
	{
		return getAuthorityKeyId(cert.getExtensionValue(Extension.authorityKeyIdentifier.getId()));
	}

	/**
	 * Shared by the certificate and CRL variants, which differ only in where the raw extension
	 * bytes come from. The result is null both when the extension is missing and when it carries
	 * only issuer and serial, without a keyIdentifier.
	 */
	private static byte[] getAuthorityKeyId(byte[] extvalue) throws IOException
	{
		ASN1Primitive ext = getExtension(extvalue);
		if (ext == null)
			return null;
		return AuthorityKeyIdentifier.getInstance(ext).getKeyIdentifier();
	}

	/**
	 * Authority key identifier in esadecimale (stesso formato dello SKI), null se assente
	 */
	public static String getAuthorityKeyIdAsString(X509Certificate cert) throws IOException
	{
		// Goes through the same hex helper as the SKI, so an issuer's SKI string and its subject's
		// AKI string can be compared with equals.
		return hex(getAuthorityKeyId(cert));
	}

	/**
	 * Same rendering for a CRL, so a CRL can be matched against its issuer's SKI string.
	 */
	public static String getAuthorityKeyIdAsString(X509CRL crl) throws IOException
	{
		return hex(getAuthorityKeyId(crl.getExtensionValue(Extension.authorityKeyIdentifier.getId())));
	}

	/**
	 * SHA-1 del certificato in esadecimale minuscolo
	 */
	public static String getFingerprintAsString(X509Certificate cert) throws CertificateEncodingException, NoSuchAlgorithmException
	{
		// SHA-1 is computed over the full DER encoding, so the 20-byte digest becomes 40 hex
		// characters.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return Hex.toHexString(md.digest(cert.getEncoded()));
	}

	/**
	 * Names indexed by KeyUsage bit position 0 to 8, the same order as the boolean array from
	 * X509Certificate.getKeyUsage, so index i names bit i.
	 */
	private static final String[] KEYUSAGE = { "digitalSignature", "nonRepudiation", "keyEncipherment",
		"dataEncipherment", "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

	/**
	 * Nomi dei bit di key usage impostati, null se l'estensione e' assente
	 */
	public static String[] getKeyUsage(X509Certificate cert)
	{
		// A null array means the certificate has no keyUsage extension.
		boolean[] flags = cert.getKeyUsage();
		if (flags == null)
			return null;
		ArrayList<String> v = new ArrayList<String>();
		// The loop is bounded by both lengths because the boolean array can be shorter or longer
		// than the nine named bits. For example, flags {true, false, true} give digitalSignature
		// and keyEncipherment, and an extension with no bit set gives an empty array rather than
		// null.
		for (int i = 0; i < flags.length && i < KEYUSAGE.length; i++)
		{
			if (flags[i])
				v.add(KEYUSAGE[i]);
		}
		return v.toArray(new String[v.size()]);
	}

	/**
	 * Null when the certificate has no certificatePolicies extension; otherwise one entry per
	 * policy, in certificate order.
	 */
	private static PolicyInformation[] getPolicies(X509Certificate cert) throws IOException
	{
		ASN1Primitive ext = getExtension(cert.getExtensionValue(Extension.certificatePolicies.getId()));
		if (ext == null)
			return null;
		return CertificatePolicies.getInstance(ext).getPolicyInformation();
	}

	/**
	 * OID delle certificate policies, null se l'estensione e' assente
	 */
	public static String[] getCertificatePolicyId(X509Certificate cert) throws IOException
	{
		PolicyInformation[] pi = getPolicies(cert);
		if (pi == null)
			return null;
		String[] ids = new String[pi.length];
		for (int i = 0; i < pi.length; i++)
			ids[i] = pi[i].getPolicyIdentifier().getId();
		return ids;
	}

	/*
	 * Primo qualifier di tipo qualifierId: se oid[0] e' valorizzato solo sotto
	 * quella policy, altrimenti nella prima che lo contiene, e oid[0] ne riceve l'OID
	 */
	private static ASN1Encodable getPolicyQualifier(X509Certificate cert, String[] oid, ASN1ObjectIdentifier qualifierId) throws IOException
	{
		PolicyInformation[] pi = getPolicies(cert);
		if (pi == null)
			return null;
		// oid is an in/out parameter. A non-empty oid[0] restricts the search to that policy,
		// compared after trimming. Otherwise every policy is searched and oid[0], when the array
		// has a slot, receives the id of the policy where the qualifier was found, so {""} becomes
		// {"1.2.3"}.
		boolean filtro = oid != null && oid.length > 0 && oid[0] != null && !oid[0].equals("");
		for (int i = 0; i < pi.length; i++)
		{
			String policy = pi[i].getPolicyIdentifier().getId();
			if (filtro && !policy.equals(oid[0].trim()))
				continue;
			ASN1Sequence qualifiers = pi[i].getPolicyQualifiers();
			// Policies without qualifiers are skipped rather than ending the search.
			if (qualifiers == null)
				continue;
			for (int j = 0; j < qualifiers.size(); j++)
			{
				PolicyQualifierInfo pqi = PolicyQualifierInfo.getInstance(qualifiers.getObjectAt(j));
				// Policies are searched in order, and qualifiers in order within each. Only the
				// first qualifier of the requested type with a non-null value is returned.
				if (pqi.getPolicyQualifierId().equals(qualifierId) && pqi.getQualifier() != null)
				{
					if (!filtro && oid != null && oid.length > 0)
						oid[0] = policy;
					return pqi.getQualifier();
				}
			}
		}
		return null;
	}

	/**
	 * explicitText dello user notice delle certificate policies, null se assente
	 */
	public static String getCertificatePolicyUserNotice(X509Certificate cert, String[] oid) throws IOException
	{
		// The user notice comes from the unotice qualifier. A notice carrying only a noticeRef has
		// no explicitText and gives null.
		ASN1Encodable q = getPolicyQualifier(cert, oid, PolicyQualifierId.id_qt_unotice);
		if (q == null)
			return null;
		UserNotice un = UserNotice.getInstance(q);
		if (un.getExplicitText() == null)
			return null;
		return un.getExplicitText().getString();
	}

	/**
	 * URI della CPS delle certificate policies, null se assente
	 */
	public static String getCertificatePolicyCPURI(X509Certificate cert, String[] oid) throws IOException
	{
		ASN1Encodable q = getPolicyQualifier(cert, oid, PolicyQualifierId.id_qt_cps);
		if (q == null)
			return null;
		// The CPS qualifier is an IA5String holding the URI, returned as its text.
		return DERIA5String.getInstance(q).getString();
	}

	private static QCStatement[] getQcStatements(X509Certificate cert) throws IOException
	{
		ASN1Primitive ext = getExtension(cert.getExtensionValue(Extension.qCStatements.getId()));
		// An absent extension gives an empty array, so the callers' loops need no null check.
		if (ext == null)
			return new QCStatement[0];
		ASN1Sequence seq = ASN1Sequence.getInstance(ext);
		QCStatement[] qcs = new QCStatement[seq.size()];
		// Each element is decoded in extension order, and duplicates are kept.
		for (int i = 0; i < seq.size(); i++)
			qcs[i] = QCStatement.getInstance(seq.getObjectAt(i));
		return qcs;
	}

	private static ASN1Encodable getQcStatementInfo(X509Certificate cert, ASN1ObjectIdentifier id) throws IOException
	{
		QCStatement[] qcs = getQcStatements(cert);
		for (int i = 0; i < qcs.length; i++)
		{
			// The first statement with the given id wins. Its statementInfo may itself be null for
			// a statement that carries no data, and each caller treats that as absent.
			if (qcs[i].getStatementId().equals(id))
				return qcs[i].getStatementInfo();
		}
		return null;
	}

	/**
	 * OID dei QCStatements (String), vuota se assenti
	 */
	public static Collection getQcStatementIds(X509Certificate cert) throws IOException
	{
		ArrayList<String> ids = new ArrayList<String>();
		QCStatement[] qcs = getQcStatements(cert);
		for (int i = 0; i < qcs.length; i++)
			ids.add(qcs[i].getStatementId().getId());
		return ids;
	}

	/**
	 * Primo OID del QcType (0.4.0.1862.1.6), "" se assente
	 */
	public static String getQcStatementQcType(X509Certificate cert) throws IOException
	{
		ASN1Encodable info = getQcStatementInfo(cert, ETSIQCObjectIdentifiers.id_etsi_qcs_QcType);
		if (info == null)
			return "";
		// The QcType info is a sequence of type OIDs. Only the first is returned, and an empty
		// sequence counts as absent.
		ASN1Sequence seq = ASN1Sequence.getInstance(info);
		if (seq.size() == 0)
			return "";
		return ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId();
	}

	/**
	 * QcEuRetentionPeriod in anni, -1 se assente
	 */
	public static int getQcStatementRetentionLimit(X509Certificate cert) throws IOException
	{
		ASN1Encodable info = getQcStatementInfo(cert, ETSIQCObjectIdentifiers.id_etsi_qcs_RetentionPeriod);
		if (info == null)
			return -1;
		// The retention period is an INTEGER number of years, converted with intValue.
		return ASN1Integer.getInstance(info).getValue().intValue();
	}

	/**
	 * QcEuLimitValue come testo (es. "50000 EUR"), null se assente
	 */
	public static String getQcStatementValueLimit(X509Certificate cert) throws IOException
	{
		ASN1Encodable info = getQcStatementInfo(cert, ETSIQCObjectIdentifiers.id_etsi_qcs_LimiteValue);
		if (info == null)
			return null;
		MonetaryValue mv = MonetaryValue.getInstance(info);
		// The limit is the amount times ten to the exponent. For example, amount 5 and exponent 4
		// give 5E+4, which toPlainString prints as 50000, so with currency EUR the result is
		// "50000 EUR".
		BigDecimal valore = new BigDecimal(mv.getAmount()).scaleByPowerOfTen(mv.getExponent().intValue());
		String valuta;
		// The currency is printed as its alphabetic code when encoded that way, otherwise as the
		// decimal text of its numeric code.
		if (mv.getCurrency().isAlphabetic())
			valuta = mv.getCurrency().getAlphabetic();
		else
			valuta = String.valueOf(mv.getCurrency().getNumeric());
		return valore.toPlainString() + " " + valuta;
	}

	/**
	 * dateOfBirth del subjectDirectoryAttributes (GeneralizedTime come nel certificato), null se assente
	 */
	public static String getSubjectDirectoryDateOfBirth(X509Certificate cert) throws IOException
	{
		ASN1Primitive ext = getExtension(cert.getExtensionValue(Extension.subjectDirectoryAttributes.getId()));
		if (ext == null)
			return null;
		// getAttributes returns a raw Vector, so each element is re-read with
		// Attribute.getInstance.
		Vector attrs = SubjectDirectoryAttributes.getInstance(ext).getAttributes();
		for (int i = 0; i < attrs.size(); i++)
		{
			Attribute attr = Attribute.getInstance(attrs.get(i));
			// Only the first dateOfBirth attribute with at least one value is used, and only its
			// first value. The time string is returned as encoded, with no conversion to Date.
			if (attr.getAttrType().equals(BCStyle.DATE_OF_BIRTH) && attr.getAttrValues().size() > 0)
				return ASN1GeneralizedTime.getInstance(attr.getAttrValues().getObjectAt(0)).getTimeString();
		}
		return null;
	}

	/**
	 * Data dell'estensione ExpiredCertsOnCRL (2.5.29.60), null se assente
	 */
	public static Date getExpiredCertsOnCRL(X509CRL crl) throws IOException, ParseException
	{
		ASN1Primitive ext = getExtension(crl.getExtensionValue(Extension.expiredCertsOnCRL.getId()));
		if (ext == null)
			return null;
		// getDate parses the GeneralizedTime and can throw ParseException, which is passed on to
		// the caller.
		return ASN1GeneralizedTime.getInstance(ext).getDate();
	}

	/**
	 * Primo URI OCSP dell'AuthorityInformationAccess, null se assente
	 */
	public static String getAuthorityInformationAccessOcspUrl(X509Certificate cert)
	{
		ASN1Primitive ext;
		try
		{
			// A malformed extension is reported here as null instead of as an exception, unlike
			// the other getters.
			ext = getExtension(cert.getExtensionValue(Extension.authorityInfoAccess.getId()));
		}
		catch (IOException e)
		{
			return null;
		}
		if (ext == null)
			return null;
		AccessDescription[] ad = AuthorityInformationAccess.getInstance(ext).getAccessDescriptions();
		for (int i = 0; i < ad.length; i++)
		{
			GeneralName gn = ad[i].getAccessLocation();
			// Only access descriptions with the OCSP method and a URI location count. Other access
			// methods and non-URI locations are skipped, and the first match is returned.
			if (ad[i].getAccessMethod().equals(AccessDescription.id_ad_ocsp)
					&& gn.getTagNo() == GeneralName.uniformResourceIdentifier)
				return DERIA5String.getInstance(gn.getName()).getString();
		}
		return null;
	}

	/**
	 * URI del fullName dell'IssuingDistributionPoint della CRL, reso come
	 * GestoreCRL.GetCRLDP rende i CDP del certificato; null se assente
	 */
	public static String getIDP(X509CRL crl) throws IOException
	{
		ASN1Primitive ext = getExtension(crl.getExtensionValue(Extension.issuingDistributionPoint.getId()));
		if (ext == null)
			return null;
		DistributionPointName dpn = IssuingDistributionPoint.getInstance(ext).getDistributionPoint();
		// Only the fullName form is read. An IDP with a relative name, or with no
		// distributionPoint, gives null.
		if (dpn == null || dpn.getType() != DistributionPointName.FULL_NAME)
			return null;
		GeneralName[] vgn = GeneralNames.getInstance(dpn.getName()).getNames();
		for (int i = 0; i < vgn.length; i++)
		{
			// The first URI among the general names is returned as the text of its IA5String.
			if (vgn[i].getTagNo() == GeneralName.uniformResourceIdentifier)
				return vgn[i].getName().toString();
		}
		return null;
	}
}
