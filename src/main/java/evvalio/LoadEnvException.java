/*
 * Checked exception that carries a message and a separately stored wrapped exception.
 */
package evvalio;

public class LoadEnvException extends Exception {

	private Exception hiddenException_;
	
	public LoadEnvException(String error , Exception excp){
		super(error);
		hiddenException_ = excp;
	}
	
	/**
	 * Standard getCause does not return this exception, because super receives only the message.
	 */
	public Exception getHiddenException(){
		return this.hiddenException_;
	}
	
}
