/*
 * Drives the program's Db jobs through its own window, starting it once over a database seeded
 * with the type hotel and its subtype Suite. Before each test the database is seeded again, the
 * form is reconnected, marked unchanged and its trip closed, and the recorded dialogs are cleared,
 * so every test starts from an empty trip combo and an empty dialog list. The helpers find widgets
 * by field name, click them or pick combo items by their text, and read the stored rows back over
 * a separate JDBC connection. Most tests open a CSV, commit it with miDbUpdate, edit an event,
 * save, and then compare the rows with the combo items.
 */
package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cymeno.dmt.file.FileManager;
import com.cymeno.dmt.types.EventRecord;

/** The Db jobs as a user runs them: commit, save, stored trips, NEW entries, delete and reset. */
public class DbJobsTest {
	/**
	 * Rows of a mobile CSV: epoch milliseconds, latitude, longitude and name. BEACH is 3600000 ms
	 * (one hour) after HOME, so any query ordered by date lists Home first.
	 */
	static final String HOME = "1700000000000,40.0,-75.0,Home,\n";
	static final String BEACH = "1700003600000,40.5,-75.5,Beach walk,\n";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception {
		// Empties the album storage folder before the program starts, so nothing in it is left
		// from an earlier run.
		for (File f : FileManager.getAlbumStorageDir().listFiles()) {
			f.delete();
		}
		// Seeding comes before the start, so the program loads the seeded type and subtype when it
		// first fills its combos.
		seed();
		Ui.start();
	}

	static void seed() throws Exception {
		Ui.clearDb();
		Ui.sql("insert into event_types values ('hotel'); insert into event_subtypes values ('Suite', 'hotel')");
	}

	@Before
	public void closeAndClear() throws Exception {
		seed();
		Ui.run(() -> {
			// Reconnects, because some tests end with the database disconnected.
			Ui.form().dbConnect(true);
			// The form is marked unchanged before closeTrip, so the close starts from an unchanged
			// form.
			Ui.form().setChanged(false);
			Ui.form().closeTrip();
		});
		// Cleared last, so lastDialog and the checks on the dialog list see only what the test
		// itself raised.
		Ui.dialogs.clear();
	}

