package de.lanvevan.simQueries.select;

import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.data.volume.NoSuchVolumeException;
import de.lanvevan.indexing.sql.DBRetriever;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A region of interest given by a mask volume file (.mhd/.img): the voxels of the parent
 * volume where the mask is not 0.
 */
public class VolumeMask extends RegionOfInterest {
	private IMGVolume mask;

	/**
	 * Reads the mask and finds its parent volume in the database by the mask's
	 * Referenced_SeriesInstanceUID and Referenced_StudyInstanceUID.
	 * 
	 * @throws NoSuchVolumeException if the parent volume is not stored
	 */
	public VolumeMask(DBRetriever retriever, String file) throws IOException, SQLException, NoSuchVolumeException {
		// The mask is read before the lookup because its header names the parent volume.
		mask = new IMGVolume(file);
		int vKey = retriever.getVolumeKey(mask.getSeriesID(), mask.getStudyID());
		if (vKey == -1)
			throw new NoSuchVolumeException(mask.getSeriesID() + "," + mask.getStudyID());
		setParent(retriever.loadVolume(vKey));
	}

	/**
	 * The given parent is used as is; its series and study are not compared with the mask's.
	 */
	public VolumeMask(IMGVolume parent, String file) throws IOException {
		mask = new IMGVolume(file);
		setParent(parent);
	}

	/**
	 * Sets both the parent and the mask's masked volume, so the region and the mask's display
	 * refer to the same volume.
	 */
	private void setParent(IMGVolume parent) {
		parentVolume = parent;
		mask.setMaskedVolume(parent);
	}

	/** the mask volume; its masked volume is the parent volume */
	public IMGVolume getMask() {
		return mask;
	}

	/** the Organ of the mask's header */
	public String getOrgan() {
		return mask.getOrgan();
	}
}
