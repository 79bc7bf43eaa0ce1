/*
 * Checked exception pairing a message with one of the integer codes declared here. The sole
 * constructor requires both.
 */
package exceptions;

public class RepositoryException extends Exception{
	
	private int code = 0;
	private String msg = "";
	
	/**
	 * Codes run from 0 to 6. A caller tells failures apart by comparing getCode against these
	 * constants.
	 */
	public static final int CERTIFICATE_NOT_FOUND = 0;
	public static final int REPOSITORY_NOT_FOUND = 1;
	public static final int REPOSITORY_NOT_READABLE = 2;
	public static final int REPOSITORY_PASSWORD_OR_FORMAT_INCORRECT = 3;
	public static final int MULTIPLE_CERTIFICATE_NOT_FOUND = 4;
	public static final int REPOSITORY_NOT_SET = 5;
    public static final int PROVIDER_NOT_SET = 6;

	public RepositoryException(String error, int code) {
		super(error);
		this.code = code;
		this.msg = error;
	}
	
	public int getCode(){
		return code;
	}
	/**
	 * Overrides the inherited message with the string kept in msg, which is the same string given
	 * to the constructor.
	 */
	public String getMessage(){
		return msg;
	}

}