	/** The rows of a query, "a|b;" each. */
	static String query(String sql) throws Exception {
		// The rows are read over their own connection to the database named by CYMENO_TEST_DB, and
		// try-with-resources closes the connection after every query.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/"
				+ System.getenv("CYMENO_TEST_DB"), "cymeno", "cymeno"); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			StringBuilder sb = new StringBuilder();
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= n; i++) {
					// Example: two rows of two columns give "a|b;c|d;". A NULL column is appended
					// as the string "null", which is how the end_time of an unsaved event shows up
					// in these strings.
					sb.append(rs.getString(i)).append(i < n ? "|" : ";");
				}
			}
			return sb.toString();
		}
	}

	File csv(String rows) throws Exception {
		// The name is always coast.csv, so the first line "Coast" names the trip and the commit
		// stores "coast" as its file. Each test gets a fresh temporary folder, and writing the
		// same name again within a test replaces the file.
		File f = new File(tmp.getRoot(), "coast.csv");
		Files.write(f.toPath(), ("Coast\n" + rows).getBytes());
		return f;
	}

	static void open(File f) throws Exception {
		Ui.answer(f);
		Ui.run(() -> Ui.form().openFile());
	}

	static void menu(String name) throws Exception {
		AbstractButton b = (AbstractButton) Ui.field(Ui.form().getMenu(), name);
		Ui.run(() -> b.doClick());
	}

	static void button(String name) throws Exception {
		AbstractButton b = (AbstractButton) Ui.field(Ui.form(), name);
		Ui.run(() -> b.doClick());
	}

	static JComboBox<?> combo(String name) throws Exception {
		return (JComboBox<?>) Ui.field(Ui.form(), name);
	}

	/** Selects the item shown as text, as a user picks it; "text:..." answers name a NEW entry. */
	static void pick(String name, String text, Object... answers) throws Exception {
		JComboBox<?> cb = combo(name);
		// Scans every item, so with duplicate texts the last one wins. If there is no match, idx
		// stays -1 and the assertion fails with the item list.
		int idx = -1;
		for (int i = 0; i < cb.getItemCount(); i++) {
			if (cb.getItemAt(i).toString().equals(text)) {
				idx = i;
			}
		}
		assertTrue(text + " in " + items(name), idx >= 0);
		final int i = idx;
		// The answers are set up before the selection is run, because picking NEW asks for a name
		// while the selection is being handled.
		Ui.answer(answers);
		Ui.run(() -> cb.setSelectedIndex(i));
	}

	static String items(String name) throws Exception {
		JComboBox<?> cb = combo(name);
		String s = "";
		// Starts at index 2 and leaves out the first two entries; "NEW" is among them, since it is
		// never listed. After opening HOME and BEACH the result is "Home;Beach walk;".
		for (int i = 2; i < cb.getItemCount(); i++) {
			s += cb.getItemAt(i) + ";";
		}
		return s;
	}

	static String shown(String name) throws Exception {
		// String.valueOf turns an empty selection into "null" instead of throwing.
		return String.valueOf(combo(name).getSelectedItem());
	}

	static void type(String field, String text) throws Exception {
		JTextComponent t = (JTextComponent) Ui.field(Ui.form(), field);
		Ui.run(() -> t.setText(text));
	}

	String lastDialog() {
		// Returns "" when nothing was shown, so the startsWith checks fail with a readable message
		// rather than an index error.
		return Ui.dialogs.isEmpty() ? "" : Ui.dialogs.get(Ui.dialogs.size() - 1);
	}

	@Test
	public void commitStoresTheOpenedMobileTrip() throws Exception {
		open(csv(HOME + BEACH));
		// A trip read from a file that is not stored yet is shown with the "NEW: " marker.
		assertEquals("NEW: Coast", shown("cbTrip"));
		menu("miDbUpdate");
		// The trip id is read from the only trips row rather than assumed.
		String id = query("select trip_id from trips").replace(";", "");
		assertEquals(id + "|Coast|mobile|coast;", query("select trip_id, name, source, file from trips"));
		assertEquals("Home|" + id + ";Beach walk|" + id + ";", query("select description, trip_id from events order by date"));
		assertEquals(Integer.parseInt(id), Ui.form().getSelectedTrip().getTripId());
		assertEquals("Home;Beach walk;", items("cbEvent"));
		assertEquals("Trip[" + id + "] Coast saved!", Ui.message());
	}

	@Test
	public void saveStoresTheEditedEvent() throws Exception {
		open(csv(HOME + BEACH));
		// Clears whatever opening the file raised, so the final check covers only the edits and
		// the save.
		Ui.dialogs.clear();
		pick("cbEvent", "Home");
		// The bracketed first word becomes the description and the rest becomes the notes, which
		// is why the query trims them back to "good".
		type("txtNotes", "[Lunch] good");
		pick("cbEventType", "hotel");
		pick("cbEventSubType", "Suite");
		// An end time in this form is stored as the timestamptz 2023-11-14 23:00:00+00. The
		// untouched Beach walk keeps its name as both description and notes, with a null end time.
		type("txtEndTime", "2023-11-14 23:00:00 UTC");
		button("btnSave");
		assertEquals("Lunch|good|hotel|Suite|2023-11-14 23:00:00+00;Beach walk|Beach walk|||null;",
				query("select description, trim(notes), type, subtype, end_time from events order by date"));
		assertEquals("Lunch;Beach walk;", items("cbEvent"));
		assertEquals("[]", Ui.dialogs.toString());
	}

	@Test
	public void storedTripOpensFromTheTripCombo() throws Exception {
		open(csv(HOME + BEACH));
		menu("miDbUpdate");
		// Closing and then picking from the trip combo reloads the trip from the database, not
		// from the file.
		button("btnClose");
		pick("cbTrip", "Coast");
		assertEquals("Trip Coast selected!", Ui.message());
		assertEquals("Home;Beach walk;", items("cbEvent"));
		pick("cbEvent", "Beach walk");
		// Picking an event leaves it unchanged; typing into the notes marks it changed.
		assertFalse(Ui.form().isEventDataChanged());
		type("txtNotes", "[Swim] cold");
		assertTrue(Ui.form().isEventDataChanged());
		button("btnSave");
		assertEquals("Home;Swim;", query("select description from events order by date"));
		pick("cbEvent", "Home");
		// Notes without a bracketed first word become the description as a whole, "Lunch at noon".
		type("txtNotes", "Lunch at noon");
		button("btnSave");
		assertEquals("Lunch at noon;Swim;", query("select description from events order by date"));
	}

	@Test
	public void reopeningAStoredTripMergesTheFile() throws Exception {
		open(csv(HOME + BEACH));
		menu("miDbUpdate");
		pick("cbEvent", "Home");
		type("txtNotes", "[Lunch] good");
		pick("cbEventType", "hotel");
		pick("cbEventSubType", "Suite");
		button("btnSave");
		button("btnClose");
		// Opening the file again with one more row shows the trip as "UPD: Coast". The stored
		// events keep their saved edits (Home stays Lunch), and only the row that is new to the
		// database carries the "UPD: " marker.
		open(csv(HOME + BEACH + "1700007200000,41.0,-76.0,Cafe,\n"));
		assertEquals("UPD: Coast", shown("cbTrip"));
		assertEquals("Lunch;Beach walk;UPD: Cafe;", items("cbEvent"));
		// The commit adds Cafe to the existing trip, so trips still holds a single row.
		menu("miDbUpdate");
		assertEquals("Lunch|good|hotel|Suite;Beach walk|Beach walk||;Cafe|Cafe||;",
				query("select description, trim(notes), type, subtype from events order by date"));
		assertEquals("Coast;", query("select name from trips"));
	}

	@Test
	public void newTripIsStoredOpenedAndChosenAgain() throws Exception {
		// A trip created through NEW gets the source "event" and becomes the selected trip at
		// once.
		pick("cbTrip", "NEW", "text:DayTrip");
		assertEquals("DayTrip|event;", query("select name, source from trips"));
		assertEquals("DayTrip", shown("cbTrip"));
		assertEquals("Trip DayTrip selected!", Ui.message());
		pick("cbEvent", "NEW", "text:Ferry dock");
		type("txtNotes", "[Ferry dock]\nboarding at noon");
		button("btnSave");
		assertEquals("Ferry dock;", items("cbEvent"));
		// The bracketed first line becomes the description and the line after it becomes the
		// notes. The trip id is 1 because this trip is the only row in the freshly seeded trips
		// table.
		assertEquals("Ferry dock|boarding at noon|1;", query("select description, notes, trip_id from events"));
		button("btnClose");
		pick("cbTrip", "DayTrip");
		assertEquals("Ferry dock;", items("cbEvent"));
	}

	@Test
	public void gapStatisticsOnATripWithoutEventsRunsNothing() throws Exception {
		pick("cbTrip", "NEW", "text:Empty");
		// On a trip with no events, OK closes the wizard without raising any statistics dialog.
		assertFalse(AnalyzeTest.runWizard("Gap Statistics").isShowing());
	}

	@Test
	public void newEventIsStoredInTheFileAndListed() throws Exception {
		open(csv(HOME + BEACH));
		menu("miDbUpdate");
		pick("cbEvent", "NEW", "text:Lunch");
		String id = query("select trip_id from trips").replace(";", "");
		assertTrue(query("select description, trip_id from events order by date"),
				query("select description, trip_id from events order by date").endsWith("Lunch|" + id + ";"));
		assertEquals("Home;Beach walk;Lunch;", items("cbEvent"));
		assertEquals("Lunch", shown("cbEvent"));
		// The working file is read through the controller's dfm field, to show that the new event
		// was written to the file as well as to the database.
		DirtFarmer dfm = (DirtFarmer) Ui.field(DmtController.getInstance(), "dfm");
		assertTrue(new String(Files.readAllBytes(dfm.getWorkingFile().toPath())).contains(",Lunch,"));
	}

	@Test
	public void newTypeAndSubtypeAreStoredAndSaved() throws Exception {
		open(csv(HOME + BEACH));
		pick("cbEvent", "Home");
		pick("cbEventType", "hotel");
		pick("cbEventType", "NEW", "text:Food");
		assertEquals("Food", shown("cbEventType"));
		// Going back to hotel reloads its subtypes: only Suite is listed, not anything made under
		// Food.
		pick("cbEventType", "hotel");
		assertEquals("subtypes of a reloaded type", "Suite;", items("cbEventSubType"));
		pick("cbEventType", "Food");
		pick("cbEventSubType", "NEW", "text:Brunch");
		assertEquals("Brunch", shown("cbEventSubType"));
		// The new subtype is stored under the type that was selected when it was made.
		assertEquals("Brunch|Food;Suite|hotel;", query("select name, event_type from event_subtypes order by 1"));
		// Keeping the changes keeps the event they belong to
		pick("cbEvent", "Beach walk", "No");
		// Because the answer was No, the combo stays on Home, and the save below stores
		// Food/Brunch on Home. The where clause shows that no other event got a type.
		assertEquals("Home", shown("cbEvent"));
		button("btnSave");
		assertEquals("Food|Brunch;", query("select type, subtype from events where type <> ''"));
	}

	@Test
	public void aTypeReadFromAFileIsShownAndSaved() throws Exception {
		File bmk = new File(tmp.getRoot(), "coast.bmk");
		// A one-event bmk file whose header names the trip Coast. Its event line carries the
		// description Inn with the type hotel and the subtype Suite in later columns, so the
		// combos show them as soon as the event is picked.
		Files.write(bmk.toPath(), ("0,Coast,event,coast\n0,0,1700000000000,40.0,-75.0,Home,,,,,,,,,,,,0.0,0.0,,"
				+ "Inn,,hotel,Suite,,0\n").getBytes());
		open(bmk);
		pick("cbEvent", "Inn");
		assertEquals("hotel", shown("cbEventType"));
		assertEquals("Suite", shown("cbEventSubType"));
		button("btnSave");
		assertEquals("hotel|Suite;", query("select type, subtype from events"));
	}

	@Test
	public void deleteRemovesAStoredEvent() throws Exception {
		open(csv(HOME + BEACH));
		menu("miDbUpdate");
		pick("cbEvent", "Home");
		// The Yes answer confirms the delete question that the assertion below looks for.
		Ui.answer("Yes");
		button("btnDelete");
		assertTrue(lastDialog(), lastDialog().startsWith("Do you really wish to delete"));
		assertEquals("Beach walk;", query("select description from events"));
		assertEquals("Beach walk;", items("cbEvent"));
		assertTrue(Ui.message(), Ui.message().startsWith("Event '") && Ui.message().endsWith("' removed!"));
	}

	@Test
	public void resetShowsTheStoredValues() throws Exception {
		open(csv(HOME + BEACH));
		pick("cbEvent", "Home");
		JTextComponent notes = (JTextComponent) Ui.field(Ui.form(), "txtNotes");
		// The stored notes are captured before the edit, so Reset can be checked against them.
		String stored = notes.getText();
		type("txtNotes", "[Changed] text");
		button("btnReset");
		assertEquals(stored, notes.getText());
	}

	@Test
	public void namesAlreadyInTheCombosAreRefused() throws Exception {
		open(csv(HOME + BEACH));
		pick("cbEvent", "NEW", "text:Home");
		assertEquals("Failed to create event - Event already exists in DB", lastDialog());
		pick("cbEvent", "Home");
		pick("cbEventType", "NEW", "text:hotel");
		assertEquals("Failed to create event type - Type already exists in DB", lastDialog());
		pick("cbEventType", "hotel");
		pick("cbEventSubType", "NEW", "text:Suite");
		assertEquals("Failed to create event subtype - Subtype already exists in DB", lastDialog());
		// The trip is inserted behind the form's back; btnClose makes the form read the trip list
		// again, so the NEW name clashes with it.
		Ui.sql("insert into trips (name) values ('DayTrip')");
		button("btnClose");
		pick("cbTrip", "NEW", "text:DayTrip");
		assertEquals("Failed to create trip - Trip already exists in DB", lastDialog());
		// The counts of 1 trip, 0 events, 1 type and 1 subtype show that none of the four refused
		// names was stored. The opened file was never committed, so the one trip is the inserted
		// DayTrip.
		assertEquals("1|0|1|1;", query("select (select count(*) from trips), (select count(*) from events),"
				+ " (select count(*) from event_types), (select count(*) from event_subtypes)"));
	}

	@Test
	public void deletingAnEventOnlyInTheFileIsRefused() throws Exception {
		open(csv(HOME + BEACH));
		pick("cbEvent", "Home");
		Ui.answer("Yes");
		button("btnDelete");
		// An event that exists only in the file has the id 0, so the delete fails with an
		// SQLException and both events stay listed.
		assertEquals("SQL: Failed to remove event 'Home' - java.sql.SQLException: Event 0 does not exist!", lastDialog());
		assertEquals("Home;Beach walk;", items("cbEvent"));
	}

	@Test
	public void aBadEndTimeIsReportedAndTheRestSaves() throws Exception {
		open(csv(HOME + BEACH));
		menu("miDbUpdate");
		pick("cbEvent", "Home");
		type("txtNotes", "[Lunch] good");
		// "10:40" is not a full timestamp. Its NumberFormatException is reported, but the
		// description still saves and end_time stays null.
		type("txtEndTime", "10:40");
		button("btnSave");
		assertTrue(Ui.dialogs.toString(), Ui.dialogs.contains("Failed to prepare End Time - java.lang.NumberFormatException: For input string: \"10:40\""));
		assertEquals("Lunch|null;", query("select description, end_time from events where description = 'Lunch'"));
	}

	@Test
	public void commitAndSaveWhileDisconnectedReportTheDatabaseError() throws Exception {
		open(csv(HOME + BEACH));
		// miDbConnect disconnects when clicked while connected; the first assertion relies on
		// this.
		menu("miDbConnect");
		AbstractButton commit = (AbstractButton) Ui.field(Ui.form().getMenu(), "miDbUpdate");
		assertFalse("Commit is not offered while disconnected", commit.isEnabled());
		Ui.run(() -> Ui.form().dbConnect(true));
		assertTrue("and is offered again on Connect", commit.isEnabled());
		menu("miDbUpdate");
		// Disconnects again after the commit, so the save below has no connection to write to.
		menu("miDbConnect");
		pick("cbEvent", "Home");
		button("btnSave");
		assertEquals("SQL: Failed to commit changes - java.sql.SQLException: Not connected to database", lastDialog());
	}

	@Test
	public void tablesAreCountedAndAMissingEventIsEmpty() throws Exception {
		// Five tables: trips, events, event_types, event_subtypes and one from PostGIS.
		assertEquals("trips, events, their types and PostGIS's", 5, DmtController.getDb().getNumberOfTables());
		DmtController.getDb().validateDatabase();
		// assertSame checks that a missing id returns the shared EMPTY instance itself, not just
		// an equal copy.
		assertSame(EventRecord.EMPTY, DmtController.getDb().getEvents().getEventById(999));
	}
}
