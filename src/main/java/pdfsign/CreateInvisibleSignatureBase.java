package pdfsign;

import exceptions.MalformedDataException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;

/**
 * Base for invisible PDF signatures. Every path ends in addSignature followed by saveIncremental,
 * so the output is the original bytes with one appended revision that carries the signature.
 */
public class CreateInvisibleSignatureBase
{

    /**
     * firma detached del documento Pdf, sovrascrivendo il file.
     *
     * @param file l'oggeto {@link File} che rappresenta il documento
     * @param si l'oggeto {@link SignatureInterface} che rappresenta la
     * signature
     * @throws IOException
     * @throws MalformedDataException 
     * @see {@link PDDocument}, {@link File}
     */
    public void signDetached(File file, SignatureInterface si) throws IOException, MalformedDataException 
    {
        // firma in memoria: il file e' riscritto solo dopo la firma riuscita
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            signDetached(in, out, si);
        } finally {
            in.close();
        }
        // The whole signed document is held in memory before the original path is overwritten. If
        // signing throws, this line is not reached and the file keeps its old content.
        Files.write(file.toPath(), out.toByteArray());
    }

    /**
     * firma detached del documento Pdf.
     *
     * @param inFile l'oggeto {@link File} che rappresenta il documento di
     * input.
     * @param outFile l'oggeto {@link File} che rappresenta il documento di
     * output.
     * @param si l'oggeto {@link SignatureInterface} che rappresenta la
     * signature.
     * @throws IOException
     * @throws MalformedDataException 
     * @see {@link PDDocument}, {@link File}, {@link FileOutputStream}
     */
    public void signDetached(File inFile, File outFile, SignatureInterface si)
            throws IOException, MalformedDataException {
        // A null or missing input is reported as FileNotFoundException before any parsing is done.
        if (inFile == null || !inFile.exists()) {
            throw new FileNotFoundException("Document for signing does not exist");
        }
        PDDocument doc = null;
        try {
            doc = PDDocument.load(inFile);
        } catch (IOException ioe) {
         	throw new MalformedDataException("Formato del documento non riconosciuto");
        }

        FileOutputStream fos = null;
        try {
            // The output file is created or truncated only after the input has parsed, so a
            // malformed input leaves outFile untouched.
            fos = new FileOutputStream(outFile);
            signDetached(doc, fos, si);
        } finally {
            if (fos != null) fos.close();
            doc.close();
        }
    }

    /**
     * Same steps and the same default signature properties as signDetached(File, File,
     * SignatureInterface).
     */
    public void signDetachedCampoFirma(File inFile, File outFile, SignatureInterface si)
            throws IOException, MalformedDataException {
        if (inFile == null || !inFile.exists()) {
            throw new FileNotFoundException("Document for signing does not exist");
        }
        PDDocument doc = null;
        try {
            doc = PDDocument.load(inFile);
        } catch (IOException ioe) {
         	throw new MalformedDataException("Formato del documento non riconosciuto");
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outFile);
            signDetached(doc, fos, si);
        } finally {
            if (fos != null) fos.close();
            doc.close();
        }
    }
    
    /**
     * firma detached del documento Pdf letto da uno stream.
     */
    public void signDetached(InputStream in, OutputStream out, SignatureInterface si)
            throws IOException, MalformedDataException
    {
        // Null streams are reported as FileNotFoundException. The caller owns both streams, and
        // this method closes neither.
        if (in == null || out == null)
        {
            throw new FileNotFoundException("Document for signing does not exist");
        }
        PDDocument doc = null;
        try
        {
            doc = PDDocument.load(in);
        }
        catch(IOException ioe)
        {
        	throw new MalformedDataException("Formato del documento non riconosciuto");
        }
        
        try {
            signDetached(doc, out, si);
        } finally {
            doc.close();
        }
    }

    /**
     * crea la signature dall'oggetto {@link PDDocument} e
     * {@link SignatureInterface}.
     *
     * @param document un oggetto di tipo {@link PDDocument}
     * @param output {@link OutputStream}
     * @param si un oggetto di tipo {@link SignatureInterface}
     * @throws IOException
     * @see {@link PDDocument},{@link OutputStream},
     * {@link SignatureInterface},{@link PDSignature}
     */
    public void signDetached(PDDocument document, OutputStream output,
            SignatureInterface si) throws IOException
    {
        PDSignature signature = new PDSignature();
    	signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        /* @PAdES: il filtro e |adbe.pkcs7.detached |ETSI.CAdES.detached  */
        signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
        Date data = new Date();
        // Names are unique only to the millisecond, so two signatures made in the same millisecond
        // get the same name.
        Long data_l=data.getTime();
        signature.setName("Signature-" + data_l);
        signature.setLocation("Italia");
        signature.setReason("Firma");

        // specifica la data nella signature
        signature.setSignDate(Calendar.getInstance());

        // addSignature must come before saveIncremental. The save computes the byte range and
        // passes those bytes to si.sign, whose result is written into the signature contents.
        document.addSignature(signature, si);

        document.saveIncremental(output);
    }

    /**
     * crea la signature dall'oggetto {@link PDDocument} e
     * {@link SignatureInterface}.
     *
     * @param document un oggetto di tipo {@link PDDocument}
     * @param output {@link OutputStream}
     * @throws IOException
     * @see {@link PDDocument},{@link OutputStream},
     * {@link SignatureInterface},{@link PDSignature}
     */
    public void signDetached(PDDocument document, OutputStream output,
    		PDSignature signature, SignatureInterface si) throws IOException
    {
         // The caller supplies a fully configured signature. No filter, subfilter, name or date is
         // set here.
         document.addSignature(signature, si);
         document.saveIncremental(output);
    }
}
