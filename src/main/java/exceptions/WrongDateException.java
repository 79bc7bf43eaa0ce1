/*
 * Checked exception holding only a message, also copied into errore.
 */
package exceptions;

public class WrongDateException extends Exception {

	   String errore = "";
		
	   public WrongDateException(String error){
	      	  super(error);
	      	  errore = error;
	   }

}
