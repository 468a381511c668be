package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.cymeno.dmt.util.DmtProperties;

/** Started with the database down, a trip file still opens and lists its events. */
public class OpenDisconnectedTest {
	@Test
	public void fileOpensWithoutTheDatabase() throws Exception {
		DmtProperties.getProperty("db.port");
		// Port 1 makes the connection fail. The property is read first, so any loading it triggers
		// cannot undo the override.
		DmtProperties.DMT_PROPERTIES.setProperty("db.port", "1");
		Ui.start();
		// CYMENO_HOME must be set in the environment.
		File csv = new File(System.getenv("CYMENO_HOME"), "offline.csv");
		Files.write(csv.toPath(), ("Coast\n" + DbJobsTest.HOME).getBytes());
		DbJobsTest.open(csv);
		assertEquals("NEW: Coast", DbJobsTest.shown("cbTrip"));
		assertEquals("Home;", DbJobsTest.items("cbEvent"));
	}
}
