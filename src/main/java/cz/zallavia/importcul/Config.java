/*
 * Fixed settings for the application log: its tag, console and file switches, and one log file
 * name per run.
 */
package cz.zallavia.importcul;

/**
 * Konfigurace 
 *
 */
public class Config {
    public static final String APP_NAME = "CUL_IMPORT";
    
    public static final boolean LOG_TO_CATALINA = true;  //vystup na konzoli
    public static final boolean LOG_TO_FILE = true; // zapisovat do souboru
    /**
     * Computed once when Config is first loaded, so every log line of a run goes to the same file,
     * e.g. cul_import_log_1234567.txt.
     */
    public static final String LOG_FILE = "cul_import_log_" + getTimeStamp() + ".txt";
    
    static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
