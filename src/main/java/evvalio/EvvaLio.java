/*
 * Supplies constant version and description strings; its constructor and main method do nothing.
 */
package evvalio;

public class EvvaLio {
	public EvvaLio(){
		
	}
		
		public static void main(String[] args) throws Exception{
		}
		
		public static String getVersion(){
			return "3.6.11 7-09-2017";
		}
		
		public static String getDescription(){
			return "";
		}

}
