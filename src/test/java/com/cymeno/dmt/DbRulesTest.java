/*
 * Checks, without starting the window, the rules the Db jobs rest on. A DirtFarmer is built over a
 * two-event CSV in a temporary folder, and its events are compared with records built by event().
 * Together the tests cover matching by place or by time, names with NEW/UPD markers, and how a
 * trip takes its id from its events.
 */
package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cymeno.dmt.types.EventRecord;
import com.cymeno.dmt.types.TripDbRecord;
import com.cymeno.dmt.util.LatLng;
import com.cymeno.shared.types.LocationRecord;

/** The rules the Db jobs rest on: matching file events to stored ones, NEW/UPD markers, trip ids. */
public class DbRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	DirtFarmer open() throws Exception {
		File f = tmp.newFile("rules.csv");
		// The latitude 40.1234567 has seven decimals, so the first test can check that a stored
		// value rounded to six decimals still matches.
		Files.write(f.toPath(), "Rules\n1700000000000,40.1234567,-75.0,Home,\n1700003600000,40.5,-75.5,Beach,\n".getBytes());
		return new DirtFarmer(f);
	}

	static EventRecord event(int id, long time, String latlng) {
		EventRecord er = new EventRecord(id, 1);
		// a record made by the program without a place holds LatLng.EMPTY
		er.setMobileData(new LocationRecord(new Date(time), latlng.isEmpty() ? LatLng.EMPTY : new LatLng(latlng), "x", null));
		return er;
	}

	@Test
	public void fileEventsMatchStoredOnesByValue() throws Exception {
		DirtFarmer dfm = open();
		EventRecord home = dfm.getList().get(0);
		// 40.1234567 rounds to 40.123457, so the stored twin matches by value even though its id
		// is 7 and the file event's id is not.
		assertTrue("stored twin, six decimals", home.matches(event(7, 1700000000000L, "40.123457,-75.000000")));
		assertFalse("another place", home.matches(event(8, 1700000000000L, "40.5,-75.5")));
		EventRecord noPlace = event(0, 5000L, "");
		// Without a place, records match only when their times are equal: 5000 ms matches 5000 ms
		// but not 6000 ms.
		assertTrue("no place: same time", noPlace.matches(event(0, 5000L, "")));
		assertFalse("no place: other time", noPlace.matches(event(0, 6000L, "")));
		// The file manager also matches a placeless record with the file event of the same time,
		// and does not match one from an hour later.
		assertTrue(dfm.getFileManager().matches(home, event(0, 1700000000000L, "")));
		assertFalse(dfm.getFileManager().matches(home, event(0, 1700003600000L, "")));
		LocationRecord sameTime = event(0, 1700000000000L, "").getMobileData();
		assertTrue(home.getMobileData().matches(sameTime));
		assertEquals(home, EventRecord.find(dfm.getList(), sameTime));
	}

	@Test
	public void markersAreNotSavedAndMarkTheTripChanged() throws Exception {
		DirtFarmer dfm = open();
		for (String name : new String[] {"UPD: Home", "NEW: Home"}) {
			EventRecord er = event(0, 1700000000000L, "40.1234567,-75.0");
			er.getMobileData().setName(name);
			// Each marked name still updates Home in place: the list keeps two events, and the
			// stored name drops the marker.
			assertTrue(dfm.updateList(er));
			assertEquals(2, dfm.getList().size());
			assertEquals("Home", dfm.getList().get(0).getMobileData().getName());
		}
		// A marker in a trip's name marks the trip changed, whatever its id is.
		assertTrue(new TripDbRecord(0, "NEW: Coast").isChanged());
		assertTrue(new TripDbRecord(3, "UPD: Coast").isChanged());
		assertFalse(new TripDbRecord(3, "Coast").isChanged());
	}

	@Test
	public void mobileAndLegacyTripsTakeTheirIdFromTheirCommittedEvents() throws Exception {
		File legacy = tmp.newFile("walk.csv");
		// A legacy file: a header row of named columns and one event given as date, start time,
		// zone and location.
		Files.write(legacy.toPath(), "date,start,end,zone,location,store,address,city,state,event,subtype,notes\n2023-11-14,10:00:00,,UTC,Home,,,,,,,x\n".getBytes());
		for (DirtFarmer dfm : new DirtFarmer[] {open(), new DirtFarmer(legacy)}) {
			// Both kinds of file start with trip id 0 and report 9 once every event carries 9.
			assertEquals(0, dfm.getTripId());
			for (EventRecord er : dfm.getList()) {
				er.setTripId(9);
			}
			assertEquals(9, dfm.getTripId());
		}
		assertFalse("file or new trip", TripDbRecord.NEW.isDbDataPresent());
		assertTrue("stored trip", new TripDbRecord(9, "walk").isDbDataPresent());
	}
}
