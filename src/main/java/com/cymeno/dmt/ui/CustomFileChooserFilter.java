package com.cymeno.dmt.ui;

import com.cymeno.dmt.util.DmtUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Gives a description string for the custom file chooser extension filter.
 * <p>
 * To default constructor creates the image file types filter.  The custom
 * constructor allows any number of extensions and which are limited to those
 * included in the provided list.</p>
 * <p>
 * The filter by default is "Image Files (.tiff, .jpg, .png, .gif)".  When the
 * generated text is longer than 25 characters, the list of extensions is
 * replaced by their count.</p>
 * <p>
 * Used with the custom file chooser to give the user an idea of which file
 * types the file chooser will accept for opening.  Also tests to insure only
 * these type of files get opened.</p>
 *
 */
class CustomFileChooserFilter extends FileFilter {

  private String filterText = "Image Files (.tiff, .jpg, .png, .gif)";
  private boolean filterTextSet = false;
  private List<String> extensions = new ArrayList<String>();
  /**
   * Matches any extension until a regex is set. chopText compares this by reference to the same
   * literal.
   */
  private String regex = ".*";  // default = match all

  /**
   * Constructs the default Image Type filter, accepting the standard image
   * extensions.
   */
  public CustomFileChooserFilter() {

    // populate the list of extensions to accept
    extensions.add(DmtUtils.jpeg);
    extensions.add(DmtUtils.jpg);
    extensions.add(DmtUtils.gif);
    extensions.add(DmtUtils.tiff);
    extensions.add(DmtUtils.tif);
    extensions.add(DmtUtils.png);

    return;
  }

  /**
   * Constructs the filter using the given regular expression for the file
   * extension(s), E.G., "jpg|gif|test|png" only these four types (OR).
   *
   * @param regex the extension regular expression
   */
  public CustomFileChooserFilter(String regex) {

    filterText = "Matched Files (Any)";

    // No extensions are added here: with an empty list accept() leaves the choice to the regex.
    this.setMatchFilter(regex);

    return;
  }

  /**
   * Constructs the filter with any number of extensions.
   * <p>
   * This constructor is used to filter out only certain file extensions.</p>
   *
   * @param list the list of file extensions to accept
   */
  public CustomFileChooserFilter(List<String> list) {

    // create the default filter
    filterText = "Related Files (";


    for(String item : list) {
      filterText += item + ", ";
      extensions.add(item);
    }

    // Removes the trailing ", ". An empty list gives "Related Fil)".
    filterText = filterText.substring(0, filterText.length()-2);
    filterText += ")";

    this.chopText();

    return;
  }

  /**
   * Sets the filter description text, which is then kept as given.
   *
   * @param text the extension filter description text
   */
  public void setFilterText(String text) {

    filterText = text;
    filterTextSet = true;

    return;
  }

  /**
   * Adds or sets the regular expression to further constrain the file types
   * that are accepted.
   * <p>
   * The description text is then shortened if needed.</p>
   *
   * @param regex the extension regular expression
   */
  public void setMatchFilter(String regex) {

    this.regex = regex;
    this.chopText();

    return;
  }

  /**
   * Replaces the closing parenthesis with the first ten regex characters, then adds "..." if
   * longer. For example, "jpg|gif|test|png" becomes "jpg|gif|te...".
   */
  private void addRegexText() {

    // first chop off end parenthesis for neatness
    filterText = filterText.substring(0, filterText.length()-1);
    filterText += regex.substring(0, Math.min(10, regex.length()));

    if(regex.length() > 10)
      filterText += "...";

    // replace the end parenthesis
    filterText += ")";
  }

  @Override
  public boolean accept(File file) {

    if(file.isDirectory())
      return true;

    // get the file extension
    String extension = DmtUtils.getExtension(file);

    // An extension must be in the list, if there is one, and also match the regex.
    if(extension != null && (extensions.isEmpty() || extensions.contains(extension)))
      return extension.matches(regex);
    else
      return false;
  }

  @Override
  public String getDescription() {
        return filterText;
  }

  private void chopText() {

    // get rid of long, comma separated lists of files
    if(!filterTextSet && filterText.length() > 25) {
      // Keeps the text before '(' and swaps the extension list for a count, for example "Related
      // Files (6 Extensions, )".
      filterText = filterText.substring(0, filterText.indexOf('('));
      filterText += extensions.size() + " Extensions, )";

      // A reference comparison, so only the untouched default literal skips the regex suffix.
      if(regex != ".*")
        addRegexText();
    }
  }

}
