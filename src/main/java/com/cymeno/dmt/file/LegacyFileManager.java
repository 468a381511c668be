/*
 * Reads and writes legacy-layout CSV files, with a TripDbRecord header named after the file and
 * LegacyRecord rows that serve directly as events. readHeader must run before any row is read,
 * because it stores each column name's position in mapIndices, and readListItem uses that map to
 * pick fields from each row. When overwriting the original, the same map lets writeHeader and
 * getListItemString put the columns back in their original order. Otherwise the output uses the
 * event record format.
 */
package com.cymeno.dmt.file;

import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.LegacyRecord;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.dmt.util.LogTranslator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class LegacyFileManager extends FileManager<TripDbRecord, LegacyRecord> {
	/*
	 * Constants, Statics, Etc.
	 */
	public static final String TAG = LegacyFileManager.class.getSimpleName();
	public static final LogTranslator Log = new LogTranslator(TAG);

	/*
	 * Member Variables
	 */
	// Column name -> column position of the original CSV header
	private HashMap<String, Integer> mapIndices;

	/*
	 * Constructor(s)
	 */
	public LegacyFileManager(String fileName) {
		// No source file is given here, and the name is first passed through stripBasePostfix.
		super(null, stripBasePostfix(fileName));
	}

	public LegacyFileManager(File file) {
		super(file);
	}

	public LegacyFileManager(File file, String newFileName) {
		// Passes forceRead as false explicitly.
		super(file, newFileName, false);
	}

	public LegacyFileManager(File file, String newFileName, boolean forceRead) {
		super(file, newFileName, forceRead);
	}

	/*
	 * Overridden Functions
	 */
	@Override protected EventRecord itemToEvent(LegacyRecord l) {
		// A LegacyRecord is already an EventRecord, so the same object is returned without
		// wrapping.
		return l;
	}
	@Override protected LegacyRecord eventToItem(EventRecord r) {
		return new LegacyRecord(r);
	}

	@Override protected TripDbRecord readHeader(BufferedReader lineReader) throws IOException {
		Log.t(TAG, "readHeader( " + lineReader + " )");
		// The header line only supplies column positions for later rows, and none of its values go
		// into the returned record.
		mapIndices = LegacyRecord.buildHeaderFromCsvArray(super.parseLine(lineReader));

		// Trip id is 0, and the name is the file name without its extension.
		TripDbRecord tdr =  new TripDbRecord( 0, DmtUtils.removeExtension(originalFile.getName()) );
		tdr.setFileName( DmtUtils.removeExtension(originalFile.getName()) );
		tdr.setSource(TripDbRecord.SOURCE_LEGACY);
		return tdr;
	}

	@Override protected EventRecord readListItem(String[] arr) throws IOException {
		Log.t(TAG, "readListItem( " + arr.length + " )");
		// Relies on mapIndices from readHeader, so rows can't be parsed before the header.
		return LegacyRecord.buildFromCsvArray(mapIndices, arr);
	}

	@Override protected boolean writeHeader(FileWriter writer, TripDbRecord h) throws IOException {
		Log.t(TAG, "writeHeader( " + writer + ", " + h + " )");
		if( overWriteOriginal ) {
			Log.t(TAG, "writing headers back out (copying original)...");

			// Write the column names in their original order
			Object[] entrySetArr = mapIndices.entrySet().toArray();
			// Sorts the entries by column position, so {speed=1, time=0} becomes time, speed.
			Arrays.sort(entrySetArr, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((Map.Entry<String, Integer>) o1).getValue().compareTo(((Map.Entry<String, Integer>) o2).getValue());
				}
			});

			Map.Entry<String,Integer> entry;
			// Stops one short of the end so that the last column gets a newline instead of a
			// separator. An empty map would make the last index -1 and throw.
			for( int i = 0; i < entrySetArr.length-1; i++ ) {
				entry = (Map.Entry<String, Integer>)entrySetArr[i];
				writer.append(entry.getKey() + FileManager.CSV_SEPARATOR);
			}
			entry = (Map.Entry<String, Integer>)entrySetArr[entrySetArr.length-1];
			writer.append(entry.getKey() + "\n");
			return true;
		} else {
			// Writes the inherited header field in its own CSV format.
			writer.append(header.generateCsvString() + "\n");
			return true;
		}
	}

	@Override protected String getListItemString(EventRecord item) {
		// When overwriting, every item must be a LegacyRecord, because the cast fails otherwise.
		if( overWriteOriginal )
			return ((LegacyRecord)item).generateCsvString( mapIndices );
		else
			return item.generateCsvString();
	}

}
