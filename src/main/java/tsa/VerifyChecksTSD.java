/*
 * Carries the summary of a document check: integrity values, a free-text format message, the
 * number of failed time stamps and a signature failure flag, all behind plain accessors.
 */
package tsa;

/*
*
* eventuali errori restituiti dalla verifica del tsd
*
*/
public class VerifyChecksTSD{
	
	protected int INTEGRITY=0;
	/**
	 * The integrity value starts at 0 and its code at 20 until a caller sets them.
	 */
	protected int INTEGRITY_CODE=20;
	protected String OTHER_FORMAT_ERRORS_MESSAGE="";
	/**
	 * Both fields are written by the result setters of RisultatiVerificaTSD.
	 */
	protected int num_marche_in_errore=0;
	protected boolean firma_in_errore=false;
	
	public boolean getFirmaInErrore(){return firma_in_errore;}
	public int getNumMarcheInErrore(){return num_marche_in_errore;}
	public int getIntegrityCheck() {return INTEGRITY;}
	public int getIntegrityCodeCheck() {return INTEGRITY_CODE;}
	public void setIntegrityCheck(int code) {this.INTEGRITY=code;}
	public String getOtherFormatCheck() {return OTHER_FORMAT_ERRORS_MESSAGE;}
	public void setIntegrityCodeCheck(int code) {this.INTEGRITY_CODE=code;}
	public void setOtherFormatCheck(String message) {this.OTHER_FORMAT_ERRORS_MESSAGE=message;}
	public void setNumMarcheInErrore(int num_errori){num_marche_in_errore=num_errori;}
	public void setFirmaInErrore(boolean in_errore){firma_in_errore=in_errore;}

}
