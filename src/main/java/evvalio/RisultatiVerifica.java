/*
 * Holds the outcome of verifying one signature or countersignature: check results, signer data,
 * certification path, nested countersigner results and timestamp results. The verifying code fills
 * it through setters. The constructor creates errors as a VerifyChecks, which getVerifyChecks
 * relies on. toString builds a one-line summary from both its own fields and those inherited from
 * Risultati.
 */
package evvalio;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * Risultati della verifica di una firma (o di una controfirma):
 * i controlli in un oggetto VerifyChecks, i dati del titolare letti dal
 * certificato, il certificate path, le controfirme e la marca temporale.
 */
public class RisultatiVerifica extends Risultati
{
    /**
     * A raw list of the path certificates, as set by the caller; null until setCertPath is called.
     */
    private ArrayList certPath = null;
    private X509Certificate lastPathCert = null;
    /**
     * Set independently of certPath; nothing here keeps it equal to the first element of that
     * list.
     */
    private X509Certificate first_cert_in_certpath = null;
    /**
     * Each countersigner gets its own RisultatiVerifica, so countersignatures nest into a tree of
     * results; null when none was set.
     */
    private RisultatiVerifica[] listCounterSigners = null;
    /**
     * In the shown code, it only affects toString, which then marks the entry as a
     * countersignature.
     */
    private boolean counterSignature = false;
    private RisultatiVerificaMarca risultatiVerificaMarca = null;
    private String signerId = null;
    /**
     * The default is copied from the global parameter when the object is built, so a later change
     * to that parameter does not reach existing results.
     */
    private int signingTimeMustBePresent = parameters.PAR_SIGNINGTIME_MUST_BE_PRESENT;
    private int tipoVerifica = 0; // 0 verifica CADES, 1 verifica CADES non consentita
    private boolean isPdf = false;
    private ArrayList<Long> byteRange = null;
    private String title = null;
    private UserNotice userNotice = null;
    private String givenName = null;
    private String surname = null;
    private String CN = null;
    private String eori = null;
    private String subjectDirectoryDateOfBirth = null;
    private boolean qcCompliance = false;
    private boolean qcsscd = false;
    private String qcLimitValue = null;
    private String qcRetentionPeriod = null;
    private String qctype = null;
    private boolean firmaverificata = false;
    private ArrayList urilist = null;

    public RisultatiVerifica()
    {
        // Must run before any getVerifyChecks call, which casts errors back to VerifyChecks.
        errors = new VerifyChecks();
    }

    @Override
    public VerifyChecks getVerifyChecks()
    {
        return (VerifyChecks) errors;
    }

    public void setId(int _id)
    {
        // id is the inherited field that toString prints first.
        id = _id;
    }

    public ArrayList getCertPath()
    {
        return certPath;
    }
    /**
     * The list is stored by reference, so later changes to the caller's list show up here.
     */
    public void setCertPath(ArrayList certPath)
    {
        this.certPath = certPath;
    }

    public X509Certificate getLastPathCert()
    {
        return lastPathCert;
    }
    public void setLastPathCert(X509Certificate lastPathCert)
    {
        this.lastPathCert = lastPathCert;
    }

    public X509Certificate getFirst_cert_in_certpath()
    {
        return first_cert_in_certpath;
    }
    public void setFirst_cert_in_certpath(X509Certificate first_cert_in_certpath)
    {
        this.first_cert_in_certpath = first_cert_in_certpath;
    }

    public RisultatiVerifica[] getListCounterSigners()
    {
        return listCounterSigners;
    }
    public void setListCounterSigners(RisultatiVerifica[] listCounterSigners)
    {
        this.listCounterSigners = listCounterSigners;
    }

    public void setCounterSignature(boolean counterSignature)
    {
        this.counterSignature = counterSignature;
    }

    public RisultatiVerificaMarca getRisultatiVerificaMarca()
    {
        return risultatiVerificaMarca;
    }
    public void setRisultatiVerificaMarca(RisultatiVerificaMarca risultatiVerificaMarca)
    {
        this.risultatiVerificaMarca = risultatiVerificaMarca;
    }

    public String getSignerId()
    {
        return signerId;
    }
    public void setSignerId(String signerId)
    {
        this.signerId = signerId;
    }

    public int getSigningTimeMustBePresent()
    {
        return signingTimeMustBePresent;
    }
    public void setSigningTimeMustBePresent(int signingTimeMustBePresent)
    {
        // Overrides the parameter default for this result only.
        this.signingTimeMustBePresent = signingTimeMustBePresent;
    }

    public int getTipoVerifica()
    {
        return tipoVerifica;
    }
    public void setTipoVerifica(int tipoVerifica)
    {
        this.tipoVerifica = tipoVerifica;
    }

    public boolean getIsPdf()
    {
        return isPdf;
    }
    public void setIsPdf(boolean isPdf)
    {
        this.isPdf = isPdf;
    }

    public void setByteRange(ArrayList<Long> byteRange)
    {
        this.byteRange = byteRange;
    }

    public String getTitle()
    {
        return title;
    }
    public void setTitle(String title)
    {
        this.title = title;
    }

    public UserNotice getUserNotice()
    {
        return userNotice;
    }
    public void setUserNotice(UserNotice userNotice)
    {
        this.userNotice = userNotice;
    }

    public void setGivenName(String givenName)
    {
        this.givenName = givenName;
    }
    public void setSurname(String surname)
    {
        this.surname = surname;
    }
    public void setCN(String cn)
    {
        CN = cn;
    }
    public void setEori(String eori)
    {
        this.eori = eori;
    }
    public void setSubjectDirectoryDateOfBirth(String subjectDirectoryDateOfBirth)
    {
        this.subjectDirectoryDateOfBirth = subjectDirectoryDateOfBirth;
    }

    public void setQcCompliance(boolean qcCompliance)
    {
        this.qcCompliance = qcCompliance;
    }
    public void setQcsscd(boolean qcsscd)
    {
        this.qcsscd = qcsscd;
    }
    public void setQcLimitValue(String qcLimitValue)
    {
        this.qcLimitValue = qcLimitValue;
    }
    public void setQcRetentionPeriod(String qcRetentionPeriod)
    {
        this.qcRetentionPeriod = qcRetentionPeriod;
    }
    public void setQctype(String qctype)
    {
        this.qctype = qctype;
    }

    public void setFirmaverificata(boolean firmaverificata)
    {
        this.firmaverificata = firmaverificata;
    }

    public void setUrilist(ArrayList urilist)
    {
        this.urilist = urilist;
    }

    public String toString()
    {
        String s = "id: " + id;
        // For example, id 2 marked as a countersignature starts "id: 2 (controfirma) SignerDN:
        // ...". The DN, signer id and type are always appended, so unset ones print as null.
        if (counterSignature)
            s += " (controfirma)";
        s += " SignerDN: " + SignerDN;
        s += " IssuerDN: " + IssuerDN;
        s += " Identificativo utente: " + signerId;
        s += " Tipo certificato: " + Tipo;
        // SigningTime is left out when unset instead of printing null.
        if (SigningTime != null)
            s += " SigningTime: " + SigningTime;
        // Only the error and warning checks are listed, through checksWithErrors and
        // checksWithWarnings.
        if (errors != null)
            s += " Errori: " + errors.checksWithErrors() + " Warning: " + errors.checksWithWarnings();
        // When timestamp results are present, only the timestamp date is added.
        if (risultatiVerificaMarca != null)
            s += " Marca: " + risultatiVerificaMarca.getDataMarca();
        return s;
    }
}
