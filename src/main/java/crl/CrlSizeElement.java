/*
 * Pairs a name with a size; instances are ordered by size alone, while equals and hashCode use
 * both size and name.
 */
package crl;

public class CrlSizeElement implements Comparable {

	String name;
	long size;
	
	public CrlSizeElement(String crlname, long size) {
		this.name=crlname;
		this.size=size;
	}
	
	public String getName() {
		return name;
	}

	
	public long getSize() {
		return size;
	}


	public String toString() {
		StringBuilder sb=new StringBuilder("[name=");
		sb.append(name).append(",size=").append(size).append("]");
		return sb.toString();
	}

	
	/**
	 * Sorts ascending by size and ignores the name, so ("a",5) and ("b",5) compare as 0 though
	 * equals returns false for them.
	 */
	public int compareTo(Object obj){
		CrlSizeElement ele=(CrlSizeElement)obj;
		return new Long(size).compareTo(new Long(ele.getSize()));
	}
	
	
	public boolean equals(Object obj) {
		if(!(obj instanceof CrlSizeElement))
			return false;
		CrlSizeElement ele=(CrlSizeElement)obj;
		if(size == ele.getSize() && name.equals(ele.getName()))
			return true;
		return false;
	}
	
	public int hashCode() {
		return 31*new Long(size).hashCode()+name.hashCode();
	}
	
	
}
