package com.cymeno.dmt.ui;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.file.TripFileManager;
import com.cymeno.dmt.util.LogTranslator;

import java.awt.GridLayout;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A simple dialog used to display the combo box of edits for the user to
 * select or enter a new name if desired.
 * <p>
 * Can be controlled externally so that the user must make a selection, verify
 * corrections, and / or valid entry.</p>
 *
 * @param <T> the type of object in the combo box
 */
class ComboDialog<T> {

  // class constant fields
  public static final String TAG = ComboDialog.class.getSimpleName();
  public static final LogTranslator Log = new LogTranslator(TAG);

  // local class fields
  private String key;

  private JPanel panel;
  private JComboBox<T> combo1 = null;
  private JComboBox<T> combo2 = null;
  private JTextField text = null;

  private String userResponse;
  private T select1, select2;
  private boolean cancelled;

  /** Constructs a dialog for a given combo box.  Nothing is
    displayed until showComboDialog is called.
   * @param target label (key) for text and combo box
   * @param item the existing combo box items (used to filter out the generic first entries)
   */
  public ComboDialog(String target, JComboBox<T> item) {

    Log.t(TAG, "ComboDialog( " + target +", " + item.getItemCount() + " )");

    key = target;

    panel = new JPanel();
    panel.setLayout(new GridLayout(0, 2));

    JLabel clabel = new JLabel("Current " + target);
    JLabel nlabel = new JLabel("New " + target);

    combo1 = new JComboBox<T>();
    text = new JTextField(20);

    // skip the first two items that have special meanings
    for(int i = 2; i < item.getItemCount(); i++) {
      Log.d(TAG, "Adding " + item.getItemAt(i));
      combo1.addItem(item.getItemAt(i));
    }
    // If the source selection is index 0 or 1, this gives a negative index and setSelectedIndex
    // throws IllegalArgumentException.
    combo1.setSelectedIndex(item.getSelectedIndex() - 2);

    panel.add(clabel); panel.add(combo1);
    panel.add(nlabel); panel.add(text);
  }

  /** Constructs a two event selection dialog for a given combo box.  Nothing is
    displayed until showComboDialog is called.
   * @param item the existing combo box items (used to filter out the generic first entries)
   */
  public ComboDialog(JComboBox<T> item) {

    Log.t(TAG, "ComboDialog( " + item.getItemCount() + " )");

    key = "Event";

    panel = new JPanel();
    panel.setLayout(new GridLayout(0, 2));

    JLabel clabel = new JLabel("First " + key);
    JLabel nlabel = new JLabel("Second " + key);

    combo1 = new JComboBox<T>();
    combo2 = new JComboBox<T>();

    // skip the first two items that have special meanings
    for(int i = 2; i < item.getItemCount(); i++) {
      Log.d(TAG, "Adding " + item.getItemAt(i));
      combo1.addItem(item.getItemAt(i));
      combo2.addItem(item.getItemAt(i));
    }
    // Selects the last copied item. For example, 7 source items give 5 copies, and index 4 equals
    // 7 - 3. With only the two special items nothing is copied and nothing is selected.
    if(combo1.getItemCount() > 0) {
      combo1.setSelectedIndex(0);
      combo2.setSelectedIndex(item.getItemCount() - 3);
    }

    panel.add(clabel); panel.add(combo1);
    panel.add(nlabel); panel.add(combo2);
  }

