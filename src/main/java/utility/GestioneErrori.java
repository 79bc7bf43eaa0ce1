package utility;

import evvalio.PilaRisultatiVerifica;
import evvalio.parameters;
import evvalio.util;

import java.util.Iterator;
import java.util.Vector;

/**
 * Console report of verification results. The counts returned include warnings as well as errors.
 */
public class GestioneErrori {


	/**
	 * solo se trova errori ritorna quanti sono .
	 */
	public static int printNestedErrors(PilaRisultatiVerifica risultati) throws Exception
	{
		PilaErroriVerifica errori = new PilaErroriVerifica();
		int count = 0;
		//copio tutte le firme annidate nella pila degli errori
		VerifyUtils.getNestedVerifyResults(risultati, errori, true);
		count = printNestedErrors(errori);
		return count;
	}


	/**
	 * solo se trova errori ritorna quanti sono .
	 */
	public static int printNestedErrors(PilaErroriVerifica pila) throws Exception
	{
		// The size is taken before the loop because topErrori removes one element each pass. The
		// stack is empty afterwards, and the last pushed signature prints first, numbered 1.
		int num_firme_annidate = pila.numeroElementi();
		Errors[] errors = null;
		int count = 0;
		for (int i = 0; i < num_firme_annidate; i++)
		{
			System.out.println("\nANALISI ERRORI FIRMA ANNIDATA "+(i+1));
			errors = pila.topErrori();
			// This always uses integer mode, so messages come from util.getMessage and not from
			// stored texts.
			count = count + printNestedErrors(errors, parameters.ERROR_AS_INTEGER);
		}
		return count;
	}


	/**
	 * solo se trova errori ritorna quanti sono .
	 */
	public static int printNestedErrors(Errors[] errori, int tipo) throws Exception
	{
		// errori must not be null, while null entries inside it add 0.
		int count = 0;
	
		
		//in modo iterativo scorro tutti gli errori riscontrati da stampare
		for (int j = 0; j < errori.length; j++)
		{
			count = count + printNestedErrors(errori[j], tipo);
		}//end for errori
		return count;
	}

	/**
	 * solo se trova errori ritorna quanti sono .
	 */
	public static int printNestedErrors(Errors errore, int tipo) throws Exception
	{
		int count = 0;
		if (errore == null)
			return count;
		Errors[] errors = null;
		Integer[] lista_errori_i = null;
		String[] lista_errori_s = null;

		String cf = "";
		lista_errori_i = (Integer[])errore.getCodiciErroriCertificato();
		lista_errori_s = errore.getErroriCertificato();
		if (lista_errori_i != null)
		{
			// In text mode a section is shown only if both lists exist. The text list is read with
			// the code list's indexes, so it must be at least as long. A null code list skips the
			// section whatever the texts hold.
			if (lista_errori_s != null || tipo == parameters.ERROR_AS_INTEGER)
			{
				// In both modes the count uses the length of the code list.
				count = count + lista_errori_i.length;
				
				System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori_i.length);
				cf = errore.getFirmatario();
				System.out.println(cf+": ");
				for (int j = 0; j < lista_errori_i.length; j++)
				{
					if (tipo == parameters.ERROR_AS_INTEGER)
					{
						System.out.print("                 "+util.getMessage(lista_errori_i[j]));
					}
					else
					{
						System.out.print("                 "+lista_errori_s[j]);
					}
					// Entries are separated by ", " and a line break, and the last ends with a
					// plain line break. For example, three codes print as "a, ", "b, ", "c".
					if (j < lista_errori_i.length-1)
						System.out.println(", ");
					else
						System.out.println("");
				} //end for errori
			} //end if lista errori s presente
		} //end if lista errori i presente
		
		
		
