/*
 * Configures java.util.logging for this class's logger: main raises the logger and every root
 * handler to FINEST and logs a test message, while setLogger raises only the logger's level and
 * leaves handler levels unchanged.
 */
package dortarex;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Init
{


    public static void main(String[] args) throws Exception {
        new Init();

        // log some messages
        theLogger.setLevel(Level.FINEST);
        for (Handler h : Logger.getLogger("").getHandlers()) h.setLevel(Level.FINEST);
        theLogger.finest("Hello logging!");

    }

    public void setLogger() {
        theLogger.setLevel(Level.FINEST);
    }


    private static Logger theLogger = Logger.getLogger(Init.class.getName());

}
