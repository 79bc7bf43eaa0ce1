/*
 * Holds the outcome of a time-stamp check. The constructor fixes the kind of check set.
 * Verification code then fills in the token, its date, the stamped imprint and the imprint's
 * algorithm name and OID through the setters. Only the date and the token can be read back from
 * this class.
 */
package evvalio;

import java.util.Date;

import org.bouncycastle.tsp.TimeStampToken;

/**
 * Risultati della verifica di una marca temporale: i controlli in un oggetto
 * VerifyChecksMarca, il TimeStampToken, la data della marca e l'impronta marcata.
 */
public class RisultatiVerificaMarca extends Risultati
{
    /**
     * Stays null until setDataMarca is called, so getDataMarca returns null for a stamp whose date
     * was never recorded.
     */
    private Date dataMarca = null;
    private TimeStampToken tsToken = null;
    private byte[] impronta = null;
    /**
     * Both algorithm fields start as empty strings rather than null.
     */
    private String imprintAlgorithm = "";
    private String imprintAlgorithmOid = "";

    public RisultatiVerificaMarca()
    {
        // Puts the time-stamp check set, VerifyChecksMarca, into the errors field inherited from
        // Risultati, so the field holds that type from construction on.
        errors = new VerifyChecksMarca();
    }

    public Date getDataMarca()
    {
        return dataMarca;
    }
    public void setDataMarca(Date dataMarca)
    {
        this.dataMarca = dataMarca;
    }

    public TimeStampToken getTsToken()
    {
        return tsToken;
    }
    public void setTsToken(TimeStampToken tsToken)
    {
        this.tsToken = tsToken;
    }

    public void setImpronta(byte[] impronta)
    {
        this.impronta = impronta;
    }

    public void setImprintAlgorithm(String imprintAlgorithm)
    {
        this.imprintAlgorithm = imprintAlgorithm;
    }

    public void setImprintAlgorithmOid(String imprintAlgorithmOid)
    {
        this.imprintAlgorithmOid = imprintAlgorithmOid;
    }
}
