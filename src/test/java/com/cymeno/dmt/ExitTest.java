/*
 * Checks File > Exit: while the form is marked changed, closing asks first, and answering No keeps
 * the window and the edits. Confirming disconnects the database, disposes the frame and calls
 * System.exit(0), which a temporary SecurityManager turns into an exception so the test can check
 * the status.
 */
package com.cymeno.dmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.WindowEvent;
import java.security.Permission;

import javax.swing.JFrame;

import org.junit.Test;

/** File > Exit: asks first when something is unsaved, then disconnects and ends. */
public class ExitTest {
	@Test
	public void exitAsksWhenChangedAndEndsWhenConfirmed() throws Exception {
		Ui.start();
		JFrame frame = Ui.form().getFrame();
		// The form is marked changed so that closing has to ask before it ends.
		Ui.run(() -> Ui.form().setChanged(true));
		Ui.answer("No");
		Ui.run(() -> Ui.form().closeProgram());
		assertTrue(Ui.dialogs.toString(), Ui.dialogs.get(Ui.dialogs.size() - 1).contains("All changes will be lost. Continue?"));
		assertTrue("No keeps the window open", frame.isDisplayable());
		assertTrue("and the event edits marked", Ui.form().isEventChanged());
		Ui.answer("No");
		// Closing the window asks the same question, and No again keeps the edits.
		Ui.run(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		assertTrue(Ui.form().isEventChanged());

		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Throws instead of exiting and carries the status in the message, so the catch
				// block can check for 0.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Ui.answer("Yes", "Yes");
			Ui.run(() -> Ui.form().closeProgram());
			fail("the program did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally, so later code can exit normally even if the assertion fails.
			System.setSecurityManager(null);
		}
		assertFalse(DmtController.getDb().isConnected());
		assertFalse(frame.isDisplayable());
	}
}
