package com.cymeno.dmt;

import com.cymeno.dmt.file.EventFileManager;
import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.file.LegacyFileManager;
import com.cymeno.dmt.file.TripFileManager;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;
import com.cymeno.shared.types.LocationRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * I own the FileManager for a trip file, chosen by its source type.
 * 
 *  Most of my getters delegate to that FileManager.
 */
public class DirtFarmer {
	public static final String TAG = DirtFarmer.class.getSimpleName(); 
	public static final LogTranslator Log = new LogTranslator(TAG); 
	public static final String BMK_EXTENSION_REGEX = "\\.bmk$";
	
	private String source;
	private int tripId;

	private LegacyFileManager lfm;
	private TripFileManager tfm;
	private EventFileManager efm;
	
	public DirtFarmer(TripDbRecord tdr) throws IOException {
		Log.d(TAG, "DirtFarmer( " + tdr + " )");
		this.source = tdr.getSource();
		this.tripId = tdr.getTripId();

		// Exactly one of lfm, tfm and efm is set, and every getter must repeat this same three-way
		// test so it reaches the non-null one. Here any source ending in "mobile" picks
		// TripFileManager.
		if (source.equals(TripDbRecord.SOURCE_LEGACY)) {
			this.lfm = new LegacyFileManager(tdr.getFileName());
		} else if (source.endsWith(TripDbRecord.SOURCE_MOBILE)) {
			this.tfm = new TripFileManager(tdr.getFileName());
		} else {
			this.efm = new EventFileManager(tdr.getFileName());
		}
		
		// A FileManager reports open failures through getLastError rather than by throwing, so an
		// error is turned into an IOException here to keep a half-built object from escaping.
		if (!getLastError().isEmpty()) {
			throw new IOException(getLastError());
		}
	}
	
	public DirtFarmer(File file) throws IOException {
		Log.d(TAG, "DirtFarmer( " + file + " )");
		
		this.source = readFirstLine(file);
		
		// Source text comes from readFirstLine, which yields "legacy", "mobile" or "event", or an
		// error message on failure, which is thrown. Unlike the getters, this branch uses
		// equals("mobile"), so only the exact word selects TripFileManager.
		if (source.equals(TripDbRecord.SOURCE_LEGACY)) {
			this.lfm = new LegacyFileManager(file, file.getName());
		} else if (source.equals(TripDbRecord.SOURCE_MOBILE)) {
			this.tfm = new TripFileManager(file, file.getName());
		} else if (source.equals(TripDbRecord.SOURCE_EVENT)) {
			this.efm = new EventFileManager(file, file.getName());
		} else {
			throw new IOException(source);
		}
		
		// As in the other constructor, a read error becomes an IOException.
		if (!getLastError().isEmpty()) {
			throw new IOException(getLastError());
		}
	}
	
	/*
	 * Getters - Delegated to the appropriate FileManager.
	 */
	public String getFileName() {
		if (source.equals(TripDbRecord.SOURCE_LEGACY)) {
			return lfm.getHeader().getFileName();
		} else if (source.endsWith(TripDbRecord.SOURCE_MOBILE)) {
			return tfm.getHeader().getFileName();
		} else {
			return efm.getHeader().getFileName();
		}
	}
	
	public String getSource() {
		return source;
	}

	public String getTripName() {
		if (source.equals(TripDbRecord.SOURCE_LEGACY)) {
			return lfm.getHeader().getTripName();
		} else if (source.endsWith(TripDbRecord.SOURCE_MOBILE)) {
			return tfm.getHeader().getTripName();
		} else {
			return efm.getHeader().getTripName();
		}
	}
	
	/**
	 * A nonzero id from the TripDbRecord wins. Otherwise it comes from the header, unless the
	 * header has none (mobile files, or a file read before its trip was committed): the events
	 * carry it once the trip is committed.
	 */
	public int getTripId() {
		if (tripId != 0) {
			return tripId;
		} else if (source.equals(TripDbRecord.SOURCE_LEGACY) && lfm.getHeader().getTripId() != 0) {
			return lfm.getHeader().getTripId();
		} else if (efm != null && efm.getHeader().getTripId() != 0) {
			return efm.getHeader().getTripId();
		} else {
			return getList().isEmpty() ? 0 : getList().get(0).getTripId();
		}
	}

	public ArrayList<EventRecord> getList() {
		if (source.equals(TripDbRecord.SOURCE_LEGACY)) {
			return lfm.getList();
		} else if (source.endsWith(TripDbRecord.SOURCE_MOBILE)) {
			return tfm.getList();
		} else {
			return efm.getList();
		}
	}
	
	public FileManager getFileManager() {
		if (source.equals(TripDbRecord.SOURCE_LEGACY)) {
			return lfm;
		} else if (source.endsWith(TripDbRecord.SOURCE_MOBILE)) {
			return tfm;
		} else {
			return efm;
		}
	}

