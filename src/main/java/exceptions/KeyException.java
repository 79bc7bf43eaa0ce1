/*
 * Checked exception holding only a message, also copied into errore.
 */
package exceptions;

public class KeyException extends Exception{
	  String errore = "";
	 
	  public KeyException(String error){
	    	  super(error);
	    	  errore = error;
	  }

}
