package com.cymeno.dmt.util;

public class ConversionUtilities {
	/**
	 * @return - documents directory (always empty)
	 */
	public static String getDocumentsDirectory() {
	    // Callers get an empty string here, never a filesystem path.
	    return "";
	}
	/**
	 * @return State of External Storage
	 */
	public static String getStorageState() {
	    return "MOUNTED";
	}
}
