package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cymeno.dmt.geocode.TripStatistics;
import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.ui.AnalysisForm;

/**
 * GIS > Analyze on a stored trip of six events on 2020-05-01 (UTC), each with its end time:
 * airport 10:00-11:00 and 22:00-23:00 at A, lodging 12:00-13:00 and hotel 19:00-21:00 at B,
 * entertainment/curling 14:00-16:30 at C, food 17:00-18:00 at D; A to D lie 11 km apart.
 */
public class AnalyzeTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		openDayTrip();
	}

	/** Stores the trip (its file in the data folder), starts the program and picks it in the Trip combo. */
	static void openDayTrip() throws Exception {
		Ui.clearDb();
		// The events below hard-code trip_id 1, so this must be the first trip stored after
		// clearing.
		Ui.sql("insert into trips (name, source, file) values ('Day', 'mobile', 'Day')");
		Ui.sql("insert into event_types values ('airport'), ('hotel'), ('lodging'), ('entertainment'), ('food')");
		Ui.sql("insert into event_subtypes values ('curling', 'entertainment')");
		String[][] events = {{"10:00", "11:00", "airport", "", "40.0", "Fly out"}, {"12:00", "13:00", "lodging", "", "40.1", "Cabin"},
				{"14:00", "16:30", "entertainment", "curling", "40.2", "Rink"}, {"17:00", "18:00", "food", "", "40.3", "Diner"},
				{"19:00", "21:00", "hotel", "", "40.1", "Inn"}, {"22:00", "23:00", "airport", "", "40.0", "Fly home"}};
		for (String[] e : events) {
			// Times carry +00, so they are UTC; latlng and geom both use e[4] as latitude with
			// longitude -75.0, and ST_MakePoint takes longitude first.
			Ui.sql("insert into events (trip_id, date, end_time, type, subtype, latlng, geom, description) values (1, '2020-05-01 "
					+ e[0] + "+00', '2020-05-01 " + e[1] + "+00', '" + e[2] + "', '" + e[3] + "', '(" + e[4] + ",-75.0)', "
					+ "ST_SetSRID(ST_MakePoint(-75.0, " + e[4] + "), 4326), '" + e[5] + "')");
		}
		File data = new File(System.getenv("CYMENO_HOME"), "data");
		data.mkdirs();
		// The trip row names file 'Day'; this gives it a file of that name in the data folder
		// holding only the name line, no events.
		Files.write(new File(data, "Day.csv").toPath(), "Day\n".getBytes());
		Ui.start();
		JComboBox<?> trips = (JComboBox<?>) Ui.field(Ui.form(), "cbTrip");
		// Entries 0 and 1 are not trips (items() in DbJobsTest skips them too), so index 2 is Day,
		// the only stored trip.
		Ui.run(() -> trips.setSelectedIndex(2));
		assertEquals("Trip Day selected!", Ui.message());
	}

	static AnalysisForm openWizard() throws Exception {
		JMenuItem analyze = (JMenuItem) Ui.field(Ui.form().getMenu(), "miGisAnalyze");
		Ui.run(() -> analyze.doClick());
		// A wizard left over from an earlier test is skipped because it is no longer showing.
		for (Window w : Window.getWindows()) {
			if (w instanceof AnalysisForm && w.isShowing()) {
				return (AnalysisForm) w;
			}
		}
		throw new AssertionError("GIS > Analyze opened no wizard");
	}

	static AbstractButton button(Window w, String text) {
		for (AbstractButton b : all(w, AbstractButton.class)) {
			// The first button with exactly this text wins.
			if (b.getText().equals(text)) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	/** The components of the given class inside c, depth first. */
	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			// A matching component is not searched further, so buttons nested inside a button are
			// not returned.
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			} else if (child instanceof Container) {
				found.addAll(all((Container) child, type));
			}
		}
		return found;
	}

	/** Picks the action in the wizard and presses OK, answering dialogs with the given answers. */
	static AnalysisForm runWizard(String action, Object... answers) throws Exception {
		AnalysisForm wizard = openWizard();
		if (action != null) {
			Ui.run(() -> button(wizard, action).doClick());
		}
		Ui.answer(answers);
		Ui.run(() -> button(wizard, "OK").doClick());
		return wizard;
	}

	/** The program's log file. */
	static File log() {
		// The first appender of the program's logger must be a FileAppender, or this cast fails.
		return new File(((FileAppender) Logger.getLogger(DmtController.TAG).getAllAppenders().nextElement()).getFile());
	}

	/** The TripStatistics lines the log got from the given length on, trimmed. */
	static String statsLog(long from) throws Exception {
		// from is a byte length used as a char index; the two agree only while the log stays
		// single-byte text.
		String text = new String(Files.readAllBytes(log().toPath())).substring((int) from);
		StringBuilder sb = new StringBuilder();
		for (String line : text.split("\n")) {
			int i = line.indexOf(" INFO  TripStatistics : ");
			if (i >= 0) {
				// 24 is the length of the marker " INFO  TripStatistics : " (1 + 4 + 2 + 14 + 3).
				sb.append(line.substring(i + 24).trim()).append('\n');
			}
		}
		return sb.toString();
	}

	static String block(String title, String start, String end, String duration, int n, String... pct) {
		String s = title + " Statistics:\nStart: 2020-05-01 " + start + ":00 UTC\nEnd: 2020-05-01 " + end + ":00 UTC\nDuration: "
				+ duration + "\nNumEvents: " + n + "\n";
		// The trip block has no percentages; the others list total time, event time and share of
		// events, in that order.
		return (pct.length == 0) ? s : s + "% Total Time: " + pct[0] + "\n% Event Time: " + pct[1] + "\n% of Events: " + pct[2] + "\n";
	}

	@Test
	public void updateDurationSetsMinutesOfEveryEvent() throws Exception {
		AnalysisForm wizard = runWizard("Update Duration");
		assertEquals("Updated 6 durations!", Ui.message());
		assertFalse(wizard.isShowing());
		List<Double> minutes = new ArrayList<Double>();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + System.getenv("CYMENO_TEST_DB"),
				"cymeno", "cymeno"); ResultSet rs = c.createStatement().executeQuery("select duration from events order by date")) {
			while (rs.next()) {
				minutes.add(rs.getDouble(1));
			}
		}
		// Minutes in date order: 1 h = 60, 14:00-16:30 = 150, 19:00-21:00 = 120.
		assertEquals("[60.0, 60.0, 150.0, 60.0, 120.0, 60.0]", minutes.toString());
	}

	/*
	 * By hand: the trip runs 10:00-23:00 = 46800 s; its events last 1+1+2.5+1+2+1 h = 30600 s.
	 * Airport (both at A): 2 h = 7200 s, 7200/46800 = 15.38 %, 7200/30600 = 23.53 %, 2/6 events.
	 * Lodging with the hotel (both at B): 3 h = 10800 s, 23.08 %, 35.29 %, 2/6. Curling: 9000 s,
	 * 19.23 %, 29.41 %, 1/6. The food event lies near none of them and is counted in the trip only.
	 */
	@Test
	public void analyzeLogsTripAndTypeStatistics() throws Exception {
		long mark = log().length();
		runWizard("Analyze");
		String log = statsLog(mark);
		// Total Time is the 10:00-23:00 span; Duration is the sum of the event times, 30600 s =
		// 08:30:00.
		assertTrue(log, log.startsWith("Total Time from Start to finish: 13:00:00\n" + block("Trip", "10:00", "23:00", "08:30:00", 6)));
		// 33.33 is 2 of 6 events.
		assertTrue(log, log.contains(block("airport", "10:00", "23:00", "02:00:00", 2, "15.38", "23.53", "33.33")));
		assertTrue(log, log.contains(block("lodging", "12:00", "21:00", "03:00:00", 2, "23.08", "35.29", "33.33")));
		assertTrue(log, log.contains(block("entertainment::curling", "14:00", "16:30", "02:30:00", 1, "19.23", "29.41", "16.67")));
	}

	/*
	 * Adjacent events Rink (14:00-16:30) and Diner (17:00): all six events are at or before the first
	 * or at or after the second. Duration 10:00-16:30 plus 17:00-23:00 = 45000 s: 96.15 % of 46800,
	 * 147.06 % of 30600.
	 */
	@Test
	public void gapStatisticsKeepEventsAtOrBeforeFirstAndAtOrAfterSecond() throws Exception {
		long mark = log().length();
		AnalysisForm wizard = openWizard();
		Ui.run(() -> button(wizard, "Gap Statistics").doClick());
		// invokeLater, because this click opens a modal dialog that would block invokeAndWait; the
		// loop below waits up to 200 x 50 ms = 10 s for it.
		SwingUtilities.invokeLater(() -> button(wizard, "OK").doClick());
		JDialog pair = null;
		for (int i = 0; i < 200 && pair == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && Ui.find(w, JComboBox.class) != null) {
					pair = (JDialog) w;
				}
			}
		}
		final JDialog dialog = pair;
		SwingUtilities.invokeAndWait(() -> {
			List<JComboBox> combos = all(dialog, JComboBox.class);
			// By the trip comment and the asserted 14:00 and 17:00, items 2 and 3 are Rink and
			// Diner.
			combos.get(0).setSelectedIndex(2);
			combos.get(1).setSelectedIndex(3);
			button(dialog, "OK").doClick();
		});
		for (int i = 0; i < 200 && wizard.isShowing(); i++) {
			Thread.sleep(50);
		}
		assertFalse(wizard.isShowing());
		String log = statsLog(mark);
		// 12:30:00 is 45000 s, and 100.00 means all 6 events.
		assertTrue(log, log.endsWith(block("GAP", "14:00", "17:00", "12:30:00", 6, "96.15", "147.06", "100.00")));
	}

	/* Then another trip of the first two events: 10:00-13:00 = 10800 s, 7200 s of it in events. */
	@Test
	public void anotherTripOnTheSameStatisticsGetsItsOwnTotalTime() throws Exception {
		TripStatistics ts = new TripStatistics(DmtController.getInstance());
		// The full trip is calculated first, so the 0.6667 below shows the second trip does not
		// reuse the 46800 s total.
		ts.calculateTripData(Ui.form().getSelectedTrip());
		TripDbRecord morning = new TripDbRecord(1, "Morning");
		morning.setList(new ArrayList<EventRecord>(Ui.form().getSelectedTrip().getList().subList(0, 2)));
		ts.calculateTripData(morning);
		// 7200 / 10800 = 0.6667.
		assertEquals(7200.0 / 10800, ts.calculateRollupData(0, morning.getList()).pctOfTotalTime, 1e-9);
	}

	@Test
	public void okWithoutActionKeepsWizardCancelAndCloseRunNothing() throws Exception {
		AnalysisForm wizard = runWizard(null);
		assertEquals("No action selected!", Ui.dialogs.get(Ui.dialogs.size() - 1));
		assertTrue(wizard.isShowing());
		long mark = log().length();
		Ui.run(() -> button(wizard, "Gap Statistics").doClick());
		// Cancel answers the Gap Statistics pair dialog, so the wizard closes and nothing is
		// logged.
		Ui.answer("Cancel");
		Ui.run(() -> button(wizard, "OK").doClick());
		assertFalse(wizard.isShowing());
		assertEquals("", statsLog(mark));
		JMenuItem analyze = (JMenuItem) Ui.field(Ui.form().getMenu(), "miGisAnalyze");
		assertTrue(analyze.isEnabled());
		AnalysisForm again = openWizard();
		// Closes through the window, not OK or Cancel, to check that this path also re-enables the
		// menu item.
		Ui.run(() -> again.dispatchEvent(new WindowEvent(again, WindowEvent.WINDOW_CLOSING)));
		assertFalse(again.isShowing());
		assertTrue("closing the wizard's window enables Analyze again", analyze.isEnabled());
	}
}
