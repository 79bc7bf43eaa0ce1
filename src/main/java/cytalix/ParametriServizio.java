package cytalix;

/**
 * Parametri del servizio di firma remota: l'indirizzo (endpoint) del servizio
 */
public class ParametriServizio {

	private String endpoint = null;

	public ParametriServizio(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getEndpoint() {
		return endpoint;
	}

}
