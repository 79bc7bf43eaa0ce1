/*
 * Collects shared constants: three string values and a set of integer codes for trust-list
 * signature and format errors.
 */
package etsi.tsl;

public class Parameters {
	
	/**
	 * These strings are public static but not final, so any caller can reassign them at runtime.
	 */
	public static String ITCERT1   = "IOpPuDWT21xEB6U4ySDrw8WxVZw=";
	
	public static String ITCERT2     = "ZcjrUjmo0bwZkIbwy1ZwxY4ZIHs=";
	public static String ITCERTCNS   = "IOpPuDWT21xEB6U4ySDrw8WxVZw=";

	/**
	 * The error codes run consecutively from 0xA to 0x11.
	 */
	public final static int ERR_MULTIPLE_SIGNATURES_NOT_ALLOWED = 0xA;
	public final static int ERR_SIGNATURE_CERTIFICATE_NOT_ALLOWED = 0xB;
	public final static int ERR_VERIFY_SIGNATURE = 0xC;
	public final static int ERR_NO_SIGNATURE_IN_TSL = 0xD;
	public final static int FORMAT_ERROR = 0xE;
	public final static int ECCEZIONE = 0xF;
	public final static int INTERNAL_ERROR = 0x10;
	
	public final static int ERR_CERT_NOT_FOUND_IN_SIGNATURE = 0x11;
	
}
