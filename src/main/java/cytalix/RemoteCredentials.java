/*
 * Holds a username and password, set once in the constructor and read back through getters.
 */
package cytalix;

public class RemoteCredentials {

	private String username = "";
	private String password = "";

	public RemoteCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}
