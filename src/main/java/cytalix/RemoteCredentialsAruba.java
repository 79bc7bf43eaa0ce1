/*
 * Holds a user and password (passed to the RemoteCredentials superclass) plus a dominio and an
 * Otp, and a session string that stays null until setSession is called.
 */
package cytalix;

public class RemoteCredentialsAruba extends RemoteCredentials{
	
	private String dominio = "";
	private String Otp = "";
	
    private String session = null; 

    
	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getOtp() {
		return Otp;
	}

	public void setOtp(String otpPWD) {
		Otp = otpPWD;
	}

	public String getDominio() {
		return dominio;
	}

	public void setDominio(String dominio) {
		this.dominio = dominio;
	}

	public RemoteCredentialsAruba(String utente, String password, String Otp,String dominio) {
		
		super(utente,password);
		
		this.dominio = dominio;
		this.Otp = Otp;
		
		// Session always starts null, so callers must check it before use.
		session = null;
		
	}

}
