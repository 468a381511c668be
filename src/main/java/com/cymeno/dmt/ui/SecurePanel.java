package com.cymeno.dmt.ui;

import com.cymeno.dmt.util.LogTranslator;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * SecurePanel.java:<br>
 *   Displays a JPasswordField in an OK/Cancel dialog.<br>
 * 
 * The proper usage is to simply create an instance and then call display()
 *    which will block until a response is returned.<br>
 *    
 *    <ul><li>public boolean display() - prompts for the password and returns true if
 *          entered, false otherwise.</li></ul>
 */
public class SecurePanel extends JPanel {
   public static final String TAG = SecurePanel.class.getSimpleName();
   public static final LogTranslator Log = new LogTranslator(TAG);
   
   private static final long serialVersionUID = 6876219668980031306L;

   private String        title;
   private JPasswordField sField;
   private boolean       initialFocus;
   
   /**
    * The password field defaults to 14 columns wide.
    */
   public SecurePanel(String title, String label) {
      this(title, label, 14);
   }
   
   public SecurePanel(String title, String label, int length) {
      super(new FlowLayout());
      
      this.title = title;
      add(new JLabel(label));
      
      sField = new JPasswordField(length);
      add(sField);
   }

   /**
    * Requests focus on the password field only the first time it is called, so focus is not pulled
    * back later.
    */
   void gainedFocus() {
      if (!initialFocus) {
         initialFocus = true;
         sField.requestFocusInWindow();
      }
   }
   
   /**
    * Blocks until the dialog closes. Only OK returns true; Cancel and closing the window both
    * return false.
    */
   public boolean display() {
      // Prompt for a password and confirmation
      int retVal = JOptionPane.showConfirmDialog(null, this,
            title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
      if (retVal == JOptionPane.OK_OPTION) {
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Prompt for a passcode and return the result.
    * 
    * @return a String passcode, or null if cancelled
    */
   public String promptOkCancelSecure() {
      Log.t(TAG, "promptOkCancelSecure()");
      
      // Prompt for a password and confirmation
      boolean retVal = display();
      if (retVal) {
         // The char array from the field is copied into a String and not cleared afterwards.
         return new String(sField.getPassword());
      } else {
         return null;
      }
      
   }
}
