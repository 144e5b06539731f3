package de.lanvevan.simQueries;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.volume.DataVolume;
import de.lanvevan.simQueries.select.RegionOfInterest;

import java.util.List;

/**
 * What a similarity query is about: a volume, optionally a region of interest within it, the
 * names of the feature types that matter and the query's features.
 */
public class QueryContext {
	/** the volume queried */
	public DataVolume queryImage;
	/** the region of interest within queryImage; null for the whole volume */
	public RegionOfInterest regionOfInterest;
	/** the names of the feature types (and feature tables) of the query */
	public List<String> relevantFeatures;
	/** the query's features */
	public MedicoDataObject queryObject;

	/**
	 * Whole-volume query: regionOfInterest stays null.
	 */
	public QueryContext(DataVolume queryImage) {
		this.queryImage = queryImage;
	}

	/**
	 * The volume is the ROI's parent; roi must not be null, as its parent is read at once.
	 */
	public QueryContext(RegionOfInterest roi) {
		this.queryImage = roi.getParentVolume();
		this.regionOfInterest = roi;
	}
}
