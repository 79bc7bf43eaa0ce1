/*
 * Holds a single time-stamp verification result, which stays null until it is set, behind plain
 * get and set methods.
 */
package tsa;

import evvalio.RisultatiVerificaMarca;

public class RisultatiVerificaMarcheTSD {
	RisultatiVerificaMarca risultatimarca=null;

	public RisultatiVerificaMarca getRisultatiVerificaMarca(){return risultatimarca;}
	public void setRisultatiVerificaMarca(RisultatiVerificaMarca ris){risultatimarca=ris;}
}
