package de.lanvevan.indexing.data;

import dm.data.DataObject;

/**
 * A data object that can contain MEDICO specific information
 * like the volume an roi this object belongs to.
 *  
 */
public interface MedicoDataObject extends DataObject
{
	/**
	 * Both ids are plain ints; the implementations shown use -1 when an id has not been assigned.
	 */
	public int getVolumeID();
	public int getROIID();
	
	public void setVolumeID(int volID);
	public void setRoiID(int roiID);
}
