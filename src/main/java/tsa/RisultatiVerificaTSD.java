/*
 * Gathers the outcome of verifying one document: its name, MIME type, whether it is signed, the
 * signature and time-stamp results, and a VerifyChecksTSD summary. The two result setters also
 * update flags in that summary as they store their input.
 */
package tsa;

import evvalio.PilaRisultatiVerifica;
import evvalio.RisultatiVerificaMarca;

public class RisultatiVerificaTSD {

	PilaRisultatiVerifica pilarisultatifirma=null;
	String filename="";
	String mime_type="";
	VerifyChecksTSD errori=new VerifyChecksTSD();
	RisultatiVerificaMarca[] risultatimarca=null;
	boolean documento_con_firma=false;

	public PilaRisultatiVerifica getRisultatiVerificaFirma(){return pilarisultatifirma;}
	public RisultatiVerificaMarca[] getRisultatiVerificaMarca(){return risultatimarca;}
	public VerifyChecksTSD getVerifyChecksTSD(){return errori;}
	public String getFileName(){return filename;}
	public String getMimeType(){return mime_type;}
	public boolean getDocumento_con_firma(){return documento_con_firma;}

	public void setRisultatiVerificaFirma(PilaRisultatiVerifica ris){
		pilarisultatifirma=ris;

		// If firmeInErrore returns any count above zero, the summary is marked as failed; a count
		// of zero clears the flag.
		int count=ris.firmeInErrore();
		if(count>0)errori.setFirmaInErrore(true);
		else
			errori.setFirmaInErrore(false);
	}

	public void setRisultatiVerificaMarca(RisultatiVerificaMarca[] ris){
		risultatimarca=ris;
		int num_marche_in_errore=0;
		// Counts the stamps that have at least one failed check; for example, three stamps where
		// one has two errors gives 1, and a null array throws.
		for(int i=0;i<risultatimarca.length;i++){
		  if(risultatimarca[i].getVerifyChecks().checksWithErrors()>0)
			  num_marche_in_errore++;
		  }
		errori.setNumMarcheInErrore(num_marche_in_errore);
	}

	/**
	 * Replacing the summary discards any flags set by earlier setters, so call this before them.
	 */
	public void setVerifyChecks(VerifyChecksTSD checks){errori=checks;}
	public void setFileName(String nome){filename=nome;}
	public void setMimeType(String _mime_type){mime_type=_mime_type;}
	public void setDocumento_con_firma(boolean con_firma){documento_con_firma=con_firma;};

}
