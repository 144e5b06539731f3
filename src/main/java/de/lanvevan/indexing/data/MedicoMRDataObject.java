package de.lanvevan.indexing.data;

import dm.data.DataObject;
import dm.data.MRObjects.MRDataObject;

/**
 * Implementation of MRDataObjects for medical applications.
 * 
 *  
 */
public class MedicoMRDataObject<T extends DataObject> extends MRDataObject<T> implements MedicoDataObject
{

	private static final long serialVersionUID = 3828351602398717175L;
	private int roiID;
	private int volID;

	/**
	 * Instantiates a new medico mr data object.
	 * 
	 * @param primaryKey
	 *            the primary key
	 * @param representations
	 *            the representations
	 */
	public MedicoMRDataObject(String primaryKey, T[] representations)
	{
		// The superclass takes the representations first and the key second, the reverse of this
		// constructor's parameter order.
		super(representations, primaryKey);
		// -1 marks both ids as unassigned, the same convention MedicoFeatureVector uses.
		roiID = -1;
		volID = -1;
	}

	/**
	 * Instantiates a new medico mr data object.
	 * 
	 * @param primaryKey
	 *            the primary key
	 * @param representations
	 *            the representations
	 * @param volID
	 *            the vol id
	 * @param roiID
	 *            the roi id
	 */
	public MedicoMRDataObject(String primaryKey, T[] representations, int volID,
			int roiID)
	{
		// The caller's ids are stored unchecked, so negative values other than -1 are kept as they
		// are.
		super(representations, primaryKey);
		this.roiID = roiID;
		this.volID = volID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanvevan.indexing.data.MedicoDataObject#getROIID()
	 */
	public int getROIID()
	{
		return roiID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanvevan.indexing.data.MedicoDataObject#getVolumeID()
	 */
	public int getVolumeID()
	{
		return volID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanvevan.indexing.data.MedicoDataObject#setRoiID(int)
	 */
	public void setRoiID(int rid)
	{
		roiID = rid;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanvevan.indexing.data.MedicoDataObject#setVolumeID(int)
	 */
	public void setVolumeID(int vid)
	{
		volID = vid;
	}
}
