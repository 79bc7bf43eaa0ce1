/*
 * Checked exception with a message, an optional wrapped exception and an integer code. The code
 * stays 0 under the one-argument constructor unless setCode changes it.
 */
package exceptions;

public class CommunicationException extends Exception {
    private Exception hiddenException_ = null;

  String errore = "";
  int code = 0;
	
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
  public CommunicationException(String error, Exception excp, int code){
      super(error);
      errore = error;
      hiddenException_ = excp;
      this.code = code;
  }

  public CommunicationException(String error){
      super(error);
      errore = error;
  }
  
  /**
   * The wrapped exception is kept only here and never passed to the superclass as its cause.
   */
  public Exception getHiddenException() {
      return hiddenException_;
  }


}
