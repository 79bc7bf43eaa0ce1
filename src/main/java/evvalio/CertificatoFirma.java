/*
 * Specializes Certificato for signing certificates. Check copies the subject's given name,
 * surname, CN, title, subject-directory date of birth and description into the RisultatiVerifica
 * passed in as risultati, so callers must pass that subtype. getFormatErrors adds at most one
 * envelope-format error to the vectors the superclass builds. The remaining overrides defer to
 * Certificato unchanged.
 */
package evvalio;

import certificateinfo.CertificateParse;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

public abstract class CertificatoFirma extends Certificato
{

	public CertificatoFirma(X509Certificate _certificato, String _cartella, Boolean _check_crl) throws Exception
	{
		super( _certificato, _cartella, _check_crl);
	}

	public CertificatoFirma(String _cartella, Boolean _check_crl) throws Exception
	{
		super(  _cartella, _check_crl);
	}

	/**
	 * Always returns true, since it records attributes instead of judging them. Absent attributes
	 * leave earlier values in place, except title, which is set even when null.
	 */
	@Override
	public boolean Check(Risultati risultati) throws Exception
	{
		boolean flag = true;

		VerifyChecks  vc=  (VerifyChecks) risultati.getVerifyChecks();

		String DN =  cert.getSubjectDN().toString();
		String GN =  CertificateParse.getPartFromDN(DN,"GivenName");

		String SN =  CertificateParse.getPartFromDN(DN,"SurName");

		if (GN != null )
			((RisultatiVerifica)risultati).setGivenName(GN );

		if (SN != null )
			((RisultatiVerifica)risultati).setSurname(SN);

		String CN =  CertificateParse.getPartFromDN(DN,"cn");
		if (CN!= null)
			((RisultatiVerifica)risultati).setCN(CN);


		String title =  CertificateParse.getPartFromDN(DN,"t");
		((RisultatiVerifica)risultati).setTitle(title);


		String data = CertificateParse.getSubjectDirectoryDateOfBirth(cert);
		if (data != null)
			((RisultatiVerifica)risultati).setSubjectDirectoryDateOfBirth(data);

		String desc = CertificateParse.getPartFromDN(DN,"description");
		if (desc == null)
			desc = CertificateParse.getPartFromDN(DN,"2.5.4.13");

		if (desc!= null)
			((RisultatiVerifica)risultati).setEori(desc);

		return flag;
	}

	/**
	 * v[0] holds messages and v[1] the matching Integer codes, so the superclass result must have
	 * at least two vectors. Code 0 only logs the format, and 19 and 26 only log. 313 always
	 * records an error, while the other handled codes record one only when getIsCadesCheck() is
	 * above zero. Codes 902 and 903 are stored as 303 and 304: 902 with getIsCadesCheck() 1
	 * appends "Formato Cades V1, atteso CADES V2" and 303.
	 */
	@Override
	public Vector[]  getFormatErrors(Risultati risultati) throws Exception
	{
		String err ="";

		Vector[] v = super.getFormatErrors(risultati);
		Checks  vc=  risultati.getVerifyChecks();


		int code = 0;

		err = "";
		code = vc.getIsCadesCodeCheck();
		switch(code)
		{
		case 0 :
			int formato = risultati.getSignatureFormat();
			String formatos= "";

			// Maps the signature-format number to a label used only in the log line below.
			switch (formato)
			{
			case 26:
			{
				formatos ="non valutato";
				break;
			}
			case 900:
			{
				formatos ="XADES";
				break;
			}
			case 317:
			{
				formatos ="XMLDSIG";
				break;
			}
			case 901:
			{
				formatos ="CADES V2";
				break;
			}
			case 902:
			{
				formatos ="CADES V1";
				break;
			}
			case 903:
			{
				formatos ="PKCS7";
				break;
			}
			default:
				formatos ="*non valutato*";
			break;

			}
			utils.writeLog4("Formato firma "+ formatos );
			break;
		case 19:
		case 26:
			utils.writeLog3(util.getMessage(code));
			break;
		case 301:
			if (vc.getIsCadesCheck() > 0)
			{
				err = util.getMessage(code);
			}
			else
				utils.writeLog4("Formato CADES");
			break;
		case 302:
			if (vc.getIsCadesCheck() > 0)
				err = "La marca non presenta la struttura esscertid";
			break;
		case 313:
			err = util.getMessage(code);
			break;
		case 331:
			if (vc.getIsCadesCheck() > 0)
			{
				err = util.getMessage(code);
			}
			else
				utils.writeLog4("Formato XMLDSIG");
			break;
		case 336:
			if (vc.getIsCadesCheck() > 0)
			{
				err = util.getMessage(code);
			}
			else
				utils.writeLog4("Formato XMLDSIG");
			break;
		case 902:
			if (vc.getIsCadesCheck() > 0)
			{
				err = "Formato Cades V1, atteso CADES V2";
				code = 303;
			}
			else
				utils.writeLog4("Formato CADES V1");
			break;
		case 903:
			if (vc.getIsCadesCheck() > 0)
			{
				code = 304;
				err = util.getMessage(code);
			}
			else
				utils.writeLog4("Formato PKCS7");
			break;

		default :
			utils.writeLog2("Errore formato della busta non gestito: "+code);
			break;
		}

		if (!err.equals(""))
		{
			utils.writeLog2("------"+err);
			v[0].add(err);
			v[1].add(new Integer(code));
			err = "";
		}
		return v;
	}

	@Override
	public Vector[] getCertificateFormatErrors(Risultati risultati) throws Exception
	{
		return super.getCertificateFormatErrors(risultati);
	}

	@Override
	public Vector[] getErrors(Risultati risultati) throws Exception
	{
		return super.getErrors(risultati);
	}

	@Override
	public void verificaFormato(Risultati risultati,Date dataverifica) throws Exception
	{
		super.verificaFormato(risultati,dataverifica);
	}
}
