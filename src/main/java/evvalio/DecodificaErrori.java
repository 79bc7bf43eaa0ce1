/*
 * Command-line entry point that ignores its arguments and delegates to one static utilInner call.
 */
package evvalio;

public class DecodificaErrori {

  public static void main(String[] args) {
    
    utilInner.printCodiciErroriEDescrizione();

 }

}
