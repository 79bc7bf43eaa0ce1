/*
 * Holds a status string constant shared under the cytalix package.
 */
package cytalix;

public class OperationResult {

	   public static String STATUS_OK = "ok";
	
}
