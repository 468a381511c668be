package com.cymeno.dmt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.cymeno.dmt.ui.EventForm;

/**
 * Test helper: runs a user action on the Swing thread as the program does, and answers the modal
 * dialogs it opens from a queue of answers (a button label, a File for a file chooser, or
 * "text:..." for a text prompt). Dialogs left without an answer get "OK" or "No".
 */
public final class Ui {
	/**
	 * The test thread polls this queue while dialogs open on the Swing thread.
	 */
	public static final ConcurrentLinkedQueue<Object> answers = new ConcurrentLinkedQueue<Object>();
	public static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each dialog is answered once even while it stays showing. Weak keys let disposed dialogs
	 * drop out.
	 */
	private static final Map<Window, Boolean> handled = Collections.synchronizedMap(new WeakHashMap<Window, Boolean>());

	private Ui() {
	}

	/** Queues answers for the next dialogs, in order. */
	public static void answer(Object... list) {
		Collections.addAll(answers, list);
	}

	/** Runs the action on the Swing thread and answers dialogs until it returns. */
	public static void run(Runnable action) throws Exception {
		final Throwable[] error = new Throwable[1];
		final boolean[] done = new boolean[1];
		// invokeLater, not invokeAndWait: a modal dialog blocks the action, so this thread must
		// stay free to answer it.
		SwingUtilities.invokeLater(() -> {
			try {
				action.run();
			} catch (Throwable t) {
				error[0] = t;
			} finally {
				// Locked on both sides, so the flag set on the Swing thread is seen by the polling
				// thread.
				synchronized (done) {
					done[0] = true;
				}
			}
		});
		// Gives up after 60 s and lists the dialogs seen, which usually shows the one nobody
		// answered.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			synchronized (done) {
				if (done[0]) {
					break;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("action did not finish; dialogs: " + dialogs);
			}
			answerDialogs();
			Thread.sleep(50);
		}
		// Runs everything the action queued, such as the clicks on dialogs, before returning.
		SwingUtilities.invokeAndWait(() -> { });
		// Checked exceptions are rethrown as they are. Errors and other throwables become
		// AssertionError.
		if (error[0] instanceof Exception) {
			throw (Exception) error[0];
		} else if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}

	private static void answerDialogs() {
		for (Window w : Window.getWindows()) {
			if (!(w instanceof JDialog) || !w.isShowing() || handled.containsKey(w)) {
				continue;
			}
			handled.put(w, true);
			// Each dialog uses up one answer, even if its label matches no button. An empty queue
			// gives null.
			final Object answer = answers.poll();
			final JFileChooser chooser = find(w, JFileChooser.class);
			if (chooser != null) {
				dialogs.add("chooser: " + ((JDialog) w).getTitle());
				// Chooser calls run on the Swing thread. Any answer that is not a File cancels the
				// chooser.
				SwingUtilities.invokeLater(() -> {
					if (answer instanceof File) {
						chooser.setSelectedFile((File) answer);
						chooser.approveSelection();
					} else {
						chooser.cancelSelection();
					}
				});
				continue;
			}
			StringBuilder text = new StringBuilder();
			collectLabels(w, text);
			dialogs.add(text.toString().trim());
			String label = (answer == null) ? null : answer.toString();
			if (label != null && label.startsWith("text:")) {
				// "text:" is 5 characters, so "text:abc" types "abc" and then clicks OK.
				final String typed = label.substring(5);
				final JTextField field = find(w, JTextField.class);
				SwingUtilities.invokeLater(() -> field.setText(typed));
				label = "OK";
			}
			AbstractButton button = findButton(w, label);
			// If the answer matches no button, OK is clicked, then No.
			if (button == null) {
				button = findButton(w, "OK");
			}
			if (button == null) {
				button = findButton(w, "No");
			}
			final AbstractButton click = button;
			SwingUtilities.invokeLater(() -> click.doClick());
		}
	}

	private static void collectLabels(Component c, StringBuilder sb) {
		if (c instanceof JLabel && ((JLabel) c).getText() != null) {
			// Strips HTML tags, e.g. "<html>A<br>B</html>" gives "AB".
			sb.append(((JLabel) c).getText().replaceAll("<[^>]*>", "")).append(' ');
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				collectLabels(child, sb);
			}
		}
	}

	private static AbstractButton findButton(Component c, String text) {
		if (text == null) {
			return null;
		}
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
			return (AbstractButton) c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				AbstractButton b = findButton(child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** The first component of the given class inside c, depth first. */
	public static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The value of a private field, for reading the form's widgets as a user would see them. */
	public static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** The text of the form's message line. */
	public static String message() throws Exception {
		return ((JLabel) field(form(), "msgLabel")).getText();
	}

	public static EventForm form() {
		return DmtController.getDisplay();
	}

	/** Starts the program as main() does, once per test JVM, answering its dialogs. */
	public static DmtController start() throws Exception {
		// Initialize and display run in one action, so dialogs raised at start are answered too.
		run(() -> {
			DmtController.getInstance().initialize();
			DmtController.getInstance().display();
		});
		return DmtController.getInstance();
	}

	/** Empties the test database's tables. */
	public static void clearDb() throws Exception {
		// Tables are truncated together. RESTART IDENTITY makes generated ids start from 1 again.
		sql("truncate trips, events, event_types, event_subtypes restart identity");
	}

	/** Runs SQL against the test database. */
	public static void sql(String sql) throws Exception {
		// The CYMENO_TEST_DB environment variable names the database on the local server.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/"
				+ System.getenv("CYMENO_TEST_DB"), "cymeno", "cymeno"); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}
}
