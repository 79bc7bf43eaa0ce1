/*
 * Checked exception carrying a message and an optional wrapped exception. The wrapped one is not
 * passed to the superclass, so only getHiddenException returns it.
 */
package exceptions;

public class CANotFoundException extends Exception {
   
	private Exception hiddenException_ = null;
	
  	String errore = "";

	public CANotFoundException(String error, Exception excp) {
  	     super(error);
  	     errore = error;
  	     hiddenException_ = excp;
   	}
	
	public CANotFoundException(String error){
      	super(error);
      	errore = error;
	}
  
	public Exception getHiddenException() {
      	return hiddenException_;
	}
  
}
