/*
 * Drives the File menu jobs through the running window. Each test writes a trip file into the
 * temporary folder, queues it as the file chooser's answer, opens it on the Swing thread, and then
 * checks the form's message line, the Event combo and the controller's event list. startProgram
 * empties the database and the program's storage directory once, before any test runs. Open, Save
 * As and Bookmark write their copies into that directory, so a test can find them there by name.
 * All tests share one program instance, so each test begins by opening a file under its own name.
 */
package com.cymeno.dmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.EventRecordDisplayItem;
import com.cymeno.dmt.util.DmtUtils;
import com.cymeno.shared.types.LocationRecord;

/** File > Open (mobile, legacy, bookmark), Save As, Bookmark and Close, as a user runs them. */
public class FileJobsTest {
	/**
	 * Mobile format: the trip name on the first line, then rows of time, latitude, longitude, name
	 * and optional end time. The second row gives its time as a date string instead of
	 * milliseconds, and the last row has no end field at all, so both forms must parse.
	 */
	static final String MOBILE = "Coast Trip\n1704463200000,40.0,-75.0,Home,1704466800000\n"
			+ "05/01/2024 12:00:00,40.5,-75.5,Cafe on Main Street,\n1704477600000,41.0,-76.0,Hotel\n";
	/**
	 * Swapping the first two names of this header makes Open fail with "First column must be date
	 * field" (see readAndWriteErrorsAreShown).
	 */
	static final String LEGACY_HEADER = "date,start,end,zone,location,store,address,city,state,event,subtype,notes";
	/**
	 * The second row leaves end, store, subtype and notes empty, which values() then reports as
	 * empty strings.
	 */
	static final String LEGACY = LEGACY_HEADER + "\n2024-01-05,14:00:00,15:30:00,UTC,Home,Shop,1 Main St,Springfield,PA,food,lunch,soup\n"
			+ "2024-01-05,16:00:00,,UTC,Park,,2 Oak Ave,Springfield,PA,walk,,\n";
	// An event file as the program writes it: trip header, then rows with place id, store, geometry, duration
	static final String EVENTS = "0,Beach,event,beach\n0,0,1704463200000,40.000000,-75.000000,Pier,1704466800000,"
			+ "PID1,Shop,1 Main St,Springfield,PA,19000,USA,Delaware,-5,store,40.100000,-75.100000,4.5,Desc,Note,food,lunch,POINT(1 2),90.0\n";
	/**
	 * Shared by every test in the class; files written here are inputs only, since the program
	 * keeps its own copies in data.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The program's storage directory, where opened files are copied and bookmarks and Save As
	 * targets are written.
	 */
	static File data;

	@BeforeClass
	public static void startProgram() throws Exception {
		Ui.clearDb();
		Ui.start();
		data = FileManager.getAlbumStorageDir();
		// Only top-level entries are removed; a failed delete is ignored.
		for (File f : data.listFiles()) {
			f.delete();
		}
	}

