package com.cymeno.dmt;

import java.util.ArrayList;

/**
 * Common interface for DMT List-type objects
 *
 * @param <T> The data element of the class
 */
public interface DmtListType<T> {
	
	/**
	 * Implementations hold the given list directly; callers such as mergeFileAndDbLists change
	 * lists in place.
	 */
	void setList(ArrayList<T> list);
	
	ArrayList<T> getList();
	
	int getItemCount();
	
	T getFirstRecord();
	
	T getLastRecord();
	
	String generateCsvString();
}
