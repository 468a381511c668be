package com.cymeno.dmt;

/**
 * Common interface for DMT data-type objects
 *
 * @param <T> The data element of the class
 */
public interface DmtDataType<T> {
	
	/**
	 * The copy must be independent, so that editing it leaves the source object unchanged.
	 */
	T copy();
	
	boolean matches(T other);
	
	String generateCsvString();
}
