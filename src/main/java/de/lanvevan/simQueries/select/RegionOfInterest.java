package de.lanvevan.simQueries.select;

import de.lanvevan.indexing.data.volume.IMGVolume;

/**
 * A region of interest within a volume; its primary key is its ROI_ID in the database, -1
 * before it is stored.
 */
public abstract class RegionOfInterest {
	/**
	 * -1 until stored; generated features copy it as their ROI id.
	 */
	private int primaryKey = -1;
	protected IMGVolume parentVolume;

	public int getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(int primaryKey) {
		this.primaryKey = primaryKey;
	}

	/** the volume this region lies in */
	public IMGVolume getParentVolume() {
		return parentVolume;
	}
}
