/*
 * Starts the map services as a separate JVM running a Java source file on a free port, and points
 * geocoder.base.url at it. It then writes a three-event trip file and starts the program. Before
 * each test the file is opened again, so every test begins from the same events. The tests then
 * click buttons on the Details and Nearby tabs and compare field text, messages and recorded
 * dialogs with the service's answers. The service process is destroyed after the class finishes.
 */
package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cymeno.dmt.types.EventRecordDisplayItem;
import com.cymeno.dmt.types.GeocodeRecord;
import com.cymeno.dmt.util.DmtProperties;

/**
 * Geocode, Update, Search, Assign and Set End Time as a user runs them on an opened mobile CSV,
 * with the map services stand-in (stubs/MapServices.java) started on a free port.
 */
public class GeocodeJobsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static Process services;
	static File csv;

	@BeforeClass
	public static void startServicesAndProgram() throws Exception {
		int port;
		// Binds port 0 to obtain a free port, then closes the socket so that the service process
		// can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Launches the running JDK's java on the source file, with its output going to a log under
		// target.
		services = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/MapServices.java", Integer.toString(port)).redirectErrorStream(true)
				.redirectOutput(new File("target/map-services.log")).start();
		// Polls for up to 60 s, every 200 ms, until a connection succeeds. The last IOException is
		// rethrown as soon as the process has exited or time has run out.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				if (!services.isAlive() || System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		DmtProperties.getProperty("geocoder.base.url");
		// Every geocoder request from the program now goes to the local port.
		DmtProperties.DMT_PROPERTIES.setProperty("geocoder.base.url", "http://localhost:" + port);
		csv = tmp.newFile("philly.csv");
		// Three events with times one hour apart and no end times; select(2) to select(4) pick
		// them in order.
		Files.write(csv.toPath(), ("Philly\n1700000000000,39.952600,-75.165200,City Hall Lunch,\n"
				+ "1700003600000,39.952400,-75.147000,Old City Walk,\n"
				+ "1700007200000,39.944500,-75.128000,Camden Museum,\n").getBytes());
		Ui.clearDb();
		Ui.start();
	}

	@AfterClass
	public static void stopServices() {
		services.destroy();
	}

	@Before
	public void openTrip() throws Exception {
		// Drops answers left unused by an earlier test, so they cannot be handed to this test's
		// chooser.
		Ui.answers.clear();
		Ui.answer(csv);
		Ui.run(() -> Ui.form().openFile());
		// Cleared after opening, so dialogs() holds only what this test caused.
		Ui.dialogs.clear();
	}

	@SuppressWarnings("unchecked")
	static JComboBox<EventRecordDisplayItem> events() {
		return Ui.form().getEventCombo();
	}

	static void select(int index) throws Exception {
		Ui.run(() -> events().setSelectedIndex(index));
	}

	/**
	 * Wraps the checked exception so that the lookup can run inside Runnable lambdas.
	 */
	static Object get(Object owner, String name) {
		try {
			return Ui.field(owner, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String text(String name) {
		return ((JTextField) get(Ui.form().getLocationTab(), name)).getText();
	}

	static void type(Object tab, String name, String text) throws Exception {
		Ui.run(() -> ((JTextField) get(tab, name)).setText(text));
	}

	/**
	 * doClick on a disabled button fires no action, so without this check a no-op click would go
	 * unnoticed.
	 */
	static void click(Object owner, String name) throws Exception {
		AbstractButton button = (AbstractButton) get(owner, name);
		assertTrue(name + " enabled", button.isEnabled());
		Ui.run(() -> button.doClick());
	}

	static JList<?> matches() {
		return (JList<?>) get(Ui.form().getNearbyTab(), "lstMatches");
	}

	static String dialogs() {
		return String.join(" | ", Ui.dialogs);
	}

	@Test
	public void geocodeFillsDetailsOrListsSeveralMatches() throws Exception {
		select(2);
		Object details = Ui.form().getLocationTab();
		type(details, "txtAddress", "1401 Market St");
		type(details, "txtCity", "Philadelphia");
		// Answers the confirmation that Geocode asks before it changes the fields.
		Ui.answer("Yes");
		click(details, "btnGeocode");
		assertEquals("Geocode successful!", Ui.message());
		assertEquals("Bean There Coffee|1401 Market St|Philadelphia|PA|19102|US|Philadelphia County|cafe|pl-bean-there"
				+ "|39.952900,-75.164800", String.join("|", text("txtStore"), text("txtAddress"), text("txtCity"),
				text("txtState"), text("txtZip"), text("txtCountry"), text("txtCounty"), text("txtLocationType"),
				text("txtPlaceId"), text("txtGeocodeLatLng")));

		// An empty store and a bare street make the query ambiguous: the form switches to tab 1
		// (Nearby) and lists two matches instead of filling details.
		type(details, "txtStore", "");
		type(details, "txtAddress", "Market St");
		Ui.answer("Yes");
		click(details, "btnGeocode");
		assertEquals("Multiple associations exist!", Ui.message());
		assertEquals(1, Ui.form().getTabbedPane().getSelectedIndex());
		assertEquals(2, matches().getModel().getSize());
		assertTrue(matches().getModel().getElementAt(1).toString().startsWith("Market Street Diner, 1520 Market St"));
	}

	@Test
	public void updateFillsDetailsOfTheStoredPlace() throws Exception {
		// The event as stored (file or database) already holds a place id
		events().getItemAt(3).getRecord().getGeoData().setPlaceId("pl-old-city-hotel");
		select(3);
		Ui.answer("Yes");
		click(Ui.form().getLocationTab(), "btnUpdateAssoc");
		assertEquals(dialogs(), "Association confirmed!", Ui.message());
		assertEquals("Old City Hotel|400 Arch St|PA|19106|lodging|-300|39.952400,-75.147000", String.join("|",
				text("txtStore"), text("txtAddress"), text("txtState"), text("txtZip"), text("txtLocationType"),
				text("txtUtcOffset"), text("txtGeocodeLatLng")));
	}

	@Test
	public void searchListsNearbyPlacesAndAssignSetsTheChosenOne() throws Exception {
		select(2);
		Object search = Ui.form().getNearbyTab();
		type(search, "radius", "500");
		type(search, "keyword", "coffee");
		click(search, "btnSearch");
		assertEquals(dialogs(), "Search processing complete!", Ui.message());
		assertEquals(2, matches().getModel().getSize());
		assertTrue(matches().getModel().getElementAt(0).toString().startsWith("Bean There Coffee"));
		assertTrue(matches().getModel().getElementAt(1).toString().startsWith("Corner Coffee House"));

		// Picking the second match and Assign copies its name, place id and coordinates into
		// Details and switches back to tab 0.
		Ui.run(() -> matches().setSelectedIndex(1));
		click(search, "btnSetAssoc");
		assertEquals(dialogs(), "Assigned new association to event", Ui.message());
		assertEquals(0, Ui.form().getTabbedPane().getSelectedIndex());
		assertEquals("Corner Coffee House|pl-corner-coffee|39.951800,-75.166000",
				String.join("|", text("txtStore"), text("txtPlaceId"), text("txtGeocodeLatLng")));
	}

	@Test
	public void setEndTimeIsNextTimeLessTravelTime() throws Exception {
		select(2);
		click(Ui.form().getMenu(), "miSetEndTime");
		assertTrue(dialogs(), Ui.message().startsWith("End time set: "));
		EventRecordDisplayItem first = events().getItemAt(2);
		long duration = first.getDistance().getDuration();
		// The walk between the first two events is about 1552 m, with 5 m allowed.
		assertTrue("about 1.55 km: " + first.getDistance(), Math.abs(first.getDistance().getDistance() - 1552) < 5);
		assertTrue(duration > 1);
		// End time = the next event's time minus the travel time. For example, a duration of 600 s
		// gives 1700003600000 - 600000 = 1700003000000.
		assertEquals(1700003600000L - duration * 1000, first.getRecord().getMobileData().getEndTime().getTime());
	}

	/** Set End Time reads the origin and destination addresses of the distance answer. */
	@Test
	public void distanceAddressesWithAStoreOrWithoutZipAreRead() {
		// Comma-separated parts: the store first when present, and state and zip split from one
		// part; parts that are missing come back as empty strings.
		assertEquals("Bean There Coffee|1401 Market St|Philadelphia|PA|19102|US",
				parts(GeocodeRecord.parseAddress("Bean There Coffee, 1401 Market St, Philadelphia, PA 19102, US")));
		assertEquals("|1401 Market St|Philadelphia|PA||US", parts(GeocodeRecord.parseAddress("1401 Market St, Philadelphia, PA, US")));
	}

	static String parts(GeocodeRecord gr) {
		return String.join("|", gr.getStore(), gr.getAddress(), gr.getCity(), gr.getState(), gr.getZip(), gr.getCountry());
	}

	@Test
	public void serviceStatusesReachTheUser() throws Exception {
		select(2);
		Ui.answer("Yes");
		// The service's INVALID_REQUEST status reaches the user as IOException text in a dialog,
		// and the message line reports the empty list.
		click(Ui.form().getLocationTab(), "btnGeocode");
		assertEquals("List empty, geocode failed", Ui.message());
		assertTrue(dialogs(), dialogs().contains("Failed to geocode - java.io.IOException: "
				+ "Last Request did not work, RC=INVALID_REQUEST"));

		Object search = Ui.form().getNearbyTab();
		type(search, "keyword", "no such place");
		click(search, "btnSearch");
		assertEquals("List empty, geocode failed", Ui.message());
		assertTrue(dialogs(), dialogs().contains("RC=ZERO_RESULTS"));

		// A place id that the service does not find returns NOT_FOUND through the update path.
		events().getItemAt(4).getRecord().getGeoData().setPlaceId("pl-closed-long-ago");
		select(4);
		Ui.answer("Yes");
		click(Ui.form().getLocationTab(), "btnUpdateAssoc");
		assertTrue(dialogs(), dialogs().contains("Failed to update association - java.io.IOException: "
				+ "Last Request did not work, RC=NOT_FOUND"));
	}

	@Test
	public void mistakesAreReported() throws Exception {
		// The last event has no next event to measure to, so the end time stays null.
		select(4);
		click(Ui.form().getMenu(), "miSetEndTime");
		assertTrue(dialogs(), dialogs().contains("Cannot assign end time - last record!"));
		assertEquals(null, events().getItemAt(4).getRecord().getMobileData().getEndTime());

		select(2);
		Object search = Ui.form().getNearbyTab();
		type(search, "keyword", "coffee");
		click(search, "btnSearch");
		Ui.run(() -> matches().setSelectedIndex(0));
		// Moving to another event after picking a match leaves Assign with nothing selected, and
		// the place id stays empty.
		select(3);
		Ui.dialogs.clear();
		click(search, "btnSetAssoc");
		assertEquals("No association selected!", dialogs());
		assertEquals("", text("txtPlaceId"));
	}
}
