package de.lanvevan.simQueries.select;

import de.lanvevan.indexing.sql.DBRetriever;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Properties;

/**
 * One slice of a stored volume, read from a text file: its first line is
 * '#de.lanvevan.simQueries.select.SelectedSlice', then 'key = value' lines name the volume by
 * Referenced_SeriesInstanceUID and Referenced_StudyInstanceUID, and the slice's index by Slice.
 */
public class SelectedSlice extends RegionOfInterest {
	private int slice;

	public static SelectedSlice loadSelectedSlice(String file, DBRetriever retriever) throws IOException, SQLException {
		Properties properties = new Properties();
		// The file is closed even when load throws.
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		String series = properties.getProperty("Referenced_SeriesInstanceUID");
		String study = properties.getProperty("Referenced_StudyInstanceUID");
		// -1 means no stored volume has this series and study.
		int vKey = retriever.getVolumeKey(series, study);
		if (vKey == -1)
			throw new IllegalArgumentException("Volume '" + series + "," + study + "' of selected slice '" + file + "' is not stored");

		SelectedSlice selected = new SelectedSlice();
		selected.parentVolume = retriever.loadVolume(vKey);
		// A missing Slice entry makes getProperty return null and trim throw. The index is checked
		// only when a feature reads the slice.
		selected.slice = Integer.parseInt(properties.getProperty("Slice").trim());
		return selected;
	}

	/** the index of the slice within the parent volume */
	public int getSlice() {
		return slice;
	}
}
