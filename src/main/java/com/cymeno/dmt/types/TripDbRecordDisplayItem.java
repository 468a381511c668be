package com.cymeno.dmt.types;

/**
 * Wraps a trip record for display in a combo box, using the record's display
 * string as the item text.
 *
 */
public class TripDbRecordDisplayItem {

  private TripDbRecord record;

  public TripDbRecordDisplayItem(TripDbRecord record) {
    this.record = record;
  }

  public TripDbRecord getRecord() {
    return record;
  }

  @Override
  public String toString() {
    // Throws NullPointerException if the wrapper was built with a null record.
    return record.getDisplayString();
  }

}
