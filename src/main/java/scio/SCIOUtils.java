/*
 * Queries smart-card readers through the javax.smartcardio PC/SC provider. Each method builds its
 * own TerminalFactory, lists terminals and then those with a card present, and reads a card's ATR
 * by connecting with any protocol and disconnecting with a reset. getReaderWithToken builds
 * SCIOReader entries for card-bearing readers, and getATR(SCIOReader) fills in the ATR of one
 * reader matched by name. getATR() returns the ATR of the first card-bearing reader, and no state
 * is kept between calls.
 */
package scio;

import evvalio.utils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

public class SCIOUtils {	
	
	public static SCIOReader[] getReaderWithToken() throws Exception{

		
		TerminalFactory tf=null;
		CardTerminals cts=null;
		try{
			// A missing PC/SC provider surfaces as NoSuchAlgorithmException and is turned into a
			// generic no-reader exception.
			tf = TerminalFactory.getInstance("PC/SC", null);			
		}catch(NoSuchAlgorithmException e){
			utils.writeLog2("Errore TerminalFactory.getInstance: nessun lettore rilevato");
			throw new Exception("Nessun lettore rilevato");
		}
		if (tf==null){
			utils.writeLog2("Nessun lettore rilevato");
			throw new Exception("Nessun lettore rilevato");
		}			
		cts = tf.terminals();
		if (cts==null){
			utils.writeLog2("La lista dei lettori \u00ef\u00bf\u00bd vuota");
			throw new Exception("Nessun lettore rilevato");
		}			
		
		CardTerminal ct=null;
		Iterator it=null;
		List l = null;
		try{
			// Any failure while listing, such as the PC/SC service being unavailable, becomes the
			// same no-reader exception.
			l = cts.list();
		}catch(Exception e){
			utils.writeLog2("Nessun lettore rilevato");
			throw new Exception("Nessun lettore rilevato");
		}
		// With no readers at all the method returns null rather than an empty array, while readers
		// without a card cause an exception below, so callers must handle both outcomes.
		if (l==null || l.size()==0 ){
			return null;
		}			
		
		System.out.flush();		
		ct=null;
		it=null;
		it = l.iterator();
		// This pass only logs every reader name; the card-present list is fetched separately
		// afterwards.
		while (it.hasNext()) {
			ct = (CardTerminal) it.next();

			utils.writeLog3("Reader: " + ct.getName());

		}
						
		l = cts.list(CardTerminals.State.CARD_PRESENT);
		if (l==null || l.size()==0 ){
			utils.writeLog2("Carta firma non rilevata");
			throw new Exception("Carta firma non rilevata");
		}
				
		utils.writeLog3("Ci sono " + l.size() + " lettori con una smartcard.");
				
		List reader= new ArrayList(); 
		ct=null;
		it=null;
		it = l.iterator();
		int i=0;
		while (it.hasNext()) {
			ct = (CardTerminal) it.next();
			
			utils.writeLog3("Reader: " + ct.getName());
			
			// only the first reader with a card gets its ATR read
			if(i==0){
				// connect("*") accepts whatever protocol the card offers.
				Card c = ct.connect("*");		 
				ATR atr = c.getATR();		 	
				 	
				// get the raw bytes
				byte[] b_atr = atr.getBytes();
				
				// Reset the card on disconnect
				boolean reset=true;
				c.disconnect(reset);
				// For two readers with cards, the result is the first reader with its ATR and the
				// second with its name only.
				SCIOReader r= new SCIOReader(ct.getName(),b_atr);
				reader.add(r);
			
			}else{
				SCIOReader r= new SCIOReader(ct.getName());
				reader.add(r);
			}
			
			i++;
		}
				
		if (ct==null){
			utils.writeLog2("Nessuna smartcard rilevata");
			throw new Exception("Nessuna smartcard rilevata");
		}
				
		// Array order follows the order of the card-present terminal list.
		return (SCIOReader[]) reader.toArray(new SCIOReader[0]);
	}
	
	
	
	public static void getATR(SCIOReader reader) throws Exception{

		
		TerminalFactory tf=null;
		CardTerminals cts=null;
		tf = TerminalFactory.getInstance("PC/SC", null);
		cts = tf.terminals();						
		CardTerminal ct=null;
		Iterator it=null;
		// Unlike getReaderWithToken, provider and listing errors are not caught and propagate as
		// thrown.
		List l = cts.list(CardTerminals.State.CARD_PRESENT);
		if (l==null || l.size()==0 ){
			throw new Exception("No smartcard detected");
		}				
		
		ct=null;
		it=null;
		it = l.iterator();
		String name;
		boolean bFound=false;
		while (it.hasNext()) {
			ct = (CardTerminal) it.next();
			name=ct.getName();
			
			System.out.println("Reader: " + name);
			System.out.flush();
			
			// Matching is an exact, case-sensitive comparison of the terminal name with
			// reader.getDescription(); the first match wins and the loop stops.
			if (name.equals(reader.getDescription())){
				Card c = ct.connect("*");		 
				ATR atr = c.getATR();		 	
				 	
				// get the raw bytes
				byte[] b_atr = atr.getBytes();
				
				// Reset the card on disconnect
				boolean reset=true;
				c.disconnect(reset);	
				
				// store ATR
				reader.setATR(b_atr);
				bFound=true;
				break;

			}
		}
		// Thrown when cards are present but none is in a reader with that name.
		if (bFound==false){
			throw new Exception("No readers with smartcard");
		}				
	}
	
	
	
	public static byte[] getATR() throws Exception{

		
		TerminalFactory tf=null;
		CardTerminals cts=null;
		tf = TerminalFactory.getInstance("PC/SC", null);
		cts = tf.terminals();						
		CardTerminal ct=null;
		Iterator it=null;
		List l = cts.list();
		if (l==null || l.size()==0 ){
			throw new Exception("No readers");
		}			
		
		ct=null;
		it=null;
		it = l.iterator();
		while (it.hasNext()) {
			ct = (CardTerminal) it.next();
			
			System.out.println("Reader: " + ct.getName());
			System.out.flush();
		}		
		
		l = cts.list(CardTerminals.State.CARD_PRESENT);
		if (l==null || l.size()==0 ){
			throw new Exception("No smartcard detected");
		}			
		
		System.out.println();
		System.out.println("there are " + l.size() + " readers with smartcard");
		System.out.flush();		
							
		ct=null;
		it=null;
		it = l.iterator();
		// Only the first card-present terminal is taken, using if rather than while.
		if (it.hasNext()) {
			ct = (CardTerminal) it.next();
			
			System.out.println("Reader: " + ct.getName());
			System.out.flush();
		}

		if (ct==null){
			throw new Exception("No readers or smartcard detected");
		}				
		
		Card c = ct.connect("*");		 
		ATR atr = c.getATR();		 	
		 	
		// get the raw bytes
		byte[] b_atr = atr.getBytes();
		
		CardChannel cc=null;
		// The basic channel is obtained only to print its number.
		cc = c.getBasicChannel();
							
		System.out.println("Basic Channel Number: " + cc.getChannelNumber());
		System.out.flush();			
				
		// Reset the card on disconnect
		boolean reset=true;
		c.disconnect(reset);
		// The ATR bytes were read before the disconnect and stay valid after it.
		return(b_atr);
		
	}

	
}
