/*
 * Holds a header and a list of EventRecords loaded from a CSV-style file, and copies every change
 * back to a timestamped working file in a base directory under the documents directory. The
 * constructor picks the original file, derives the working name, reads from one of the two, copies
 * the original into the base directory when it lived elsewhere, then writes the loaded data to the
 * working file. Subclasses supply the extension and the header and line parsing and formatting.
 * The add and replace methods change the in-memory list, then rewrite the whole working file.
 * lastError is "" after a complete construction and holds a message when a step fails.
 */
package com.cymeno.dmt.file;

import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.util.ConversionUtilities;
import com.cymeno.dmt.util.DmtProperties;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;
import com.cymeno.shared.types.LocationRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;

/*========================================================================================\
||  Base File Manager for reading and writing 'lists' of event information
||   as CSV files.
\========================================================================================*/

//H is the header record type, T is the list record type
public abstract class FileManager<H,T> {
    public static final String TAG = FileManager.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);
	
	/**
	 * Name of the base directory under the documents directory, read once from properties when the
	 * class loads.
	 */
	protected static final String BASE_DIR = DmtProperties.getProperty("file.basedir");
	/**
	 * split and replaceAll treat this value as a regular expression, not a literal.
	 */
	public static final String CSV_SEPARATOR = DmtProperties.getProperty("file.separator");
	/**
	 * Replaces the separator inside field text so a value cannot split a line; readString reverses
	 * the substitution.
	 */
	public static final String CSV_SUBSTITUTION = DmtProperties.getProperty("file.substitution");

	protected File originalFile;
	protected File workingFile;
	protected H header;
	/**
	 * Always holds EventRecords, whatever T is; T appears only in the two conversion hooks.
	 */
	protected ArrayList<EventRecord> list;
	protected String lastError;
	/**
	 * Set true only while prepareOriginalFile writes its copy of the original.
	 */
	protected boolean overWriteOriginal = false;
	
	//*=========================================================================================
	// Constructors
	//   Note: Load the file if it exists, then save it as the working file and
	//       make a copy of the original file
	//*=========================================================================================
	public FileManager(String basename) {
		this(null,basename);
	}
	public FileManager(File file) {
		// The file's own name becomes the basename. A null file throws NullPointerException here,
		// before delegation.
		this(file,file.getName());
	}
	public FileManager(File file, String basename) {
		this(file,basename,false);
	}
	
	public FileManager(File file, String basename, boolean overwrite) {
		Log.d(TAG,"FileManager( "+file+", "+basename+", "+overwrite+" )");
				
		lastError = null;
		if (file==null) {
			originalFile = getOriginalFilename(basename);
		} else {
			originalFile = file;
		}
		// Each construction gets a new timestamp postfix, so it normally writes to a new file
		// rather than an earlier working copy.
		workingFile = getWorkingFilename(basename);
		Log.d(TAG,"Original File: "+originalFile);
		Log.d(TAG," Working File: "+workingFile);
		
		// On failure, read has already put its reason in lastError, and copying and writing are
		// skipped.
		if (!this.read(overwrite)) return;
		
		//Save it right away so we work from the storage format
		try {
			prepareOriginalFile();
			
			// createNewFile returns false when the file already exists. Either way, write(true)
			// below overwrites it.
			if (workingFile.createNewFile()) { 
				Log.i(TAG,"Created "+workingFile);
			}
			// A failed write leaves its reason in lastError
			if (!this.write(true)) return;
		} catch (IOException e) {
			lastError = "Failed to initialize - "+e.getMessage();
			return;
		}
		Log.i(TAG,"Current storage file: "+workingFile+" ["+
				  DmtUtils.prettySize(workingFile.length())+"]");
		lastError = "";
	}
	
	//*=========================================================================================
	// Methods
	//*=========================================================================================

	private File getOriginalFilename(String basename) {
		// Example: "trip_5.bmk" becomes "trip", then "trip.bmk" inside the base directory.
		basename = stripPostfix(basename);
		basename = basename + getExtension();
		return new File(getPathname(),basename);
	}
	protected File getWorkingFilename(String basename) {
		basename = stripPostfix(basename);
		// Example: "trip" becomes "trip_" plus a timestamp plus the extension, in the base
		// directory.
		basename = basename + getFilenamePostfix() + getExtension();
		return new File(getPathname(),basename);
	}
	private void prepareOriginalFile() throws IOException {
		Log.t(TAG,"prepareOriginalFile()");
				
		//Now save original into the appropriate directory, unless it
		//   already exists there
		if (!originalFile.equals(new File(getPathname(), originalFile.getName()))) {
			Log.i(TAG,"originalFile not in base directory, copying...");
			originalFile = new File(getPathname(), originalFile.getName());
			// A file of that name already in the base directory is left untouched, and
			// originalFile now points at it.
			if (originalFile.exists()) {
				Log.w(TAG,"File already exists in base dir, skipping");
			} else {
				originalFile.createNewFile();
				
				//Save a copy of the original file
				overWriteOriginal = true;
				this.write(originalFile);
				overWriteOriginal = false;
			}
		}
	}
	/**
	 * Returns null on failure. new File(null, name) then resolves the name against the current
	 * directory.
	 */
	protected File getPathname() {
		try {
			return getAlbumStorageDir();
		} catch (IOException e) {
			lastError = "Failed to build path - "+e;
			e.printStackTrace();
			return null;
		}
	}
	protected String getFilenamePostfix() {
		// The leading "_" is what stripBasePostfix cuts at, so a working name can be reduced back
		// to its base.
		return "_"+DmtUtils.getTimestamp(LocationRecord.getCurrentTime());
	}
	
	protected String stripPostfix(String basename) {
		return FileManager.stripBasePostfix(basename);
	}
	/**
	 * Cuts at the first "_", or at the second when the text before the first is all digits.
	 * Examples: "trip_5.bmk" gives "trip"; "12_trip_5.bmk" gives "12_trip"; "12_trip.bmk" and
	 * "trip.bmk" have no usable "_" and only lose their extension; "my_trip_5" gives "my".
	 */
	protected static String stripBasePostfix(String basename) {
		int idx = basename.indexOf("_");
		if (idx<0) {
			Log.w(TAG,"No postfix found, ignoring request.");
			return DmtUtils.removeExtension(basename);
		}
		String justBase = basename.substring(0,idx);
		if (justBase.matches("\\d+")) { //See if it went halfway through a timestamp
			Log.d(TAG,"base '"+justBase+"' is a timestamp, taking next index...");
			idx = basename.indexOf("_",idx+1);
			if (idx<0) {
				Log.w(TAG,"No postfix found, ignoring request.");
				return DmtUtils.removeExtension(basename);				
			}
			Log.d(TAG,"Better? "+basename.substring(0,idx));
		}
		return basename.substring(0,idx);
	}
	
	protected String getExtension() {
		return ".csv";
	}
	public File getOriginalFile() {
		return originalFile;
	}
	public File getWorkingFile() {
		return workingFile;
	}
	public ArrayList<EventRecord> getList() {
		return list;
	}
	public H getHeader() {
		return header;
	}
	public String getLastError() {
		return lastError;
	}

	/**
	 * Only a's id decides the method. If a has a nonzero id, the ids must be equal. If a's id is
	 * 0, the dates are compared even when b has an id; for example, a with id 0 and b with id 7 on
	 * the same date match.
	 */
	public boolean matches(EventRecord a, EventRecord b) {
		if (a.getEventId() != 0) {
			if (a.getEventId() == b.getEventId()) {
				return true;
			}
			return false;
		}
		// Without an event id, records match by date
		if (a.getMobileData().getDate().equals(b.getMobileData().getDate())) {
			return true;
		}
		return false;
	}
	
	protected abstract EventRecord itemToEvent(T item);
	protected abstract T eventToItem(EventRecord event);

	protected abstract H readHeader(BufferedReader br) throws IOException;
	protected abstract EventRecord readListItem(String[] strings) throws IOException;
	protected abstract boolean writeHeader(FileWriter fw, H nextHeader) throws IOException;
	protected abstract String getListItemString(EventRecord e);
	
	//*=========================================================================================
	// Suporting methods
	//*=========================================================================================
	public static boolean isFileCreated(String filename) {
		try {
			File f = new File(getAlbumStorageDir().getAbsolutePath(), filename);
			if (!f.exists()) return false;
		} catch (IOException e) {
			Log.e(TAG,"Failed to create filename for "+filename);
			return false;
		}
		return true;
	}
	public static File getAlbumStorageDir() throws IOException {
		Log.d(TAG,"getAlbumStorageDir()");
	    // Get the base directory inside the documents directory
	    File file = new File(ConversionUtilities.getDocumentsDirectory(),BASE_DIR);
	    // Throws IOException when the directory cannot be created, so callers never get back a
	    // path that does not exist.
	    if (!file.exists()) {
	    	if (!file.mkdirs()) {
	    		throw new IOException("Directory '"+file+"' not created");
	    	}
	    }
	    
	    Log.i(TAG,"Device media stoage state: "+ConversionUtilities.getStorageState());
	    Log.d(TAG,"Total: "+DmtUtils.prettySize(file.getTotalSpace())+
	    		", Free: "+DmtUtils.prettySize(file.getFreeSpace())+
	    		", Usable: "+DmtUtils.prettySize(file.getUsableSpace()));
	    
	    return file;
	}

	//*=========================================================================================
	// FileManager Functions
	//*=========================================================================================
	protected boolean read(boolean overwrite) {
		Log.t(TAG,"read( "+overwrite+" )");
		Log.d(TAG,"List: "+list+", Original Exists: "+originalFile.exists());
		// With no list loaded and an existing original, the original is read unless a working file
		// exists and overwrite is true. Because the working name carries a new timestamp, this is
		// usually the original. With no original, the working file is read, and if that is missing
		// too, the result is a read error.
		if (list == null) {
			if (originalFile.exists()) {
				Log.d(TAG,"Working Exists: "+workingFile.exists());
				if (!workingFile.exists() || !overwrite) {
					return this.read(originalFile); //We need to save a copy
				}
			}
		}
		return read(workingFile);
	}
	protected boolean write(boolean overwrite) {
		// Refuses to replace an existing working file unless overwrite is true; the constructor
		// and the edit methods pass true.
		if ((workingFile.exists()) && !overwrite) {
			lastError = "File "+workingFile+" exists, use overwrite flag to force";
			return false;
		}
		return this.write(workingFile);
	}
	protected boolean read(File file) {
		Log.d(TAG,"read( "+file+" )");
		int lineId = 0;
		try (FileReader fr = new FileReader(file); BufferedReader br = new BufferedReader(fr)) {
		    // The list is replaced before parsing, so a failed read leaves a partial list behind.
		    list = new ArrayList<EventRecord>();
		    header = readHeader(br);
		    // The header counts as item 1, so an error message's item number equals the number of
		    // lines consumed.
		    lineId++;
		    String[] strings = parseLine(br);
			while (strings != null) {
				EventRecord e = readListItem(strings);
				// Lets readListItem drop a line by returning null or EMPTY.
				if ((e != null) && (e != EventRecord.EMPTY)){
					list.add(e);
				}
				lineId++;
			    strings = parseLine(br);
				
			}
			Log.d(TAG,"Header: "+header);
			Log.d(TAG,"List size: "+list.size());
		} catch (FileNotFoundException e) {
			lastError = "Read failed on '"+file+"': "+e;
			return false;
		} catch (IOException e) {
			lastError = "Item "+lineId+": Read failed on '"+file+"': "+e;
			return false;
		}
		return true;
	}
	
	protected String[] parseLine(BufferedReader br) throws IOException {
		String line = br.readLine();
		if (line == null) {
			// End of file also lands here, so every successful read leaves "Empty line" in
			// lastError until the constructor sets it to "".
			lastError = "Empty line";
			return null;
		}
		// With a comma separator, "a,,b,," gives five fields; without -1, split drops trailing
		// empty fields and gives three.
		return line.split(CSV_SEPARATOR,-1); //Must use -1 to include empty strings in list
	}
	
	protected boolean write(File file) {
		Log.t(TAG,"write( "+file+" )");
		Log.d(TAG,"File: "+file.toString()+", Header: "+header+", Items: "+
				   list.size());
		int lineId = 0;
		try {
			// All records are checked before the writer opens, so a non-ASCII record fails without
			// truncating the existing file.
			for (EventRecord e: list) {
				String line = this.getListItemString(e);
				
				if (!line.matches("\\A\\p{ASCII}*\\z")) {
					//Detected non-ASCII String...
					throw new IOException("Line "+lineId+
								": Record contains non-ASCII - '"+line+"'");
				}
			}
			
			try (FileWriter fw = new FileWriter(file)) {
				// The header line is counted only when writeHeader reports that it wrote one.
				if (this.writeHeader(fw, header)) lineId++;
				
				for (EventRecord e : list) {
					lineId++;
					// With a header counted, only the first three records are logged.
					if (lineId<5) {
						Log.d(TAG,"Writing "+e);
					}
					fw.append(this.getListItemString(e) + "\n");
				}
				fw.flush();
			}
			Log.i(TAG,"Lines written: "+lineId);
			// Zero lines written returns false without setting lastError.
			if (lineId == 0) return false;
		} catch (IOException ex) {
			lastError = "Write failed, line "+lineId+" - "+ex;
			return false;
		}
		return true;
	}
	public boolean addItem(EventRecord e) {
		Log.t(TAG,"addItem( "+e+" )");
		// ArrayList.add always returns true, so the result is whatever the rewrite of the working
		// file returns.
		if (this.getList().add(e)) {
			return this.write(true);
		}
		return true;
	}
	public boolean replaceItem(EventRecord e) {
		Log.t(TAG,"replaceItem( "+e+" )");
		// Replaces the first match in place, keeping its position. Returns false without writing
		// when nothing matches.
		for (int i=0; i<list.size(); i++) {
			EventRecord match = list.get(i);
			if (this.matches(match, e)) {
				Log.d(TAG,"Found match for '"+e+"'");
				list.remove(i);
				list.add(i, e);
				return this.write(true);
			}
		}
		return false;
	}
	public boolean replaceItemDate(Date oldDate, EventRecord e) {
		Log.t(TAG,"replaceItem( "+oldDate+" , "+e+" )");
		for (int i=0; i<list.size(); i++) {
			EventRecord match = list.get(i);
			// Without an event id the stored record still has the old date
			if ((match.getEventId() != 0) ? this.matches(match, e) : match.getMobileData().getDate().equals(oldDate)) {
				Log.d(TAG,"Found match for '"+e+"'");
				list.remove(i);
				e.getMobileData().setDate(oldDate);
				list.add(i, e);
				return this.write(true);
			}
		}
		return false;
	}
	
	public static String prepareString(String str) {
		if (str == null) return "";
		// null becomes "". The separator is matched as a regular expression.
		return str.replaceAll(CSV_SEPARATOR, CSV_SUBSTITUTION);
	}
	
	public static String readString(String str) {
		return str.replaceAll(CSV_SUBSTITUTION, CSV_SEPARATOR);
	}
	
	/**
	 * workingFile is switched before writing, so later saves go to the new name even if this write
	 * fails. With newFile false and an existing file, nothing is written.
	 */
	public boolean changeFile(String filename, boolean newFile) throws IOException {
		Log.t(TAG,"changeFile( "+filename+", "+newFile+" )");
		
		//Later saves go to the new file in the base directory
		workingFile = new File(getPathname(), filename);
		return this.write(newFile);
	}

	public boolean deleteFile(boolean deleteAll) {
		// The return value reflects only the working file's deletion, not the files removed by
		// deleteAllFiles.
		boolean rc = this.workingFile.delete();
		if (deleteAll) deleteAllFiles();
		if (rc) {
			Log.i(TAG,"Successfully removed '"+workingFile+"'");
		} else {
			lastError = "Failed to delete file '"+workingFile+"'";
		}
		return rc;
	}

	public void deleteAllFiles() {
		Log.d(TAG,"deleteAllFiles()");
		try {
			// Example: working name "trip_5.bmk" gives the regex "trip_.*", which matches every
			// timestamped copy but not the original "trip.bmk".
			String pattern = stripPostfix(workingFile.getName()) + "_.*";
			File path = getAlbumStorageDir();
			Log.d(TAG,"Searching for '"+pattern+"' in "+path+"...");
			File[] fileList = path.listFiles();
			if (fileList != null) {
				Log.d(TAG,"Number of files: "+fileList.length);
				for (int i=0; i< fileList.length; i++) {
					if (fileList[i].getName().matches(pattern)) {
						Log.i(TAG,"Deleting File '"+fileList[i].getName()+"'");
						fileList[i].delete();
					}
				}
			}
		} catch (IOException e) {
			lastError = "Failed to delete all files - "+e;
		}
	}

	@Override
	public String toString() {
		// Both files are labelled "File="; the original comes first, then the working file.
		StringBuffer sb = new StringBuffer();
		sb.append("File="+originalFile+",");
		sb.append("File="+workingFile+",");
		sb.append("Header=["+header+"],");
		sb.append("ListSize="+(list == null ? 0 : list.size())+",");
		sb.append("LastError="+lastError+",");
		return sb.toString();
	}
}
