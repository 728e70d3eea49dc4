/*
 * Writes timestamped, application-tagged lines to the console and appends them to the run's log
 * file, as Config switches allow.
 */
package cz.zallavia.importcul;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * trida zajistujici logovani aplikace
 *
 */
public class Log {
    
   
    /**
     * Zapise zpravu do logu
     * 
     */
    public static void w(String text)
    {
        Date date = new Date();
        String logEntry = date + "  | " + Config.APP_NAME + ": " + text;

        
        if (Config.LOG_TO_CATALINA) {
            System.out.println(logEntry);
        }
        
        
        if (Config.LOG_TO_FILE) {
            saveToFile(logEntry);
        }
        
    }
    
    /**
     * Uklada zpravu do souboru
     */
    private static void saveToFile(String text) {

		try {

            // The file is opened in append mode and closed for each entry, so earlier lines
            // persist; a write failure only prints a message and the entry is lost from the file.
            try (FileWriter fw = new FileWriter(Config.LOG_FILE, true)) {
         
                fw.write(text + "\n");
            }
        } catch (IOException ex) {
            System.out.println("Chyba vytváření souboru");
        } 
	}
}
