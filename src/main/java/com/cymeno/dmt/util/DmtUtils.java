package com.cymeno.dmt.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DmtUtils {
	/**
	 * Shared by all callers; only the output of the most recent executeCommand call is kept.
	 */
	private static StringBuffer lastCommandOutput;
	
	// NEW prefix for adding items and UPD prefix for updating items
	public static final String NEW_PREFIX = "NEW: ";
	public static final String UPDATE_PREFIX = "UPD: ";
	
	/**
	 * Image extensions
	 */
	public final static String jpeg = "jpeg";
	public final static String jpg = "jpg";
	public final static String gif = "gif";
	public final static String tiff = "tiff";
	public final static String tif = "tif";
	public final static String png = "png";
	
	/**
	 * Sql Extension
	 */
	public final static String sql = "sql";
    /**
     * Excel extensions
     */
    public final static String xlsx = "xlsx";
    public final static String xls = "xls";
	/**
	 * Open Office extension
	 */
	public final static String ods = "ods";
	/**
	 * CSV
	 */
	public final static String csv = "csv";
    /**
     * bmk extension
     */
    public final static String bmk = "bmk";
	/**
	 * Time Zone IDs
	 */
	public final static String EST = "UTC-5:00";
	public final static String EDT = "UTC-4:00";
	public final static String CST = "UTC-6:00";
	public final static String CDT = "UTC-5:00";
	public final static String MST = "UTC-7:00";
	public final static String MDT = "UTC-6:00";
	public final static String PST = "UTC-8:00";
	public final static String PDT = "UTC-7:00";
	public final static String HST = "UTC-10:00";
	/**
	 * Number of days between epochs
	 */
	public final static int DAYS_BETWEEN_EPOCHS = 25567;
	
    public static final String TAG = DmtUtils.class.getSimpleName();
    public static final LogTranslator Log = new LogTranslator(TAG);

    /**
     * Runs the text through /bin/sh -c, so pipes, globs and variables in it are interpreted by the
     * shell.
     */
    public static boolean executeCommand(String command) {
    	lastCommandOutput = new StringBuffer();
    	boolean retVal = false;
    	try {
    		String[] cmdArray = { "/bin/sh", "-c", command };
    		// Stderr is merged into stdout, and both are read to the end before waiting for the
    		// exit, so a command with much output cannot block on a full pipe.
    		Process p = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();

    		BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
    		String line;
    		while ((line = reader.readLine()) != null) { 
    			lastCommandOutput.append(line + "\n");
    		} 
    		reader.close();
    		p.waitFor();
    		// True only for exit code 0; any exception also leaves false.
    		retVal = (p.exitValue() == 0);
    		if(!retVal) {
    			Log.w(TAG, "Command returned non-zero value - " + p.exitValue());
    		}
    	} catch (IOException e) {
    		Log.e(TAG, "IO Exception - " + e.getMessage());
    		e.printStackTrace();
    	} catch (InterruptedException e) {
    		Log.e(TAG, "Interrupted Exception - " + e.getMessage());
    		e.printStackTrace();
    	}
    	if(!retVal) {
    		Log.d(TAG, "Command: " + command);
    	}
    	return retVal;
    }

    /**
     * Trim text to max number of characters if needed
     * @param text - string to trim
     * @param max - maximum number of allowed characters
     * @return String trimmed to max number of characters
     */
    public static String storeString(String text, int max) {
    	// Throws on a null text; a negative max throws from substring.
    	if(text.length() > max) {
    		return text.substring(0, max);
    	}
    	else
    		return text;
    }
    
    public static StringBuffer getLastCommandOutput() {
    	return lastCommandOutput;
    }
    
	/**
	 * Return extension for file name
	 * @param f - file to retrieve extension
	 * @return String file extension
	 */
    public static String getExtension(File f) {
        String ext = null;
        String s = f.getName();
        int i = s.lastIndexOf('.');

        // Dot-files such as ".profile" and names ending in '.' have no extension, so null is
        // returned.
        if (i > 0 &&  i < s.length() - 1) {
            ext = s.substring(i+1).toLowerCase();
        }
        return ext;
    }
    /**
     * Remove extension from filename
     * @param f - file to remove extension
     * @return String new file name
     */
    public static  String removeExtension(File f) {
        int idx = f.getName().lastIndexOf('.');
        // Unlike getExtension, a leading dot counts, so ".profile" becomes "".
        if(idx < 0)	// There is no extension to remove
            return f.getName();
      	String name = f.getName().substring(0, idx);
      	return name;
    }
    /**
     * Remove extension from filename
     * @param s - file name to remove extension
     * @return String new file name
     */
    public static  String removeExtension(String s) {
        int idx = s.lastIndexOf('.');
        if(idx < 0)	// There is no extension to remove
            return s;
      	String name = s.substring(0, idx);
      	return name;
    }
    /**
     * Add "NEW: " to name
     * @param name - name to modify
     * @return String folder name with added designator prefix
     */
    public static  String setNewPrefix(String name) {
    	return setPrefix(NEW_PREFIX, name);
    }
    /**
     * Add "UPD: " to name
     * @param name - name to modify
     * @return String folder name with added designator prefix
     */
    public static  String setUpdPrefix(String name) {
    	return setPrefix(UPDATE_PREFIX, name);
    }
    /**
     * Add prefix string to name
     * @param pfx - prefix to add
     * @param name - name to modify
     * @return String folder name with added prefix
     */
    public static  String setPrefix(String pfx, String name) {
        String title = DmtUtils.removeExtension(name);
        // Strips only the first existing NEW/UPD marker, so re-prefixing never stacks markers.
        title = title.replaceFirst("(NEW: |UPD: )", "");
        return pfx + title;
    }
    
    /**
     * Compare extension to sql
     * @param f
     * @return boolean true if extension is 'sql'
     */
    public static boolean isSqlFile(File f) {
    	return sql.equals(getExtension(f));
    }
    /**
     * Compare extension to xls
     * @param f
     * @return boolean true if extension is 'xls'
     */
    public static boolean isExcelFile(File f) {
    	return xls.equals(getExtension(f));
    }
    /**
     * Compare extension to xlxs
     * @param f
     * @return boolean true if extension is 'xlsx'
     */
    public static boolean isExcel10File(File f) {
    	return xlsx.equals(getExtension(f));
    }
    /**
     * Compare extension to ods
     * @param f
     * @return boolean true if extension is 'ods'
     */
    public static boolean isOpenOfficeFile(File f) {
    	return ods.equals(getExtension(f));
    }
    
    public static Date getDate(long timeInSecs) {
    	// The calendar gets its own time zone; the JVM-wide default stays as it is
    	Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT-1"));
    	// Seconds are scaled to milliseconds; the resulting instant does not depend on the
    	// calendar's zone.
    	c.setTimeInMillis(timeInSecs*1000);
    	return c.getTime();
    }
	public static String getTimeString(double d) {
		int hours = (int) (d / 3600);
		// The cast binds before '%', so fractions are dropped first: 3725.0 gives 1 hour and 2
		// minutes.
		int mins = (int) d % 3600 / 60;
		// Returns "" only when both hours and minutes are zero, so 3600 seconds gives "01:00".
		if(hours == 0 && mins == 0)
			return "";
    	return String.format("%02d:%02d", hours, mins);
	}
    /**
     * @param date to convert to string
     * @return formatted date string
     */
    public static String getDateString(java.sql.Date date) {
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	return dateFormat.format(date);
    }
    /**
     * @param date to convert to string
     * @return remove date components from string
     */
    public static String getTimeString(java.sql.Date date) {
    	DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
    	return dateFormat.format(date);
    }
    /**
     * @param date to convert to string
     * @return formatted timestamp string
     */
    public static String getTimestamp(java.sql.Date date) {
    	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
    	return dateFormat.format(date);
    }
    /**
     * @param date to convert to string
     * @return time zone string
     */
    public static String getTimeZone(java.sql.Date date) {
    	DateFormat dateFormat = new SimpleDateFormat("z");
    	return dateFormat.format(date);
    }
    /**
     * @param start
     * @param end
     * @return duration
     */
    public static double getDuration(java.sql.Date start, java.sql.Date end) {
    	if(end == null) {
    		// A missing end reports a duration of 1 second, not zero.
    		return 1.0;
    	}
    	double duration = end.getTime() - start.getTime();
    	return duration / 1000;
    }
    /**
     * @param duration in seconds to format
     * @return formatted duration
     */
    public static String getPrettyDuration(double duration) {
    	long conv = (long) duration;
    	// Hours are not wrapped at 24: 90061 seconds formats as "25:01:01".
    	return String.format("%02d:%02d:%02d", conv / 3600, (conv % 3600) / 60, (conv % 60));
    }
    /**
     * Return double as string, empty if null or zero
     * @param d
     * @return String rendition of double
     */
    public static String getDoubleString(Double d) {
    	if(d == null || d == 0.0)
    		return "";
    	return Double.toString(d);
    }

    /**
     * @param text
     * @return String - empty string if passed a null
     */
    public static String getString(String text) {
    	if(text == null)
    		return "";
    	return text;
    }

    public static String toUrlString(String text) {
    	return text.replaceAll(" ", "+");
    }
    
    public static String prettySize(long bytes) {
    	Log.d(TAG, "prettySize( " + bytes + " )");

    	// Thresholds are strict, so exactly 1024 bytes prints "1024 bytes", not "1.00 Kb".
    	if(bytes > Math.pow(1024, 4))
    		return String.format(Locale.US, "%.2f Tb", ((double) bytes / Math.pow(1024, 4)));

    	if(bytes > Math.pow(1024, 3))
    		return String.format(Locale.US, "%.2f Gb", ((double) bytes / Math.pow(1024, 3)));

    	if(bytes > Math.pow(1024, 2))
    		return String.format(Locale.US, "%.2f Mb", ((double) bytes / Math.pow(1024, 2)));

    	if(bytes > Math.pow(1024, 1))
    		return String.format(Locale.US, "%.2f Kb", ((double) bytes / Math.pow(1024, 1)));

    	return String.format(Locale.US, "%d bytes", bytes);
    }
    
    public static <T> ArrayList<T> castList(Class<? extends T> clazz, Collection<?> c) {
        // Throws ClassCastException at the first element that is not an instance of clazz.
        ArrayList<T> r = new ArrayList<T>(c.size());
        for(Object o: c)
          r.add(clazz.cast(o));
        return r;
    }

}
