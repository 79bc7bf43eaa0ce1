package evvalio;

public class PilaRisultatiVerifica {
	private NodoPila top;
	private NodoPila head;
	
	private int num_elementi=0;
	
	public PilaRisultatiVerifica(){
		top=null;
		head=null;
		num_elementi=0;
	}
	
	public void replaceFirst(RisultatiVerifica [] s)
	{
		head.info=s;
	}
	
	public void reset()
	{
		top=null;
		head=null;
		num_elementi=0;
	}
	
	public void pushRisultati(RisultatiVerifica [] s) {
		
		NodoPila n=new NodoPila();
		
		n.info=s;
		n.next=top;
		n.previous=null;
		if(head==null && top==null)
			head=n;
		
		if(top!=null && head!=null)
			top.previous=n;
		top=n;
		
		num_elementi++;
		
	}
	
	public RisultatiVerifica [] topRisultati() {
		if(top==null)
			return null;
		RisultatiVerifica [] temp=top.info;
		if(top.next!=null)
			top.next.previous=null;
		top=top.next;
		
		if(top==null)
			head=null;
		num_elementi--;
		return temp;
	}
	
	public RisultatiVerifica [] headRisultati() {
		if(head==null)
			return null;
		RisultatiVerifica [] temp=head.info;
		
		if(head.previous != null)
			head.previous.next=null;
		
		head=head.previous;
		
		if(head==null)
			top=null;
		num_elementi--;
		return temp;
	}
	
	public int numElementi()
	{
		return num_elementi;
	}
	
	public int numeroElementi()
	{
		// counts the nodes actually reachable from the top
		int count=0;
		NodoPila p=top;
		
		while(p!=null)
		{
			count++;
			p=p.next;
		}
		
		
		return count;
	}
	
	public void print() {
		int count=0;
		NodoPila p=top;
		RisultatiVerifica [] temp=null, temp2;
		while(p != null) {
			count++;
			temp=p.info;
			utils.writeLog4("Firma "+count+": ");
			for(int i=0;i<temp.length;i++) {
				utils.writeLog4("      Firma parallela "+i+" "+temp[i].toString());
				temp2=temp[i].getListCounterSigners();
				if(temp2!=null)
					utils.writeLog4("        Size controfirme: "+temp2.length);
			}
			p=p.next;
		}
	}
	
	public boolean vuota()
	{
		if(top==null && head==null)
			return true;
		else
			return false;
	}
	
	public PilaRisultatiVerifica copia() {
		numeroElementi();
		
		PilaRisultatiVerifica ris=new PilaRisultatiVerifica();
		ris.print();
		NodoPila p=new NodoPila();
		
		// walk from the oldest element so the copy keeps the same order
		p=head;
		while(p!=null)
		{
			ris.pushRisultati(p.info);
			p=p.previous;
		}
		return ris;
	}
	
	public int firmeInErrore() { // go through stack and get number of signatures found with errors
		numeroElementi();
		
		int count=0;
		NodoPila p=head;
		RisultatiVerifica [] ris;
		
		while(p!=null) // go round stack by checking 'previous' of each element found
		{
			ris=p.info;
			if(ris != null) {
				count=count+firmeInErrore(ris); // from first signature, get number of signatures found with checks with errors
			}
			p=p.previous;
		}
		return count;
	}
	
	public int firmeConWarnings() { // go through stack and get number of signatures found with warnings
		numeroElementi();
		
		int count=0;
		NodoPila p=head;
		RisultatiVerifica [] ris;
		
		while(p!=null)
		{
			ris=p.info;
			if(ris != null)
				count=count+firmeConWarnings(ris);
			p=p.previous;
		}
		return count;
	}
	
	private int firmeInErrore(RisultatiVerifica [] ris) {
		int count=0;
		RisultatiVerifica[] cs;
		
		for(int i=0;i<ris.length;i++){
			if(ris[i].getVerifyChecks().checksWithErrors()>0) // count this signature if any of its checks failed
				count++;
			cs=ris[i].getListCounterSigners();
			if(cs != null)
				count=count+firmeInErrore(cs); // add the counter-signatures with errors
		}
		
		return count;
	}

	private int firmeConWarnings(RisultatiVerifica [] ris) {
		int count=0;
		RisultatiVerifica[] cs;
		
		for(int i=0;i<ris.length;i++){
			if(ris[i].getVerifyChecks().checksWithWarnings()>0) // as above but for checks with warnings
				count++;
			cs=ris[i].getListCounterSigners();
			if(cs != null)
				count=count+firmeConWarnings(cs);
		}
		return count;
	}
	
	public static void main(String args[]) {
		PilaRisultatiVerifica generale=new PilaRisultatiVerifica();
	}
}
