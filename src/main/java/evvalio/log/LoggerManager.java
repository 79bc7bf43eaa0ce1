/*
 * Configures log4j once and hands out one static Logger named after this class. The first call to
 * initLogger(String) loads the configuration and later calls only return the logger. setInstance
 * can swap the logger that initLogger and getInstance return, and a single logger id string is
 * stored alongside.
 */
package evvalio.log;

import evvalio.parameters;
import evvalio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class LoggerManager {

 private static String className = LoggerManager.class.getName();
 /**
  * Set once the first initLogger(String) call finishes; after that, configuration is never
  * reloaded, even if a different path is passed.
  */
 private static boolean inizializzato = false;
 
 /**
  * A single static value, so setLoggerId overwrites it for every thread and caller.
  */
 private static String threadId = "";
	
 private static Logger logger = Logger.getLogger(className);

private static long start = System.currentTimeMillis();
 
 public static Logger initLogger() throws IOException {

	 // Prefixes "conf/" to the configured file name and resolves it as a classpath resource.
	 return initLogger("conf/"+parameters.PAR_LOG_CONFIGURATION_FILE);
	 
 }
 
 
 
 public static Logger initLogger(String logfile) throws IOException {
	
    if (!inizializzato) {
 		
 		InputStream in = null;
 		
 		Properties prop = new Properties();
 		
 		// With a null path nothing is configured, yet the flag below is still set, so later calls
 		// cannot configure either.
 		if (logfile != null) {
 			
	 	    in = new LoggerManager().getClass().getClassLoader().getResourceAsStream(logfile);
	 	    
	 	    // The path is found on the classpath, so properties are read from the stream; if
	 	    // loading or configuring fails, the same path is retried as a file.
	 	    if (in != null) {
	 	    
	 	    	try {
	 				
	 	    		prop.load(in); 
	 				PropertyConfigurator.configure(prop); 
	 				
	 				System.out.println("log4j inizializzato1");
	 				
	 			}catch (Exception ee) {
	 				// fall back to configuring log4j directly from the file name
	 				PropertyConfigurator.configure(logfile);
	 				
	 				System.out.println("log4j inizializzato2");
	 			}
	 			finally{ 
	 				try {
	 					//close the stream
	 					if(in!=null) in.close(); 
	 				} catch (Exception e) {} 
	 			}	
	 	    
	 	    }else{
	 	    	
	 	    	// The path is not on the classpath, so log4j gets it as a file-system path
	 	    	// instead.
	 	    	PropertyConfigurator.configure(logfile);
				
				System.out.println("log4j inizializzato3");	
	 	    }
 			
 		}
 			
		utils.writeLog3("CURRENT LOGGER: "+logger.getName());
 		
 		inizializzato = true;
 		
 	}
 	
 	// Returns whatever logger is current, which may be one installed through setInstance.
 	return logger;
    
 }

 
 public static void setInstance (Logger log){

    logger = log;
 }
 
 public static void setLoggerId(String logid) {
	 threadId = logid;
 }

 public static String getLoggerId() {
	 return threadId;
 }

 public static Logger getInstance (){
    
   return logger;
 }
}
