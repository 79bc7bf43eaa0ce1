package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;

/**
 * Certificato di sigillo elettronico avanzato (persona giuridica):
 * base di SIGILLOQUALIFICATO.
 */
public class SIGILLOAVANZATO extends CertificatoFirma {

	public SIGILLOAVANZATO(X509Certificate _certificato, String _cartella,
			Boolean _check_crl) throws Exception {
		super(_certificato, _cartella, _check_crl);
	}

	/**
	 * Estrae l'identificativo del titolare del sigillo dal subjectDN:
	 * l'organizationIdentifier (2.5.4.97) senza il prefisso VATIT- o NTRIT-,
	 * in sua assenza il serialnumber
	 *
	 * @return String identificativo del titolare, null se assente
	 */
	public String leggiIDSigner() {
		String id = null;
		String DN = cert.getSubjectDN().toString();

		id = CertificateParse.getPartFromDN(DN, "organizationIdentifier"); // anche nella forma 2.5.4.97=

		if (id != null) {
			if (id.toUpperCase().startsWith("VATIT-") || id.toUpperCase().startsWith("NTRIT-"))
				id = id.substring(6);
		}
		else
			id = CertificateParse.getPartFromDN(DN, "serialnumber");

		return id;
	}

	/**
	 * Esegue il controllo key usage: richiesto digitalSignature o nonRepudiation
	 *
	 * @param risultati Risultati
	 * @return boolean true se la verifica ha successo
	 * @throws Exception
	 */
	public boolean KUCheck(Risultati risultati) throws Exception {
		boolean flag = true;
		VerifyChecks vc = ((RisultatiVerifica) risultati).getVerifyChecks();

		boolean[] flags = cert.getKeyUsage();

		if (flags == null) {
			vc.setKeyUsageCheck(1);
			vc.setKeyUsageCodeCheck(165);
			flag = false;
		}
		else if (flags[1] || flags[0]) {
			vc.setKeyUsageCheck(0);
			vc.setKeyUsageCodeCheck(0);
		}
		else {
			vc.setKeyUsageCheck(1);
			vc.setKeyUsageCodeCheck(163);
			flag = false;
		}

		utils.writeLog5("Eseguito il controllo del keyusage");

		return flag;
	}
}
