/*
 * Wraps one JFileChooser so callers can set the selection mode, hidden-file visibility and
 * extension filters, show the dialog, and then read the chosen file. The setters must be called
 * before display(), and the file is stored only when the user approves the dialog.
 */
package com.cymeno.dmt.ui;

import com.cymeno.dmt.util.DmtUtils;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * FileSelectionTool.java:<br>
 *    A tool for displaying a GUI file selector and retrieving the 
 *    selection.  The object can be used for selecting files
 *    or directories.
 */
public class FileSelectionTool {

   private JFileChooser chsFile;
   /**
    * Last approved selection; it is null until display() first returns true and is left unchanged
    * when a later dialog is cancelled.
    */
   private File file = null;
   
   public FileSelectionTool() {
      chsFile = new JFileChooser();
   }

   public void setFilesOnly() {
      chsFile.setFileSelectionMode(JFileChooser.FILES_ONLY);
   }
   
   public void setDirsOnly() {
      chsFile.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
   }
   
   /**
    * setFileHidingEnabled(true) hides hidden files, so it gets the opposite of showHidden.
    */
   public void setShowHiddenFiles(boolean showHidden) {
      chsFile.setFileHidingEnabled(!showHidden);
   }
   
   /**
    * Adds the filter to the chooser's list and makes it active, so calling several filter setters
    * leaves all of them selectable, with the last one chosen.
    */
   public void setFilter(FileFilter filter) {
      chsFile.addChoosableFileFilter(filter);
      chsFile.setFileFilter(filter);
   }
   
   public void setImageFilter() {
      setFilter(new CustomFileChooserFilter());
   }
   
   public void setSqlFilter() {
      List<String> sqlList = new ArrayList<String>();
      sqlList.add(DmtUtils.sql);
      setFilter(new CustomFileChooserFilter(sqlList));
   }
   
   public void setCsvFilter() {
      List<String> list = new ArrayList<String>();
      list.add(DmtUtils.csv);
      setFilter(new CustomFileChooserFilter(list));
   }
   
   public void setBmkFilter() {
      List<String> list = new ArrayList<String>();
      list.add(DmtUtils.bmk);
      setFilter(new CustomFileChooserFilter(list));
   }
   
   /**
    * Builds one filter that accepts either extension, rather than two separate filter entries.
    */
   public void setBmkCsvFilter() {
      List<String> list = new ArrayList<String>();
      list.add(DmtUtils.csv);
      list.add(DmtUtils.bmk);
      setFilter(new CustomFileChooserFilter(list));
   }
   
   public void setExcelFilter() {
      List<String> list = new ArrayList<String>();
      list.add(DmtUtils.xlsx);
      list.add(DmtUtils.xls);
      list.add(DmtUtils.ods);
      setFilter(new CustomFileChooserFilter(list));
   }
   
   /**
    * A null or empty title shows the standard Open dialog; any other title is passed to showDialog
    * as the approve button text. The method returns true only on APPROVE_OPTION.
    */
   public boolean display(Component bindElement, String title) {
      int retval;
      if ((title == null) || (title.equals(""))) {
         retval = chsFile.showOpenDialog(bindElement);
      } else {
         retval = chsFile.showDialog(bindElement, title);
      }
      
      System.out.println("RETVAL: " + retval + " (EXPECT: " + JFileChooser.APPROVE_OPTION + ")");
      if (retval == JFileChooser.APPROVE_OPTION) {
         file = chsFile.getSelectedFile();
         System.out.println("File: " + file.getAbsolutePath());
         return true;
      } else {
         return false;
      }
   }
   
   public File getFile() {
      return file;
   }
   
   public JFileChooser getFileChooser() {
      return chsFile;
   }
}
