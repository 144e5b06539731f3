package de.lanvevan.engines;

/**
 * Where volume and mask files lie. Both directories come from the system properties
 * {@code volumeBaseDirectory} and {@code maskDirectory}; callers join them to relative file
 * names by plain concatenation, so a set value ends with a separator. Unset, they are empty
 * and file names are taken as given.
 */
public class ImageQueryEngine {

	/**
	 * Read on every call, so a property set later still takes effect; the default "" leaves file
	 * names unchanged.
	 */
	public static String getVolumeBaseDirectory() {
		return System.getProperty("volumeBaseDirectory", "");
	}

	public static String getMaskDirectory() {
		return System.getProperty("maskDirectory", "");
	}
}
