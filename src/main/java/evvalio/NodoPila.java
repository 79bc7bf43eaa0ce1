/*
 * Doubly linked node carrying a RisultatiVerifica array; next and previous links start null.
 */
package evvalio;

class NodoPila
{
	RisultatiVerifica [] info;
	NodoPila next=null;
	NodoPila previous=null;
}
