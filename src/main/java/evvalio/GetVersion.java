/*
 * Reads the version from EvvaLio.getVersion and passes it to utils.writeLog3.
 */
package evvalio;

public class GetVersion {
	public static void main(String[] args) throws Exception {
		String version = evvalio.EvvaLio.getVersion();
		utils.writeLog3(version);
	}

}
