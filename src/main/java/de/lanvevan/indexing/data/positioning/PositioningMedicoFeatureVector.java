package de.lanvevan.indexing.data.positioning;

import de.lanvevan.indexing.data.MedicoFeatureVector;

/**
 * Extension of a medico feature vector for features with a position.
 * The position is currently not stored.
 *  
 */
public class PositioningMedicoFeatureVector extends MedicoFeatureVector implements PositioningDataObject{

	/**
	 * @param id
	 * @param data
	 * @param vID
	 * @param rID
	 * @param position
	 */
	public PositioningMedicoFeatureVector(String id, double[] data, int vID,
			int rID, double position) {
		// The position argument is dropped, so getPosition never reflects it.
		super(id, data, vID, rID);
	}

	/*
	 * (non-Javadoc)
	 * @see de.lanvevan.indexing.data.positioning.PositioningDataObject#getPosition()
	 */
	public double getPosition() {
		// This always returns 0, whatever position was passed to the constructor or to
		// setPosition.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see de.lanvevan.indexing.data.positioning.PositioningDataObject#setPosition(double)
	 */
	public void setPosition(double position) {
		
	}

}
