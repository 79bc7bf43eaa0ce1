/*
 * Holds a reader description, fixed at construction, and an ATR byte array that may start null and
 * be replaced later through setATR.
 */
package scio;

public class SCIOReader {
	
	
	private byte[] ATR;
	private String description;

	public SCIOReader(String descr)
	{
		this.ATR=null;
		this.description=descr;
	}
	
			
	public SCIOReader(String descr, byte[] atr)
	{
		this.ATR=atr;
		this.description=descr;
	}		
			
	/**
	 * Returns the stored array reference itself, not a copy; it is null after the one-argument
	 * constructor until setATR is called.
	 */
	public byte[] getATR()
	{
		return ATR;
	}
	
	public void setATR(byte[] atr)
	{
		this.ATR=atr;
	}
	
	public String getDescription()
	{
		return description;
	}
	
}
