/*
 * Presses real keys through java.awt.Robot on the main window and checks which event is selected
 * after each press. With focus in the date field, arrow keys step through events and Enter presses
 * Save. In the combo, the first Down opens its list, and left and right arrows step the selection.
 * In the notes area, the keys edit text and leave the stored rows unchanged.
 */
package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The main window's keys, pressed on the keyboard: one press, one action. */
public class KeysTest {
	static Robot robot;

	/**
	 * Waits for the AWT queue to go idle and then flushes the Swing queue once more, so the
	 * selection is read only after the key has been handled.
	 */
	static String press(int key) throws Exception {
		robot.keyPress(key);
		robot.keyRelease(key);
		robot.waitForIdle();
		SwingUtilities.invokeAndWait(() -> { });
		return Ui.form().getSelectedEvent().getDescription();
	}

	static void focus(String field) throws Exception {
		Component c = (Component) Ui.field(Ui.form(), field);
		Ui.run(() -> c.requestFocusInWindow());
		robot.waitForIdle();
	}

	@Test
	public void keysMoveThroughEventsUnlessTheFieldUsesThem() throws Exception {
		AnalyzeTest.openDayTrip();
		robot = new Robot();
		// A one-element array, so that the listener lambda can count clicks on Save.
		int[] saves = new int[1];
		Ui.form().getSaveButton().addActionListener(e -> saves[0]++);
		focus("txtDate");
		assertEquals("Fly out", press(KeyEvent.VK_DOWN));
		assertEquals("Cabin", press(KeyEvent.VK_DOWN));
		assertEquals("Fly out", press(KeyEvent.VK_UP));
		assertEquals("Up on the first event stays", "Fly out", press(KeyEvent.VK_UP));

		focus("cbEvent");
		assertEquals("the combo's first Down opens its list", "Fly out", press(KeyEvent.VK_DOWN));
		assertEquals("the combo moves one event", "Cabin", press(KeyEvent.VK_DOWN));
		// Escape closes the popup that the first Down opened.
		press(KeyEvent.VK_ESCAPE);
		assertEquals("Rink", press(KeyEvent.VK_RIGHT));
		assertEquals("Cabin", press(KeyEvent.VK_LEFT));

		// A snapshot of the events table; Enter in Notes must not save, so the table must still
		// match it afterwards.
		String stored = DbJobsTest.query("select * from events order by event_id");
		JTextArea notes = (JTextArea) Ui.field(Ui.form(), "txtNotes");
		focus("txtNotes");
		assertEquals("Cabin", press(KeyEvent.VK_LEFT));
		assertEquals("Cabin", press(KeyEvent.VK_ENTER));
		assertTrue("Enter in Notes starts a line", notes.getText().contains("\n"));
		assertEquals(0, saves[0]);
		assertEquals(stored, DbJobsTest.query("select * from events order by event_id"));

		focus("txtDate");
		press(KeyEvent.VK_ENTER);
		assertEquals("Enter in the date field presses Save", 1, saves[0]);
	}
}
