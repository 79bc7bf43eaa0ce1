package utility;

import java.security.cert.X509Certificate;

/** Definisce una tipologia di oggetto che serve come struttura dati
 * per tenere memorizzati i vari errori (certificati, formato, marche temporali),
 * per tutti i firmatari di un file CAdES.
 */
public class Errors {
	
	//tipologia di errori fatta di un intero
	public static final int TIPO_INTERO = 0;
	//tipologia di errori fatta di una stringa
	public static final int TIPO_STRINGA = 1;
	
	//nome del firmatario
	private String firmatario = "";
	
	//errori di formato (stringa)
	private String[] format_err_s = null;
	//errori di certificato (stringa)
	private String[] cert_err_s = null;
	//errori di formato del certificato (stringa)
	private String[] cert_format_err_s = null;
	//avvisi (stringa)
	private String[] warnings_s = null;
	
	//errori marca
	private Errors errori_marca = null;
	
	//errori di formato (intero)
	private Integer[] format_err_i = null;
	//errori di certificato (intero)
	private Integer[] cert_err_i = null;
	//avvisi (intero)
	private Integer[] warnings_i = null;
	//errori di formato del certificato (intero)
	private Integer[] cert_format_err_i = null;
	
	//errori controfirme
	private Errors[] errori_controfirme = null;
		
	//numero errori individuati
	public int count_errori = 0;
	//numero avvisi individuati
	public int count_warnings = 0;
	
	//certificato con il quale è stata calcolata la firma
	protected X509Certificate certificato = null;
	
	//tipo di errore
	private  int tipo = TIPO_STRINGA;

	
	public Errors(String _firmatario, Integer[] _cert_err, Integer[] _format_err, Integer[] _warnings)
	{
		cert_err_i = _cert_err;
		format_err_i = _format_err;
		warnings_i = _warnings;
		firmatario = _firmatario;
		tipo = TIPO_INTERO;
	}
	
	public Errors(String _firmatario, String[] _cert_err, String[] _format_err, String[] _warnings)
	{
		cert_err_s = _cert_err;
		format_err_s = _format_err;
		warnings_s = _warnings;
		firmatario = _firmatario;
		tipo = TIPO_STRINGA;
	}
	
	public Errors(String id)
	{
		firmatario = id;
	}

	
	public int getTipo(int _tipo)
	{
		return tipo;
	}
	
	public int getNumErrori()
	{
		return count_errori;
	}
	
	public int getNumWarnings()
	{
		return count_warnings;
	}
	
	public Errors[] getListCounterSigners()
	{
		return errori_controfirme;
	}
	
	public void setTipo(int _tipo)
	{
		if (_tipo == TIPO_INTERO)
			tipo = _tipo;
	}
	
	public String getFirmatario()
	{
		return firmatario;
	}
		
	public void setFirmatario(String value)
	{
		firmatario = value;
	}
	
	public String[] getErroriCertificato()
	{
		return cert_err_s;
	}
	
	public String[] getErroriFormatoCertificato()
	{
		return cert_format_err_s;
	}
	
	public Object[] getCodiciErroriCertificato()
	{
		return cert_err_i;
	}
	
	public Object[] getCodiciErroriFormatoCertificato()
	{
		return cert_format_err_i;
	}

	
	public Errors getErroriMarca()
	{
		return errori_marca;
	}
	
	public X509Certificate getCertificato()
	{
		return certificato;
	}
	
	public void setErroriCertificato(Object[] _errori)
	{
		/* determina a seconda che oggetto sono gli oggetti di cui e' composto _errori
		 * il tipo di lista d'errori da utilizzare (intero o stringa) 
		 */
		
		if (_errori.length > 0)
		{
			Object o = _errori[0];
			if (o instanceof Integer)
				cert_err_i = (Integer[])_errori;
			else
				cert_err_s = (String[])_errori;
		}
		else
		{
			cert_err_s = null;
			cert_err_i = null;
		}
	}
	
	public void setListCounterSigners(Errors[] _errori)
	{
		errori_controfirme = _errori;
	}
	
	public void setErroriFormatoCertificato(Object[] _errori)
	{
		/* determina a seconda che oggetto sono gli oggetti di cui e' composto _errori
		 * il tipo di lista d'errori da utilizzare (intero o stringa) 
		 */
		if (_errori.length > 0)
		{
			Object o = _errori[0];
			if (o instanceof Integer)
				cert_format_err_i = (Integer[])_errori;
			else
				cert_format_err_s = (String[])_errori;
		}
		else
		{
			cert_format_err_s = null;
			cert_format_err_i = null;
		}
	}
	
	public String[] getErroriFormato()
	{
		return format_err_s;
	}
	
	public Integer[] getCodiciErroriFormato()
	{
		return format_err_i;
	}
	
	
	public void setErroriFormato(Object[] _errori)
	{
		if (_errori.length > 0)
		{
			Object o = _errori[0];
			if (o instanceof Integer)
				format_err_i = (Integer[])_errori;
			else
				format_err_s = (String[])_errori;
		}
		else
		{
			format_err_s = null;
			format_err_i = null;
		}
	}
	
	
	public String[] getWarnings()
	{
		return warnings_s;
	}
	
	public Integer[] getCodiciWarnings()
	{
		return warnings_i;
	}
	
	public void setWarnings(Object[] _errori)
	{

		if (_errori.length > 0)
		{
			Object o = _errori[0];
			if (o instanceof Integer)
				warnings_i = (Integer[])_errori;
			else
				warnings_s = (String[])_errori;
		}
		else
		{
			warnings_s = null;
			warnings_i = null;
		}

	}
	
	public void setNumErrori(int num_errori)
	{
		count_errori = num_errori;
	}
	
	public void setNumWarnings(int num_warnings)
	{
		count_warnings = num_warnings;
	}
	
	public void setErroriMarca(Errors errors)
	{
		
		errori_marca = errors;
	}
	
	public void setCertificato(X509Certificate cert)
	{
		certificato = cert;
	}

	public String toString()
	{
		return firmatario;
	}
	

	public void print()
	{
		int count = 0;
		if (cert_err_s != null)
		{
			count = cert_err_s.length;
			
			System.out.println(count+" errori di certificato: ");
			for (int i = 0; i < count; i++)
			{
				System.out.println("             "+cert_err_s[i]);
			}
		}
		
		if (cert_format_err_s != null)
		{
			count = cert_format_err_s.length;
			
			System.out.println(count+" errori di formato certificato: "+count);
			for (int i = 0; i < count; i++)
			{
				System.out.println("             "+cert_format_err_s[i]);
			}
		}
		
		if (format_err_s != null)
		{
			count = format_err_s.length;
			 
			System.out.println(count+" errori di formato: "+count);
			for (int i = 0; i < count; i++)
			{
				System.out.println("             "+format_err_s[i]);
			}
		}
		
		
		
		if (warnings_s != null)
		{
			count = warnings_s.length;
					
			System.out.println(count+" warning di formato: "+count);
			for (int i = 0; i < count; i++)
			{
				System.out.println("             "+warnings_s[i]);
			}
		}
		
	    if (errori_marca != null)
	    {
	    	System.out.println(count+"Errori marca temporale di "+firmatario+": ");
	    	errori_marca.print();
	    }
	}
	
}
