/*
 * Command-line entry that installs the provider, loads environment settings from the first three
 * arguments, then prints CRL information, passing a fourth argument when present.
 */
package evvalio;

public class crlsstatus {

	public crlsstatus()
	{
		
	}
	
	public static void main(String[] args) throws Exception
	{
		CertificateUtils.installBCProvider();

			  new initEnv();
			  initEnv.loadEnv(args[0]);
			  initEnv.loadVerifyEnv(args[2],args[1]);
			  
			  if(args==null)
				  CRL.printInfo(null);
			  else if(args.length>3)
				  CRL.printInfo(args[3]);
			  else
				  CRL.printInfo(null);
	}
	
}
