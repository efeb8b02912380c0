/*
 * Configures the shared "LV" java.util.logging logger and attaches or detaches its log file.
 * checkLogFile reads the "log.file" property from App.appProps, opens or closes a size-rotated
 * FileHandler kept in App.fh, and records in App.logFile whether that handler is attached. When
 * "tls.trace" is also set, System.out is rerouted through LogOutputStream into the same handler.
 * App.appProps and App.userConfigDirectory must be set before checkLogFile runs, and closeLog
 * depends on the App.fh and App.logFile state that checkLogFile leaves.
 */
package lv.log;

import java.io.PrintStream;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import lv.app.App;

/**
 * Log file utilities. Uses java logging facility.
 * Also support the redirection of System.out to the log.
*/

public class Log {
    /**
     * One static logger is shared by all callers; its level is set to ALL only the first time
     * getInstance creates the instance.
     */
    public static final Logger log = Logger.getLogger("LV");

    private static Log instance = null;
    /**
     * Byte limit per log file; with LOG_VERSIONS of 3 and no %g in the pattern, FileHandler
     * rotates through LV.log.0, LV.log.1 and LV.log.2.
     */
    private static final int MAX_LOG_SIZE = 2048000;
    private static final int LOG_VERSIONS = 3;

   /**
    *  Return instance of Log
    */

    public static Log getInstance() {
        if (instance == null) {
            instance = new Log();
            log.setLevel(Level.ALL);
        }
        return instance;
    }

   /**
    *  Return log object
    */

    public static Logger getLog() {
        return log;
    }

   /**
    * check log file and enable/disable if needed
    */

    public static void checkLogFile() {
        String logFile = App.appProps.getProperty("log.file");
        // An absent property leaves the current handler state unchanged.
        if (logFile == null) return;

        // "FALSE" in any case disables file logging; any other value enables it.
        if (logFile.equalsIgnoreCase("FALSE")) {
            // Detaching happens only when a handler is attached, so repeated calls with "FALSE" do
            // nothing.
            if (App.logFile) {
                log.removeHandler(App.fh);

                try {
                    App.fh.close();

                } catch (Exception e) {
                    log.severe("Log failed to stop "+e.getMessage());

                } finally {
                    // The flag is cleared even if close throws, so a later enable builds a new
                    // handler.
                    App.logFile = false;
                }
            }

        } else {
            if (!App.logFile) {
                try {
                    // No separator is added, so App.userConfigDirectory is expected to end with
                    // one.
                    App.fh = new FileHandler(App.userConfigDirectory+"LV.log",
                                                MAX_LOG_SIZE, LOG_VERSIONS);
                    // StdOutFormatter writes CONFIG records unformatted, so the redirected stdout
                    // text lands in the file as written.
                    StdOutFormatter fmat = new StdOutFormatter();
                    App.fh.setFormatter(fmat);
                    log.addHandler(App.fh);
                    App.logFile = true;

                    // redirect stdout
                    String trace = App.appProps.getProperty("tls.trace");
                    // Only the presence of the property is checked; any value turns on the
                    // redirection.
                    if (trace != null) {
                        LogOutputStream los = new LogOutputStream(App.fh);
                        PrintStream ps = new PrintStream(los);
                        System.setOut(ps);
                    }
                }
                catch (Exception e) {
                    // If the handler cannot be created, App.logFile stays false and the next call
                    // tries again.
                    log.severe("Log file open fail "+e.getMessage());
                }
            }
        }
    }

    /**
	 * Determine the logging level to output to the log file
	 */

    public static void setLogLevel(String level) {
        // Names are matched in any case; anything unrecognised, such as "FINE", falls through to
        // ALL.
        if (level.equalsIgnoreCase("SEVERE"))
            log.setLevel(Level.SEVERE);

        else if (level.equalsIgnoreCase("WARNING"))
            log.setLevel(Level.WARNING);

        else if (level.equalsIgnoreCase("INFO"))
            log.setLevel(Level.INFO);

        else
            log.setLevel(Level.ALL);

        // Logged at SEVERE so the message passes whichever level was just set.
        log.severe("logger set to: "+level);
    }

    /**
	 * Shutdown the logging file
	 */

    public static void closeLog() {
        // Returns at once when no file handler is attached.
        if (!App.logFile) return;

        log.removeHandler(App.fh);

        try {
            App.fh.close();
        } catch (Exception e) {
            log.severe("Log failed to stop "+e.getMessage());

        } finally {
            App.logFile = false;
        }
    }
}
