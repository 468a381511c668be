package com.cymeno.dmt.ui;

import com.cymeno.dmt.DmtController;
import com.cymeno.dmt.types.EventRecordDisplayItem;
import com.cymeno.dmt.util.LogTranslator;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * The Analysis form lets the user select an analysis action to run:
 * <ol>
 * <li> Update the durations. </li>
 * <li> Generate the statistics. </li>
 * <li> Generate the gap statistics between two selected events. </li>
 * </ol>
 *
 */
public class AnalysisForm extends JFrame {

  // class constant reference fields
  public static final String TAG = AnalysisForm.class.getSimpleName();
  public static final LogTranslator Log = new LogTranslator(TAG);

  private static final long serialVersionUID = 2954091012552735067L;

  private ButtonGroup rgAction;
  private JButton btnOK, btnCancel;

  private static final String UPDATE_DURATION = "Update Duration";
  private static final String ANALYZE = "Analyze";
  private static final String GAP_STATS = "Gap Statistics";

  /**
   * Static, so every form instance shares the controller. Each constructor call reassigns it from
   * getInstance().
   */
  private static DmtController controller;

  /**
   * The class constructor builds the analysis options form.
   * <p>
   * The form requires an analysis selection.</p>
   */
  public AnalysisForm() {

    super("Analysis Wizard");

    Log.t(TAG, "AnalysisForm()");

    controller = DmtController.getInstance();
    
    initializeComponents();
    // Closing the window goes through close(), so the controller is notified.
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    this.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    });

    return;
  }

  /**
   * Displays the generated form.
   */
  public void display() {

    Log.t(TAG, "display()");

    this.setVisible(true);
    return;
  }

  /**
   * Closes the form, notifying the controller before disposing of it.
   */
  public void close() {

    Log.t(TAG, "close()");

    controller.closeForm(this);
    this.dispose();

    return;
  }

  /* ***************************************************************************
   * Initialization methods
   * **************************************************************************/
  /**
   * Setup the GUI with the action radio buttons and the OK / Cancel buttons.
   */
  private void initializeComponents() {

    Log.t(TAG, "initializeComponents()");

    Container c = getContentPane();

    // create the radio button group
    rgAction = new ButtonGroup();
    // The same strings are used as radio button text and as switch labels. Renaming one side makes
    // the action fall into the default branch.
    String[] actionList = {UPDATE_DURATION, ANALYZE, GAP_STATS};

    // create the panel for the action options
    JPanel actionPanel = new JPanel();
    actionPanel.setLayout(new GridLayout(0, 1));
    actionPanel.setOpaque(true);
    actionPanel.setBorder(BorderFactory.createTitledBorder("Select Action"));

    // create each radio button item
    ActionRadioHandler handler = new ActionRadioHandler(this);
    JRadioButton radio;

    for(String text : actionList) {

      radio = new JRadioButton(text);
      actionPanel.add(radio);
      rgAction.add(radio);
    }

    // create the panel for the action buttons
    JPanel buttonPanel = new JPanel();

    btnOK = new JButton("OK");
    btnCancel = new JButton("Cancel");

    // assign the event handler and add to panel
    btnOK.addActionListener(handler);
    btnCancel.addActionListener(handler);

    buttonPanel.add(btnOK);
    buttonPanel.add(btnCancel);

    // add both panels to the frame and display
    c.add(actionPanel, BorderLayout.CENTER);
    c.add(buttonPanel, BorderLayout.SOUTH);

    this.pack();
    return;
  }

  /* ***************************************************************************
   * Event Handler method - buttons
   * **************************************************************************/
  /**
   * Generic event handler for the action buttons -- OK or Cancel.  For the
   * Cancel button the form is simply closed.  For the OK button, the selected
   * action is run through the controller and the form is closed.
   */
  class ActionRadioHandler implements ActionListener {

    private JFrame frame;

    /**
     * Creates the handler for the given form.
     *
     * @param frame the analysis form
     */
    public ActionRadioHandler(JFrame frame) {
      this.frame = frame;
    }

    /**
     * Event handler for the action (OK and Cancel) buttons clicked on the UI.
     * <p>
     * Identify the button clicked (OK or Cancel) and process accordingly.</p>
     *
     * @param e generic action event object
     */
    @Override
    public void actionPerformed(ActionEvent e) {

      Log.t(TAG, "actionPerformed( " + e + " )");

      JButton button = (JButton) e.getSource();

      // The two buttons are told apart by their text, so this string must match the label set on
      // btnCancel.
      if(button.getText().equals("Cancel")) {
        AnalysisForm.this.close();
        return;
      }

      // get and validate the selected action
      String action = getSelectedRadioButton(AnalysisForm.this.rgAction);

      // No radio button starts selected, so pressing OK first reports an error and leaves the form
      // open.
      if(action == null) {
        DmtController.setError(TAG, "No action selected!");
        return;
      }
      else
        Log.d(TAG, "Action: " + action);

      // run the selected action
      switch(action) {

        case UPDATE_DURATION:
          controller.updateDurations();
          AnalysisForm.this.close();
          return;

        case ANALYZE:
          controller.generateStatistics();
          AnalysisForm.this.close();
          return;

        case GAP_STATS:
          ComboDialog<EventRecordDisplayItem> cd;
          // The dialog copies the display's event combo without its first two entries.
          cd = new ComboDialog<EventRecordDisplayItem>(DmtController.getDisplay().getEventCombo());
          // Statistics run only when OK is pressed with both selections present. The form closes
          // whether or not they run.
          if(cd.showComboDialog(frame))
            controller.generateGapStatistics(cd.getSelect1().getRecord(),
                                             cd.getSelect2().getRecord());
          AnalysisForm.this.close();
          return;

        default:
          // The form stays open so the user can pick again.
          DmtController.setError(TAG, "Unrecognized action - " + action);
          return;
      }
    }

    /**
     * Returns the text of the selected radio button.
     *
     * @param buttonGroup ButtonGroup object
     * @return buttonText text of the selected radio button, or null if none
     */
    private String getSelectedRadioButton(ButtonGroup buttonGroup) {

      // Returns the first selected button found. A ButtonGroup allows at most one.
      for(Enumeration<AbstractButton> buttons = buttonGroup.getElements(); buttons.hasMoreElements();) {
        AbstractButton button = buttons.nextElement();

        if(button.isSelected()) {
          return button.getText();
        }
      }
      return null;
    }

  }
}
