/*
 * Checked exception with a message and an optional wrapped exception. The wrapped exception is
 * kept apart from the superclass cause and read back through getHiddenException.
 */
package exceptions;

public class FormatCheckNotAllowedException extends Exception {
   private Exception hiddenException_ = null;
  	
  	String errore = "";
	
  public FormatCheckNotAllowedException(String error, Exception excp){
      	super(error);
      	errore = error;
      	hiddenException_ = excp;
  }
  
  public FormatCheckNotAllowedException(String error){
      	super(error);
      	errore = error;
  }
  
  public Exception getHiddenException() {
      	return hiddenException_;
  }
  
}
