package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;

import java.awt.Robot;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The main window's keys, pressed on the keyboard while a field of the open trip has the focus. */
public class KeysTest {
	static Robot robot;

	static String press(int key) throws Exception {
		robot.keyPress(key);
		robot.keyRelease(key);
		robot.waitForIdle();
		SwingUtilities.invokeAndWait(() -> { });
		return Ui.form().getSelectedEvent().getDescription();
	}

	@Test
	public void arrowsMoveThroughEventsAndEnterSaves() throws Exception {
		AnalyzeTest.openDayTrip();
		robot = new Robot();
		JTextField date = (JTextField) Ui.field(Ui.form(), "txtDate");
		Ui.run(() -> date.requestFocusInWindow());
		robot.waitForIdle();
		assertEquals("Fly out", press(KeyEvent.VK_DOWN));
		assertEquals("Cabin", press(KeyEvent.VK_RIGHT));
		assertEquals("Rink", press(KeyEvent.VK_DOWN));
		assertEquals("Cabin", press(KeyEvent.VK_UP));
		assertEquals("Fly out", press(KeyEvent.VK_LEFT));
		assertEquals("Up on the first event stays", "Fly out", press(KeyEvent.VK_UP));
		int[] saves = new int[1];
		Ui.form().getSaveButton().addActionListener(e -> saves[0]++);
		press(KeyEvent.VK_ENTER);
		assertEquals("Enter presses Save", 1, saves[0]);
	}
}
