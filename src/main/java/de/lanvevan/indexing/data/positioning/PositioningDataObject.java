package de.lanvevan.indexing.data.positioning;

import de.lanvevan.indexing.data.MedicoDataObject;

/**
 * Implementation of data objects that have a position.
 *  
 */
public interface PositioningDataObject  extends MedicoDataObject
{
	/**
	 * Implementations decide whether the position is actually stored.
	 */
	public double getPosition();
	public void setPosition(double position);
}
