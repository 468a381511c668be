package com.cymeno.dmt.ui;

import com.cymeno.dmt.util.LogTranslator;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Defines a common set of dialogs to standardize the user interface.
 *
 */
public class EventDialogs {

   // class constant fields
  public static final String TAG = EventDialogs.class.getSimpleName();
  public static final LogTranslator Log = new LogTranslator(TAG);

  // class fields
  private JFrame frame;

  /**
   * Only constructor, which sets the frame out of which each dialog opens.
   *
   * @param frame the open source frame
   */
  public EventDialogs(JFrame frame) {
    this.frame = frame;
  }

  /**
   * Dialog with Yes and No buttons, useful for actions that should need positive
   * confirmation.
   *
   * @param query dialog text
   * @param title dialog title
   * @return true if Yes was selected, false otherwise
   */
  public boolean yesNoDialog(String query, String title) {

    Log.t(TAG, "yesNoDialog( " + query + ", " + title +
               " )");

    int option = JOptionPane.showConfirmDialog(frame, query, title, JOptionPane.YES_NO_OPTION,
                                               JOptionPane.QUESTION_MESSAGE);

    // NO and closing the window both return false.
    if(option == JOptionPane.YES_OPTION)
      return true;
    else
      return false;
    }

  /**
   * Text dialog with the default text field width of 64 columns.
   *
   * @param query dialog text
   * @param title dialog title
   * @return the entered text
   */
  public String textDialog(String query, String title) {

    // 64 is only the text field width in columns. It is not a length limit.
    return textDialog(query, title, 64);
  }

  /**
   * Display a dialog with OK and Cancel buttons and a text input field.
   *
   * @param query dialog text
   * @param title dialog title
   * @param length text field width in columns
   * @return the entered text, or null if not confirmed
   */
  public String textDialog(String query, String title, int length) {

    Log.t(TAG, "textDialog( " + query + ", " + title + ", " + length +
               " )");

    JPanel panel = new JPanel();

    JLabel label = new JLabel(query);
    JTextField text = new JTextField(length);

    panel.add(label);
    panel.add(text);

    String[] options = {"OK", "Cancel"};
    int option = JOptionPane.showOptionDialog(frame, panel, title,
                                              JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                                              options, options[1]);

    // Cancel and closing the window return null, which callers must tell apart from an empty
    // entry.
    if(option  == 0)
      return text.getText();
    else
      return null;
  }

  /**
   * Intended only to notify the user. Response is required, but only one
   * option can be selected (the default is "Ok").
   *
   * @param query dialog text
   * @param title dialog title
   * @return true if OK was selected, false otherwise
   */
  public boolean notifyDialog(String query, String title) {

    Log.t(TAG, "notifyDialog( " + query + ", " + title + " )");

    JPanel panel = new JPanel();

    // The HTML wrapper fixes the width at 200 pixels so long messages wrap. The query is inserted
    // unescaped, so any markup in it is rendered.
    JLabel label = new JLabel("<html><body><p style='width: 200px;'>" + query +
                              "</p></body></html>");

    panel.add(label);

    // create a single button instead
    String[] options = {"OK"};
    int option = JOptionPane.showOptionDialog(frame, panel, title,
                                              JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                                              options, options[0]);

    // With only one option, closing the window is the only way to get false.
    if(option  == 0)
      return true;
    else
      return false;
  }
}
