package utility;

import evvalio.utils;

/**
 * Doubly linked list where top is the last pushed node and head the first. next points toward
 * older nodes and previous toward newer ones, so it can be consumed from either end.
 */
public class PilaErroriVerifica
{
	private NodoPila top = null;
	private NodoPila head = null;

	//sostituisce il contenuto del primo elemento inserito con quello passato
	public void replaceFirst(Errors[] s)
	{
		head.info = s;
	}

	//inserisce un elemento nella pila
	public void pushErrori(Errors[] s)
	{
		// top and head are either both null or both set, and the first push sets both.
		NodoPila n = new NodoPila();
		n.info = s;
		n.next = top;
		n.previous = null;
		//caso inserimento della testa
		if (head == null && top == null)
			head = n;
		//caso inserimento di altre posizioni
		if (top != null && head != null)
			//conterrà la semantica dell'ultimo elemento inserito		
			top.previous = n;			
		top = n;
	}

	//restituisce l'elemento in testa alla pila
	public Errors[] topErrori()
	{
		// Returns null when the stack is empty.
		if (top == null)
			return null;
		Errors[] temp = top.info;
		//punto ancora all'elemento precedente la testa
		if (top.next != null)
			//conterrà la semantica dell'ultimo elemento inserito		
			top.next.previous = null;
		//nodo top punta al nodo successivo
		top = top.next;
		// Popping the last element clears head too, which keeps the both-null rule.
		if (top == null)
			head = null;
		return temp;
	}

	//restituisce il primo elemento inserito nella struttura dati
	public Errors[] headErrori()
	{
		// Removes the oldest element, and returns null when empty.
		if (head == null)
			return null;
		Errors[] temp = head.info;
		//punto l'elemento successivo all'ultimo inserito
		if (head.previous != null)
			head.previous.next = null;
		//nodo head ripunta all'elemento precedente
		head = head.previous;
		if (head == null)
			top = null;
		return temp;
	}

	//quanti elementi sono presenti nella pila
	public int numeroElementi()
	{
		// Counts by walking the list, so the cost grows with the number of elements.
		int count = 0;
		NodoPila p = top;
		while (p != null)
		{
			count++;
			p = p.next;
		}
		return count;
	}

	//stampo il contenuto degli elementi nella pila
	public void print()
	{
		int count = 0;
		NodoPila p = top;
		Errors errori[] = null;
		Errors controfirme[] = null;
		while (p != null)
		{
			count++;
			errori = p.info;
			for (int i = 0; i < errori.length; i++)
			{
				errori[i].print();
				controfirme = errori[i].getListCounterSigners();
				if (controfirme != null)
					utils.writeLog2("        Size controfirme: "+controfirme.length);
			}
			p = p.next;
		}
	}

	//verifica se la pila e' vuota
	public boolean vuota()
	{
		if (top == null && head == null)
			return true;
		else
			return false;
	}

	/**
	 * Walks from the oldest node and pushes each one, so the copy keeps the same order. The Errors
	 * arrays are shared, not duplicated.
	 */
	public PilaErroriVerifica copia()
	{
		int num_errori = numeroElementi();
		PilaErroriVerifica ris = new PilaErroriVerifica();
		ris.print();
		NodoPila p = new NodoPila();
		p = head;
		while (p != null)
		{
			ris.pushErrori(p.info);	
			p = p.previous;
		}
		return ris;
	}
}
