/*
 * Points db.port at 1 before starting the program, so the first connection fails. It then checks
 * that the failure is reported once, that the window still shows and that the menu offers Connect.
 * Next it rewrites the model's static url to the real port, seeds a trip and clicks Connect again,
 * which fills the trip list, and a file then opens normally.
 */
package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.swing.JMenuItem;

import org.junit.Test;

import com.cymeno.dmt.db.DbModel;
import com.cymeno.dmt.util.DmtProperties;

/** Start with the database down: the error is reported once, the window opens disconnected, and a later Connect fills it. */
public class StartDbDownTest {
	@Test
	public void startsDisconnectedWithOneError() throws Exception {
		DmtProperties.getProperty("db.port");
		// Port 1 makes every connection attempt fail.
		DmtProperties.DMT_PROPERTIES.setProperty("db.port", "1");
		DmtController controller = Ui.start();
		// Counts the start-up connection errors among the dialogs; exactly one is expected.
		long errors = Ui.dialogs.stream().filter(d -> d.contains("Failed to connect to db")).count();
		assertEquals(Ui.dialogs.toString(), 1, errors);
		assertTrue(Ui.form().getFrame().isShowing());
		assertFalse(DmtController.getDb().isConnected());
		JMenuItem connect = (JMenuItem) Ui.field(Ui.form().getMenu(), "miDbConnect");
		assertEquals("Connect", connect.getText());
		Ui.run(() -> connect.doClick());
		assertTrue(Ui.dialogs.toString(), Ui.dialogs.get(Ui.dialogs.size() - 1).contains("Failed to Connect to the database"));
		assertFalse(controller == null);

		// The server comes up: Connect fills the lists and a file opens
		Field url = DbModel.class.getDeclaredField("url");
		url.setAccessible(true);
		url.set(null, ((String) url.get(null)).replace(":1/", ":5432/"));
		Ui.clearDb();
		// A stored trip gives the successful Connect something to list in cbTrip.
		Ui.sql("insert into trips (name, source, file) values ('Stored', 'event', 'Stored')");
		Ui.run(() -> connect.doClick());
		assertEquals("Stored;", DbJobsTest.items("cbTrip"));
		File csv = new File(System.getenv("CYMENO_HOME"), "down.csv");
		Files.write(csv.toPath(), ("Coast\n" + DbJobsTest.HOME).getBytes());
		DbJobsTest.open(csv);
		assertEquals("NEW: Coast", DbJobsTest.shown("cbTrip"));
		assertEquals("Home;", DbJobsTest.items("cbEvent"));
	}
}
