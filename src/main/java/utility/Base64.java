package utility;

/**
 * Codifica e decodifica Base64 con l'interfaccia della classe Base64 di dominio
 * pubblico di Robert Harder (iHarder, versione 2.2), ridotta ai metodi usati,
 * sopra java.util.Base64.
 */
public class Base64 {

	private Base64() {
	}

	/**
	 * Codifica i dati in Base64, senza a capo
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	/**
	 * Decodifica una stringa Base64 (l'alfabeto standard); gli a capo sono ignorati.
	 * options (8, DONT_BREAK_LINES) non cambia la decodifica.
	 */
	public static byte[] decode(String s, int options) {
		return java.util.Base64.getMimeDecoder().decode(s);
	}

}
