/*
 * Stand-in for the outside ir.utils library, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package ir.utils;

import java.io.File;

/** Describes a file in one line. */
public class FileInfo {
	public static String getInfo(File file) {
		return "'" + file.getPath() + "' (" + (file.exists() ? file.length() + " bytes" : "does not exist") + ")";
	}
}
