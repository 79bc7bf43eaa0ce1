/*
 * Presents an input stream as CMS content of type data. A signer can then stream the bytes through
 * write instead of holding them in memory.
 */
package pdfsign;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.pdfbox.io.IOUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSTypedData;

/**
 * Contenuto da firmare (tipo id-data) letto da un {@link InputStream}: write lo copia sull'uscita.
 */
public class CMSProcessableInputStream implements CMSTypedData
{
    private final InputStream in;

    public CMSProcessableInputStream(InputStream is)
    {
        this.in = is;
    }

    @Override
    public ASN1ObjectIdentifier getContentType()
    {
        return CMSObjectIdentifiers.data;
    }

    @Override
    public Object getContent()
    {
        // Returns the stream object itself, the same one write consumes.
        return in;
    }

    @Override
    public void write(OutputStream out) throws IOException, CMSException
    {
        // Reads the stream to its end and then closes it, so only the first call to write delivers
        // the content.
        IOUtils.copy(in, out);
        in.close();
    }
}