	/**
	 * The bookmark name is the working file's name without its extension, plus "_" and a
	 * timestamp, plus ".bmk", saved with overwrite set to true.
	 */
	public boolean createBookmark() throws IOException {
		File file = getWorkingFile();
		String fileName = DmtUtils.removeExtension(file);
		fileName += "_" + DmtUtils.getTimestamp(LocationRecord.getCurrentTime());
		fileName += ".bmk";
		return getFileManager().changeFile(fileName, true);
	}
	
	public boolean saveAs(File file, boolean overwrite) throws IOException {
		return getFileManager().changeFile(file.getName(), overwrite);
	}
	
	public File getWorkingFile() {
		return getFileManager().getWorkingFile();
	}
	
	public String getLastError() {
		return getFileManager().getLastError();
	}

	/**
	 * The "NEW: " or "UPD: " marker is stripped from the name before saving, so it never reaches
	 * the file. The record replaces an existing item if one matches, and is otherwise appended.
	 */
	public boolean updateList(EventRecord record) throws IOException {
		Log.t(TAG, "updateList( " + record + " )");
		
		// The form's record while no event is selected: nothing to write
		if (record.getMobileData().getDate() == LocationRecord.EMPTY_DATE) {
			return true;
		}
		if (record.isNew()) {
			record.getMobileData().setName(record.getMobileData().getName().replaceFirst(DmtUtils.NEW_PREFIX, ""));
		} else if (record.isUpdated()) {
			record.getMobileData().setName(record.getMobileData().getName().replaceFirst(DmtUtils.UPDATE_PREFIX, ""));
		}

		// A record that replaced its match but failed to write is in the list already
		if (!getFileManager().replaceItem(record)) {
			return !getFileManager().getList().contains(record) && getFileManager().addItem(record);
		}

		return true;
	}
	
	public EventRecord createEventRecord(int tripId, String eventName) throws IOException {
		LocationRecord lr = LocationRecord.EMPTY.copy();
		lr.setName(eventName);
		EventRecord er = new EventRecord(lr);
		er.setTripId(tripId);
		
		if (updateList(er)) {
			return er;
		}
		return EventRecord.EMPTY;
	}
	
	/**
	 * Every ".bmk" file in the album storage directory is listed with its extension removed, not
	 * only this trip's bookmarks. A directory that cannot be listed gives an empty list.
	 */
	public ArrayList<String> getBookmarks() throws IOException {
		Log.t(TAG, "getBookmarks()");
		File path = FileManager.getAlbumStorageDir();

		Log.d(TAG, "Reading " + path + "...");
		ArrayList<String> bookmarks = new ArrayList<String>();
		File[] bmks = path.listFiles();
		if (bmks != null) {
			Log.d(TAG, "Number of files: " + bmks.length);
			for (int i = 0; i < bmks.length; i++) {
				String bmk = bmks[i].getName();
				if (bmk.matches(".*" + BMK_EXTENSION_REGEX)) {
					Log.d(TAG, "Adding File '" + bmks[i].getName() + "'");
					bookmarks.add(bmk.replaceFirst(BMK_EXTENSION_REGEX, ""));
				}
			}
		}
		Log.d(TAG, "Number of Bookmarks for '" + getTripName() + "': " + bookmarks.size());
		return bookmarks;
	}

	/**
	 * Failures are returned as message text rather than thrown, so callers see them as an unknown
	 * source. A first line of more than five CSV fields means "legacy". Otherwise the first line
	 * is a trip record, and the second line decides: five or fewer fields means "mobile", more
	 * means "event". Without a second line, a one-field trip record means "mobile".
	 */
	private String readFirstLine(File file) {
		Log.d(TAG, "readFirstLine( " + file + " )");
		String source = "?";
		String line = "";
		
		if (file.length() == 0) return "File is empty";

		try (FileReader fin = new FileReader(file); BufferedReader buf = new BufferedReader(fin)) {
			String[] record = null;
			
			line = buf.readLine();
			record = line.split(FileManager.CSV_SEPARATOR, -1);
			if (record.length <= 5) {
				Log.d(TAG, "First line contains a trip record: " + line);
				line = buf.readLine();
				if (line != null) {
					record = line.split(FileManager.CSV_SEPARATOR, -1);
				}
				// A trip with no events has only its trip record: one field is a mobile one
				if (record.length <= (line == null ? 1 : 5)) {
					source = TripDbRecord.SOURCE_MOBILE;
				} else {
					source = TripDbRecord.SOURCE_EVENT;
				}
			} else {
				source = TripDbRecord.SOURCE_LEGACY;
			} 
		} catch (FileNotFoundException e) {
			return "Read failed on '" + file + "': " + e;
		} catch (IOException ioe) {
			return "Could not read first line of '" + file + "': " + ioe;
		}
		
		Log.d(TAG, "Source: " + source);
		return source;
	}
	
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		String sep = ",";
		s.append("Source=" + source + sep);
		s.append("TripName=" + getTripName() + sep);
		s.append("FileName=" + getFileName() + sep);
		s.append("ListSize=" + getList().size());
		return s.toString();
	}
}
