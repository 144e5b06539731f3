/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.util;

import java.io.File;
import java.util.Comparator;

/** Orders files by their names. */
public class FilenameComparator implements Comparator<File> {
	public int compare(File f1, File f2) {
		return f1.getName().compareTo(f2.getName());
	}
}