	/**
	 * getBytes() uses the platform charset, which is how the non-ASCII name in
	 * readAndWriteErrorsAreShown reaches the file.
	 */
	static File write(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/**
	 * Finds the menu item by its field name in the form's menu, then clicks it through Ui.run so
	 * that queued answers serve any dialog it opens.
	 */
	static void click(String item) throws Exception {
		JMenuItem mi = (JMenuItem) Ui.field(Ui.form().getMenu(), item);
		Ui.run(() -> mi.doClick());
	}

	/** File > Open > CSV File; the form method, as Open is disabled while a trip is open. */
	static void open(File f) throws Exception {
		open(f, () -> Ui.form().openFile());
	}

	static void open(File f, Runnable opener) throws Exception {
		// Clears the message line first, so a "loaded" message left by an earlier open cannot
		// satisfy the next assertion.
		Ui.run(() -> Ui.form().setMessage("test", ""));
		// The answer must be queued before the opener runs, because the chooser dialog opens
		// inside it.
		Ui.answer(f);
		Ui.run(opener);
	}

	static DirtFarmer dfm() throws Exception {
		return (DirtFarmer) Ui.field(DmtController.getInstance(), "dfm");
	}

	/** The events listed in the Event combo, each as its full file row. */
	static List<String> events() {
		JComboBox<EventRecordDisplayItem> cb = Ui.form().getEventCombo();
		List<String> rows = new ArrayList<String>();
		// Starts at 2 because the combo's first two entries are not events; after Close only those
		// two remain. For MOBILE the combo holds 5 items and this returns 3 rows.
		for (int i = 2; i < cb.getItemCount(); i++) {
			rows.add(cb.getItemAt(i).getRecord().generateCsvString());
		}
		return rows;
	}

	static String lastDialog() {
		// Fails with an index error when no dialog has been recorded yet.
		return Ui.dialogs.get(Ui.dialogs.size() - 1);
	}

	@Test
	public void openMobileFileThenItsCopy() throws Exception {
		open(write("coast.csv", MOBILE));
		assertEquals("Trip NEW: Coast Trip loaded", Ui.message());
		List<String> events = events();
		assertEquals(3, events.size());
		// A row begins with two zero ids, the time, the coordinates at six decimals, the name and
		// the end time.
		assertTrue(events.get(0), events.get(0).startsWith("0,0,1704463200000,40.000000,-75.000000,Home,1704466800000,"));
		// Reopening the stored copy must give the same rows, which shows that the copy
		// round-trips.
		open(new File(data, "coast.csv"));
		assertEquals("Trip NEW: Coast Trip loaded", Ui.message());
		assertEquals(events, events());
		// Trips with no events yet: the trip record alone
		open(write("solo.csv", "Solo\n"));
		assertEquals("Trip NEW: Solo loaded", Ui.message());
		open(write("day.bmk", "0,Day,event,day\n"));
		assertEquals("Trip NEW: Day loaded", Ui.message());
	}

	@Test
	public void replaceItemDateFindsTheRecordByItsOldDate() throws Exception {
		open(write("dates.csv", MOBILE));
		FileManager<?, ?> fm = dfm().getFileManager();
		// copy() leaves the listed record unchanged, so the lookup has to use the old date that is
		// passed in, not the date of the record.
		LocationRecord moved = fm.getList().get(1).getMobileData().copy();
		java.sql.Date old = moved.getDate();
		// The copy is moved 60000 ms, one minute, later.
		moved.setDate(new java.sql.Date(old.getTime() + 60000));
		assertTrue(fm.replaceItemDate(old, new EventRecord(moved)));
		assertEquals(old, fm.getList().get(1).getMobileData().getDate());
	}

	@Test
	public void openLegacyFileThenItsCopy() throws Exception {
		// The trip name comes from the file name without its extension: legacy.csv becomes
		// "legacy".
		open(write("legacy.csv", LEGACY), () -> Ui.form().openLegacyFile());
		assertEquals("Trip NEW: legacy loaded", Ui.message());
		List<EventRecord> events = new ArrayList<EventRecord>(dfm().getList());
		assertEquals(2, events.size());
		// Four values per event: start, end, type and subtype. Times take the zone column, and a
		// missing end gives "".
		String[] expected = { "2024-01-05 14:00:00 UTC", "2024-01-05 15:30:00 UTC", "food", "lunch",
				"2024-01-05 16:00:00 UTC", "", "walk", "" };
		assertArrayEquals(expected, values(events));
		assertEquals("soup", events.get(0).getNotes());
		File copy = new File(data, "legacy.csv");
		// The copy keeps the legacy header, so it can be reopened through the legacy path.
		assertEquals(LEGACY_HEADER, Files.readAllLines(copy.toPath()).get(0));
		open(copy, () -> Ui.form().openLegacyFile());
		assertEquals("Trip NEW: legacy loaded", Ui.message());
		assertArrayEquals(expected, values(dfm().getList()));
	}

	/**
	 * Flattens the events, in list order, into start, end, type name and subtype name.
	 */
	static String[] values(List<EventRecord> events) {
		List<String> v = new ArrayList<String>();
		for (EventRecord e : events) {
			LocationRecord m = e.getMobileData();
			v.add(LocationRecord.getSqlDateString(m.getDate()));
			v.add(LocationRecord.getSqlDateString(m.getEndTime()));
			v.add(e.getEventSubType().getType().getName());
			v.add(e.getEventSubType().getName());
		}
		return v.toArray(new String[0]);
	}

	@Test
	public void bookmarksOfMobileLegacyAndEventTripsOpenAgain() throws Exception {
		// A mobile file, a legacy file and an event file, all opened through the plain Open path.
		File[] files = { write("bay.csv", MOBILE), write("old.csv", LEGACY), write("beach.bmk", EVENTS) };
		for (File f : files) {
			open(f);
			List<String> events = events();
			// Strips the last extension with a regex, so "bay.csv" becomes "bay"; the bookmark
			// name must start with this base.
			String working = dfm().getWorkingFile().getName().replaceFirst("[.][^.]+$", "");
			click("miBookmark");
			File bmk = dfm().getWorkingFile();
			// The bookmark becomes the working file and is named base + "_" + a timestamp +
			// ".bmk".
			assertTrue(bmk.getName(), bmk.getName().matches(working + "_.+[.]bmk"));
			assertEquals("Trip [0] Saved to " + new File(data, bmk.getName()), Ui.message());
			open(bmk);
			assertTrue(Ui.message(), Ui.message().endsWith(" loaded"));
			// The file name is the assertion message, so a failure shows which format did not
			// survive the bookmark round trip.
			assertEquals(f.getName(), events, events());
		}
		// The name's timestamp, as made in the afternoon, is on the 24-hour clock
		java.sql.Date afternoon = new java.sql.Date(java.sql.Timestamp.valueOf("2024-01-05 13:05:09").getTime());
		assertEquals("2024-01-05_130509", DmtUtils.getTimestamp(afternoon));
	}

	@Test
	public void saveAsWritesTheNewNameAndLaterSavesGoThere() throws Exception {
		open(write("harbor.csv", MOBILE));
		// The chooser answer points into tmp, but the file is expected in data: Save As keeps only
		// the chosen name.
		File target = new File(data, "renamed.csv");
		Ui.answer(new File(tmp.getRoot(), "renamed.csv"));
		click("miFileSaveAs");
		assertEquals("Trip Saved as " + target, Ui.message());
		// Four lines: the trip header plus the three events.
		assertEquals("header and 3 events, no empty one", 4, Files.readAllLines(target.toPath()).size());
		// Select "Cafe on Main Street" and save over the file: asked first, No writes nothing
		Ui.run(() -> Ui.form().getEventCombo().setSelectedIndex(3));
		byte[] before = Files.readAllBytes(target.toPath());
		// Two answers: the chooser gets the target, and the overwrite prompt that follows gets
		// "No".
		Ui.answer(target, "No");
		click("miFileSaveAs");
		assertEquals("File exists. Overwrite?", lastDialog());
		assertEquals("Operation cancelled", Ui.message());
		assertArrayEquals(before, Files.readAllBytes(target.toPath()));
		Ui.answer(target, "Yes");
		click("miFileSaveAs");
		assertEquals("Trip Saved as " + target, Ui.message());
		click("miBookmark");
		// The bookmark name now starts with "renamed_", which shows the working file moved to the
		// Save As target.
		assertTrue(Ui.message(), Ui.message().startsWith("Trip [0] Saved to " + new File(data, "renamed_")));
		open(target);
		assertEquals("Trip NEW: Coast Trip loaded", Ui.message());
		List<String> events = events();
		assertEquals(3, events.size());
		// Checks the row exactly as Save As wrote it, including the space after the name and the
		// empty fields after it.
		assertTrue(events.get(1), events.get(1).contains(",Cafe on Main Street ,,,"));
	}

	@Test
	public void closeRemovesTheWorkingFileUnlessTheUserKeepsChanges() throws Exception {
		open(write("cove.csv", MOBILE));
		File working = dfm().getWorkingFile();
		assertTrue(working.exists());
		JButton close = (JButton) Ui.field(Ui.form(), "btnClose");
		// Marks the trip as changed, so Close asks for confirmation before it discards anything.
		Ui.run(() -> Ui.form().setChanged(true));
		Ui.answer("No");
		Ui.run(() -> close.doClick());
		assertEquals("All changes will be lost. Continue?", lastDialog());
		assertEquals("Close cancelled", Ui.message());
		assertTrue(working.exists());
		Ui.answer("Yes");
		Ui.run(() -> close.doClick());
		assertEquals("Trip NEW: Coast Trip closed", Ui.message());
		// A confirmed Close deletes the working copy from the storage directory.
		assertFalse(working.exists());
		assertEquals(2, Ui.form().getEventCombo().getItemCount());
		JComboBox<?> trips = (JComboBox<?>) Ui.field(Ui.form(), "cbTrip");
		assertEquals("EMPTY and NEW only", 2, trips.getItemCount());
	}

	@Test
	public void readAndWriteErrorsAreShown() throws Exception {
		open(write("empty.csv", ""));
		assertTrue(lastDialog(), lastDialog().startsWith("Failed to open file - ") && lastDialog().endsWith("File is empty"));
		open(write("wrong.csv", LEGACY.replaceFirst("date,start", "start,date")));
		assertTrue(lastDialog(), lastDialog().endsWith("First column must be date field"));
		// A non-ASCII name is refused by the writer: Open says so instead of "loaded"
		open(write("cafe.csv", "Cafe Trip\n1704463200000,40.0,-75.0,Caf\u00e9,\n"));
		assertTrue(lastDialog(), lastDialog().startsWith("Failed to open file - ") && lastDialog().contains("non-ASCII"));
		// So is a non-ASCII note: Save As and Commit say so, and the event is not listed twice
		open(write("cafe2.csv", MOBILE));
		// Index 2 is the first event, "Home".
		Ui.run(() -> Ui.form().getEventCombo().setSelectedIndex(2));
		DbJobsTest.type("txtNotes", "[Home] caf\u00e9");
		Ui.answer(new File(tmp.getRoot(), "cafe3.csv"));
		click("miFileSaveAs");
		assertTrue(lastDialog(), lastDialog().startsWith("Failed to save as "));
		click("miDbUpdate");
		assertTrue(lastDialog(), lastDialog().startsWith("Failed to update event - "));
		assertFalse(Ui.message(), Ui.message().endsWith("saved!"));
		// A failed update must not add the event a second time, so the list keeps its three
		// events.
		assertEquals(3, dfm().getList().size());
	}
}