   /**
   * Displays the combo box dialog and waits for the user to click Cancel or OK
   * before returning.
   * <p>
   * Returns true if the user clicked on the OK button and the selection is
   * valid.  If new text is entered, the method insures it is unique (E.G. the
   * item is not already in the combo box).  If not, false is returned and the
   * reason is available from getReason.</p>
   * <p>
   * After returning from the method, the values selected and entered should
   * be captured and applied as required, or for a cancel, nothing is done.</p>
   * <p>
   * With a text entry box one combo box is available, while two boxes allow
   * selecting a pair of entries.</p>
   *
   * @param frame parent frame, used as the modal location
   * @return true if OK clicked, false otherwise
   */
  public boolean showComboDialog(JFrame frame) {

    String[] options = {"OK", "Cancel"};
    int option = JOptionPane.showOptionDialog(frame, panel, "The title",
                                              JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null,
                                              options, options[1]);

    // Closing the window returns CLOSED_OPTION (-1), which counts as a cancel like index 1.
    cancelled = option != 0;
    boolean okResponse = option == 0;

    // set the appropriate object(s) according to the action
    if(okResponse) {

      int count = setSelectFields();

      // A count of 1 with a text field means the rename form, so the entry is validated. Two
      // selections pass unchecked.
      if(count == 1 && text != null)
        okResponse = validateEntry();
      else if(count != 2) {
        Log.d(TAG, "must select two items");
        okResponse = false;
      }
    }

    return okResponse;
  }

  /**
   * Validates the user entry, insuring that the new item (case sensitive)
   * does not exist in the combo.
   * <p>
   * Trips are also checked against existing trip files.</p>
   *
   * @return true if a valid entry (unique), false otherwise
   */
  private boolean validateEntry() {

    Log.t(TAG, "validateEntry()");

    // first insure that the value is not already in the combo
    userResponse = text.getText();

    for(int i = 0; i < combo1.getItemCount(); i++) {

      Log.d(TAG, "Comparing '" + userResponse + "' to '" +
                      combo1.getItemAt(i) + "'.");

      // The check is case sensitive against each item's toString. On a match, userResponse is
      // replaced by the reason text.
      if(userResponse.equals(combo1.getItemAt(i).toString())) {
        userResponse = key + " already exists in DB";
        return false;
      }
    }

    // for trips exclude existing trip files as well
    if(key.equals("Trip")) {
      Log.d(TAG, "Checking against files...");
      try {
        ArrayList<String> trips = TripFileManager.getAvailableTrips();

        for(String s : trips) {

          Log.d(TAG, "Comparing '" + userResponse + "' to '" + s + "'");

          if(userResponse.equals(s)) {
              userResponse = key + " has a mobile data file";
              return false;
            }
        }
      }
      catch(IOException e) {
        // If the trip file list cannot be read, the entry is still accepted after reporting the
        // error.
        DmtController.setError(TAG, "Could not obtain trip list to verify, caution!");
      }
    }

    return true;
  }

  /**
   * Sets the select fields if the OK option was selected.
   * <p>
   * A null object is allowed for most lists, e.g. the remove field could be
   * set to null.</p>
   * <p>
   * The cancel option does not clear or change anything.</p>
   *
   * @return the number of objects set
   */
  private int setSelectFields() {

    // The unchecked cast is sound because combo1 holds only T items. The result is null when
    // nothing is selected.
    select1 = (T) combo1.getSelectedItem();

    if(combo2 == null)  // text entry is present instead
      return 1;
    else {
      select2 = (T) combo2.getSelectedItem();
      // Empty combos (no items to pick) set nothing
      return (select2 == null) ? 0 : 2;
    }
  }

  /* ***************************************************************************
   * Public accessor methods
   * **************************************************************************/
  /**
   * Returns true if the dialog was cancelled by the user.
   *
   * @return cancel state
   */
  public boolean isCancelled() {
    return cancelled;
  }

  /**
   * Returns the reason the entry was rejected (a new name already exists), or
   * the entered text otherwise.
   *
   * @return reason for rejection or the entered text
   */
  public String getReason() {
    // Returns the same field as getUserText. After a rejected entry both give the reason, not the
    // typed text.
    return userResponse;
  }

  /**
   * Returns the entered String from the user.
   *
   * @return user String input
   */
  public String getUserText() {
    return userResponse;
  }

  /**
   * Returns the first selected object.
   *
   * @return first selected object
   */
  public T getSelect1() {
    return select1;
  }

  /**
   * Returns the second selected object.
   *
   * @return second selected object
   */
  public T getSelect2() {
    return select2;
  }

}
