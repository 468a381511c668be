/*
 * Seeds a trip and two event types in a cleared database, starts the program once for the class
 * and records its first message. The tests then check the window title and the stored lists,
 * toggle the database connection through the Connect/Disconnect item, and run GIS > View on an
 * opened file. The form's menu items are read through their private field names.
 */
package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Start, Db > Disconnect / Connect, Exit and GIS > View, as a user runs them. */
public class StartTest {
	static DmtController controller;
	static String startMessage;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception {
		Ui.clearDb();
		// Rows are inserted before start, so the lists the window loads at startup must include
		// them.
		Ui.sql("insert into trips (name, source, file) values ('Coast', 'mobile', 'coast.csv')");
		Ui.sql("insert into event_types values ('airport'), ('hotel')");
		controller = Ui.start();
		// Captured right after start, before any other test overwrites the message line.
		startMessage = Ui.message();
	}

	static JMenuItem menu(String name) throws Exception {
		return (JMenuItem) Ui.field(Ui.form().getMenu(), name);
	}

	@Test
	public void startOpensConnectedWindowWithStoredLists() throws Exception {
		JFrame frame = Ui.form().getFrame();
		assertEquals("CymeNo - Data Management", frame.getTitle());
		assertTrue(frame.isShowing());
		assertEquals("GUI Initialized", startMessage);
		assertEquals("Disconnect", menu("miDbConnect").getText());
		JComboBox<?> trips = (JComboBox<?>) Ui.field(Ui.form(), "cbTrip");
		boolean found = false;
		for (int i = 0; i < trips.getItemCount(); i++) {
			found |= trips.getItemAt(i).toString().contains("Coast");
		}
		assertTrue("stored trip listed", found);
		JComboBox<?> types = (JComboBox<?>) Ui.field(Ui.form(), "cbEventType");
		String all = "";
		for (int i = 0; i < types.getItemCount(); i++) {
			all += types.getItemAt(i) + ";";
		}
		assertTrue(all, all.contains("airport") && all.contains("hotel"));
	}

	@Test
	public void disconnectThenConnect() throws Exception {
		JMenuItem connect = menu("miDbConnect");
		// The same item toggles: Disconnect first, then its text becomes Connect and the next
		// click reconnects.
		Ui.run(() -> connect.doClick());
		assertEquals("Disconnect from the database", Ui.message());
		assertFalse(DmtController.getDb().isConnected());
		assertEquals("Connect", connect.getText());
		Ui.run(() -> connect.doClick());
		assertEquals("Connect to the database", Ui.message());
		assertTrue(DmtController.getDb().isConnected());
	}

	@Test
	public void viewRunsTheGisCommandAndComesBack() throws Exception {
		File csv = tmp.newFile("view.csv");
		Files.write(csv.toPath(), "View\n1700000000000,40.0,-75.0,Home,\n".getBytes());
		Ui.answer(csv);
		Ui.run(() -> Ui.form().openFile());
		JMenuItem view = menu("miGisView");
		assertTrue(view.isEnabled());
		Ui.run(() -> view.doClick());
		// View is disabled while the external program runs; the loop polls every 100 ms, for up to
		// 10 s, until it is enabled again.
		assertFalse("View disabled while the program runs", view.isEnabled());
		long end = System.currentTimeMillis() + 10000;
		while (!view.isEnabled() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue("View enabled again when the program ends", view.isEnabled());
	}
}
