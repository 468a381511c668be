/*
 * Wraps a log4j Logger per name and attaches to each one a file appender shared by all instances,
 * created on the first construction and writing to a timestamped file under CYMENO_HOME/logs. The
 * short methods map to log4j levels and always return 0; the tag argument is ignored except by e,
 * which also echoes to standard output.
 */
package com.cymeno.dmt.util;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogTranslator {
    private Logger Log;
    private static FileAppender appender;
    private static boolean setup = false;
	 
    /**
     * Common setup for all new loggers
     */
	public static void setupEnvironment() throws IOException {
		if(!setup) {
			// The flag is set before the file opens, so a failed first attempt is not retried by
			// later constructors.
			setup = true;
			String pattern = "%d %-4r [%t] %-5p %c{1} %x: %m%n";
			PatternLayout layout = new PatternLayout(pattern);
			
			// The formatter uses the JVM default zone, since the UTC calendar only supplies the
			// instant.
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_hhmmss");
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    	Date date = new Date(calendar.getTime().getTime());
			String timestamp = dateFormat.format(date);
			String fileName = System.getenv("CYMENO_HOME") + File.separator + "logs" + File.separator + "log_" + timestamp + ".log";
			appender = new FileAppender(layout, fileName);
			System.out.println("Log File: " + appender.getFile());
		}
	}
	public LogTranslator(String name) {
	   	Log = Logger.getLogger(name);

	   	// Level.ALL lets trace and debug messages through to the file.
	   	Log.setLevel(Level.ALL);
		try {
			setupEnvironment();
			
	    	// Every logger gets the same static appender, so all names write to one file.
	    	Log.addAppender(appender);
		} catch(IOException e) {
			Log.error("Failed to initialize logfile - " + e.getMessage());
            e.printStackTrace();
		}
    }
	
    public int d(String tag, String text) {
    	Log.debug(text);
    	return 0;
    }
    public int t(String tag, String text) {
    	Log.trace(text);
    	return 0;
    }
    public int i(String tag, String text) {
    	Log.info(text);
    	return 0;
    }
    public int w(String tag, String text) {
    	Log.warn(text);
    	return 0;
    }
    public int e(String tag, String text) {
    	Log.error(text);
    	// Error messages also go to standard output, prefixed with the tag, e.g. "E/LatLng: text".
    	System.out.println("E/" + tag + ": " + text);
    	return 0;
    }
}