		lista_errori_i = errore.getCodiciErroriFormato();
		lista_errori_s = errore.getErroriFormato();
		if (lista_errori_i != null)
		{
			if (lista_errori_s != null || tipo == parameters.ERROR_AS_INTEGER)
			{
				count = count + lista_errori_i.length;
				
				System.out.println("\nANALISI ERRORI FORMATO: "+lista_errori_i.length);
				cf = errore.getFirmatario();
				System.out.println(cf+": ");
				for (int j = 0; j < lista_errori_i.length; j++)
				{
					if (tipo == parameters.ERROR_AS_INTEGER)
					{
						System.out.print("                 "+util.getMessage(lista_errori_i[j]));
					}
					else
					{
						System.out.print("                 "+lista_errori_s[j]);
					}
					if (j < lista_errori_i.length-1)
						System.out.println(", ");
					else
						System.out.println("");
				} //end for errori
			} //end if lista errori s presente
		} //end if lista errori i presente

		
		lista_errori_i = errore.getCodiciWarnings();
		lista_errori_s = errore.getWarnings();
		if (lista_errori_i != null)
		{
			if (lista_errori_s != null || tipo == parameters.ERROR_AS_INTEGER)
			{
				//TODO: vedere se deve inocrporare anche i warning
				count = count + lista_errori_i.length;
				
				System.out.println("\nANALISI WARNING: "+lista_errori_i.length);
				cf = errore.getFirmatario();
				System.out.println(cf+": ");
				for (int j = 0; j < lista_errori_i.length; j++)
				{
					if (tipo == parameters.ERROR_AS_INTEGER)
					{
						System.out.print("                 "+util.getMessage(lista_errori_i[j]));
					}
					else
					{
						System.out.print("                 "+lista_errori_s[j]);
					}
					if (j < lista_errori_i.length-1)
						System.out.println(", ");
					else
						System.out.println("");
				} //end for errori
			} //end if lista errori s presente
		} //end if lista errori i presente
		
		// The timestamp's own result is reported recursively in the same mode and added to the
		// count.
		Errors errori_marca = errore.getErroriMarca();
		if (errori_marca != null)
		{
			System.out.println("\nANALISI ERRORI MARCA PRESENTE NEL CADES: ");
			count = count + printNestedErrors(errori_marca, tipo);
		}

		// Countersigners recurse through the array overload, so depth follows the nesting in the
		// data.
		errors = errore.getListCounterSigners();
		if (errors != null)
		{				
			System.out.println("\nANALISI ERRORI CONTROFIRME: ");
			count = count + printNestedErrors(errors, tipo);
		}

		return count;
	}



	
	/**
	 * Stampa gli errori presi dal vettore risultati.
	 */
	public static void printErrori(PilaRisultatiVerifica risultati) throws Exception
	{
		Vector errori = new Vector();
		//copio la lista degli errori nella seguente strututura dati
		VerifyUtils.getVerifyResults(risultati, errori);
		
		Iterator it = errori.iterator();
		
		while(it.hasNext())
		{
		  Errors err = (Errors)it.next();	  
		  printErrori(err);
		} //end while(it.hasNext())
	}//end public static void printErrori()



	/** 
	 * Stampa i codici di errore e di warning del firmatario.
	 */
	public static void printErrori(Errors err) throws Exception
	{
		Integer[] lista_errori = (Integer[])err.getCodiciErroriCertificato();
		//controllo se presenti gli errori di certificato
		if (lista_errori != null)
		{
			System.out.println("\nERRORI CERTIFICATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for (int j = 0; j < lista_errori.length; j++)
			{
				System.out.print("                 "+util.getMessage(lista_errori[j]));
				if (j < lista_errori.length-1)
					System.out.println(", ");
				else
					System.out.println("");
			} //end for errori
		} //end if
		
		//controllo se presenti gli errori di formato
		lista_errori = err.getCodiciErroriFormato();
		if (lista_errori != null)
		{
			System.out.println("\nERRORI FORMATO PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for (int j = 0; j < lista_errori.length; j++)
			{
				System.out.print("                 "+util.getMessage(lista_errori[j]));
				if (j < lista_errori.length-1)
					System.out.println(", ");
				else
					System.out.println("");
			} //end for errori
		} //end if
		
		//controllo se presenti i warning di formato
		lista_errori = err.getCodiciWarnings();
		if (lista_errori != null)
		{
			System.out.println("\nWARNING PRESENTI: "+lista_errori.length);
			String cf = err.getFirmatario();
			System.out.println(cf+": ");
			for (int j = 0; j < lista_errori.length; j++)
			{
				System.out.print("                 "+util.getMessage(lista_errori[j]));
				if (j < lista_errori.length-1)
					System.out.println(", ");
				else
					System.out.println("");
			} //end for errori
		} //end if
	}//end public static void printErrori(Errors err)
}
