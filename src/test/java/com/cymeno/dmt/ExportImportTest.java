/*
 * Runs Db > Export Db and Db > Import Db against two seeded trips with three events between them.
 * The program starts once, and counts are read over its own connection, so they show whichever
 * database it uses after an import. The round trip exports, changes the database, imports the dump
 * and checks that the changes are gone. Other tests cover cancelling both jobs, a failed import
 * and a command whose output is large.
 */
package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cymeno.dmt.util.DmtUtils;

/** Db > Export Db and Db > Import Db, as a user runs them. */
public class ExportImportTest {
	static DmtController controller;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception {
		Ui.clearDb();
		// Two trips with three events: Fly and Sleep belong to Coast (trip 1), and Land belongs to
		// Inland (trip 2).
		Ui.sql("insert into trips (name, source, file) values ('Coast', 'mobile', 'coast.csv'), ('Inland', 'mobile', 'inland.csv')");
		Ui.sql("insert into event_types values ('airport'), ('hotel')");
		Ui.sql("insert into event_subtypes values ('gate', 'airport')");
		Ui.sql("insert into events (date, trip_id, description, type, subtype, geom) values "
				+ "(now(), 1, 'Fly', 'airport', 'gate', ST_SetSRID(ST_MakePoint(-75, 40), 4326)), "
				+ "(now(), 1, 'Sleep', 'hotel', '', ST_SetSRID(ST_MakePoint(-75.1, 40), 4326)), "
				+ "(now(), 2, 'Land', 'airport', 'gate', ST_SetSRID(ST_MakePoint(-80, 35), 4326))");
		// The controller is kept so the round-trip test can create a trip without going through
		// the menus.
		controller = Ui.start();
	}

	static JMenuItem menu(String name) throws Exception {
		return (JMenuItem) Ui.field(Ui.form().getMenu(), name);
	}

	/** A count read over the program's own connection. */
	static int count(String sql) throws Exception {
		// Uses the program's own connection rather than a new one, so the count reflects the
		// database the program works on after an import.
		try (Statement st = DmtController.getDb().getDbConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	static String trips() throws Exception {
		JComboBox<?> trips = (JComboBox<?>) Ui.field(Ui.form(), "cbTrip");
		String all = "";
		for (int i = 0; i < trips.getItemCount(); i++) {
			all += trips.getItemAt(i) + ";";
		}
		return all;
	}

	@Test
	public void exportThenImportRestoresTheChangedDatabase() throws Exception {
		File backup = new File(tmp.getRoot(), "backup.sql");
		Ui.answer(backup);
		Ui.run(() -> {
			try {
				menu("miDbExport").doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("Export Database Successful!", Ui.message());
		String dump = new String(Files.readAllBytes(backup.toPath()));
		// The dump must contain the rows and also st_distance_sphere, which the import needs back
		// for the distance query below.
		assertTrue(dump.contains("Coast") && dump.contains("Sleep") && dump.contains("st_distance_sphere"));
		assertFalse("Export is one-shot", menu("miDbExport").isEnabled());

		// Sleep is deleted and Extra is added after the export, so the import has visible changes
		// to undo.
		Ui.sql("delete from events where description = 'Sleep'");
		Ui.run(() -> {
			controller.createTrip("Extra");
			controller.updateTripList();
		});
		assertTrue(trips().contains("Extra"));

		Ui.dialogs.clear();
		// The three answers follow the dialogs listed below: Yes to removing the database, the
		// backup file in the chooser, then Yes to building from it.
		Ui.answer("Yes", backup, "Yes");
		Ui.run(() -> {
			try {
				menu("miDbImport").doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals("Import Database Successful!", Ui.message());
		assertEquals("[Do you wish to remove the existing database?, chooser: SQL File, "
				+ "Do you wish to continue building database from backup.sql?]", Ui.dialogs.toString());
		assertEquals(1, count("select count(*) from events where description = 'Sleep'"));
		assertEquals(0, count("select count(*) from trips where name = 'Extra'"));
		// Fly lies at the point itself and Sleep about 8.5 km away; Land at (-80, 35) is roughly
		// 710 km away. All three lie within 1000000 m, so the count is 3 only if every event and
		// the function came back.
		assertEquals("all events, PostGIS and ST_Distance_Sphere back", 3, count("select count(*) from events "
				+ "where ST_Distance_Sphere(geom, ST_SetSRID(ST_MakePoint(-75, 40), 4326)) < 1000000"));
		String trips = trips();
		assertTrue(trips, trips.contains("Coast") && trips.contains("Inland") && !trips.contains("Extra"));
	}

	/** Export and Import run psql and pg_dump through this; their output may exceed a pipe's buffer. */
	@Test(timeout = 20000)
	public void commandsWithMuchOutputOnEitherStreamFinish() throws Exception {
		// 30000 lines of output; the 20 s timeout fails the test if the command hangs.
		assertTrue(DmtUtils.executeCommand("seq 30000"));
		assertTrue(DmtUtils.getLastCommandOutput().toString().endsWith("\n29999\n30000\n"));
		// The same amount of output again, this time on the error stream.
		assertTrue(DmtUtils.executeCommand("seq 30000 >&2"));
	}

	@Test
	public void cancelledExportAndImportChangeNothing() throws Exception {
		File backup = tmp.newFile("backup.sql");
		Files.write(backup.toPath(), "keep".getBytes());
		Ui.dialogs.clear();
		// The chosen file already exists and the overwrite is refused, so the export stops and the
		// file keeps "keep".
		Ui.answer(backup, "No");
		Ui.run(() -> Ui.form().exportDb());
		assertEquals("[chooser: SQL File, File backup.sql exists! Overwrite?]", Ui.dialogs.toString());
		assertEquals("Export Database Cancelled!", Ui.message());
		assertEquals("keep", new String(Files.readAllBytes(backup.toPath())));

		int events = count("select count(*) from events");
		Ui.dialogs.clear();
		// Refusing to remove the database cancels the import before the file chooser opens, and
		// the event count is unchanged.
		Ui.answer("No");
		Ui.run(() -> Ui.form().importDb());
		assertEquals("[Do you wish to remove the existing database?]", Ui.dialogs.toString());
		assertEquals("Import Database Cancelled!", Ui.message());
		assertEquals(events, count("select count(*) from events"));
	}

	@Test
	public void aFailedImportKeepsTheProgramOnItsDatabase() throws Exception {
		try (java.sql.Connection other = java.sql.DriverManager.getConnection("jdbc:postgresql://localhost:5432/"
				+ System.getenv("CYMENO_TEST_DB"), "cymeno", "cymeno")) {
			// A second connection to the test database stays open while an empty backup file is
			// imported. The import fails, and the program still reads the seeded trip Inland.
			Ui.answer("Yes", tmp.newFile("backup.sql"), "Yes");
			Ui.run(() -> Ui.form().importDb());
		}
		assertEquals("Import Database Failed!", Ui.message());
		assertEquals(1, count("select count(*) from trips where name = 'Inland'"));
	}
}
