/*
 * Loads a properties file from the config folder under the CYMENO_HOME environment variable once,
 * caches it in a public static field and serves string and integer lookups from it. The
 * one-argument getProperty expands ${VAR} and $VAR references from the environment, while the
 * two-argument form returns raw text with no expansion. getProperties compiles the pattern that
 * substituteEnvironment needs, so it must run first; getProperty keeps that order.
 */
package com.cymeno.dmt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DmtProperties {
	/**
	 * Null when CYMENO_HOME is unset, which makes CONFIG_FILE start with the text "null".
	 */
	public static final String HOME_DIR = System.getenv("CYMENO_HOME");
	public static final String CONFIG_FILE = HOME_DIR + File.separator + "config" + File.separator + "cymeno.properties";
	
	public static Properties DMT_PROPERTIES = null;
	
	private static Pattern p;
	
	private static Properties getProperties() {
		if(DMT_PROPERTIES != null)
			return DMT_PROPERTIES;
		
		InputStream input = null;
	 
		try {
	 
			// The Properties object is cached before the file opens, so after a failed load it
			// stays empty and later calls do not retry; lookups then give "" or the default.
			DMT_PROPERTIES = new Properties();
			input = new FileInputStream(CONFIG_FILE);
			
			// load a properties file
			DMT_PROPERTIES.load(input);
	 
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		// Group 1 captures a braced name and group 2 a bare one.
		p = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");
		
		return DMT_PROPERTIES;
	}
	public static String getProperty(String name) {
		String text = getProperties().getProperty(name);
		if(text == null || text.isEmpty())
			return "";
		
		return substituteEnvironment(text);
	}
	public static String getProperty(String name, String defValue) {
		return getProperties().getProperty(name, defValue);
	}
	public static int getIntProperty(String name, int defValue) {
		String text = getProperty(name);
		if(text.isEmpty())
			return defValue;
		// Text that is not an integer after substitution throws NumberFormatException rather than
		// falling back to defValue.
		return Integer.parseInt(text);
	}
	// Replaces ${VAR} and $VAR with the values of environment variables
	private static String substituteEnvironment(String text) {
		if(text == null)
			return null;
		Matcher m = p.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
		    // For "${HOME}/x" group 1 is "HOME"; for "$USER" group 1 is null and group 2 is
		    // "USER".
		    String name = m.group(1) == null ? m.group(2) : m.group(1);
		    String value = System.getenv(name);
		    // Unset variables become empty, so "$NOPE/logs" yields "/logs".
		    value = (value == null || value.isEmpty()) ? "" : value;
		    // Quoting keeps any $ or \ in the value literal.
		    m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
