package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenuItem;

import org.junit.Test;

import com.cymeno.dmt.util.DmtProperties;

/** Start with the database down: the error is reported once and the window opens disconnected. */
public class StartDbDownTest {
	@Test
	public void startsDisconnectedWithOneError() throws Exception {
		DmtProperties.getProperty("db.port");
		DmtProperties.DMT_PROPERTIES.setProperty("db.port", "1");
		DmtController controller = Ui.start();
		long errors = Ui.dialogs.stream().filter(d -> d.contains("Failed to connect to db")).count();
		assertEquals(Ui.dialogs.toString(), 1, errors);
		assertTrue(Ui.form().getFrame().isShowing());
		assertFalse(DmtController.getDb().isConnected());
		JMenuItem connect = (JMenuItem) Ui.field(Ui.form().getMenu(), "miDbConnect");
		assertEquals("Connect", connect.getText());
		Ui.run(() -> connect.doClick());
		assertTrue(Ui.dialogs.toString(), Ui.dialogs.get(Ui.dialogs.size() - 1).contains("Failed to Connect to the database"));
		assertFalse(controller == null);
	}
}
