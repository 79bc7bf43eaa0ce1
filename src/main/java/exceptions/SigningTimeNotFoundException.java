/*
 * Checked exception with a message and an optional wrapped exception. The wrapped exception is
 * stored apart from the superclass cause and read through getHiddenException.
 */
package exceptions;

public class SigningTimeNotFoundException extends Exception {
    private Exception hiddenException_ = null;

    String errore = "";

  public SigningTimeNotFoundException(String error, Exception excp){
      super(error);
      errore = error;
      hiddenException_ = excp;
  }

  public SigningTimeNotFoundException(String error){
      super(error);
      errore = error;
  }
  
  public Exception getHiddenException() {
      return hiddenException_;
  }

}
