package de.lanvevan.indexing.data;

import dm.data.featureVector.FeatureVector;

/**
 * A MedicoFeatureVector is a feature vector that also contains
 * references to region of interests an volumes, the vector
 * belongs to. This is useful for adding global feature vectors etc.
 * 
 *  
 */
public class MedicoFeatureVector extends FeatureVector implements MedicoDataObject
{

	private static final long serialVersionUID = 3828351602398717175L;
	
	private int volID;
	private int roiID;
	
	/**
	 * Instantiates a new medico feature vector.
	 * 
	 * @param id
	 *            the id
	 * @param data
	 *            the data
	 */
	public MedicoFeatureVector(String id, double[] data)
	{
		super(id, data);
		// -1 marks the ROI and volume ids as unassigned until the setters or the four-argument
		// constructor supply real ids.
		roiID = -1;
		volID = -1;
	}

	/**
	 * Instantiates a new medico feature vector.
	 * 
	 * @param id
	 *            the id
	 * @param data
	 *            the data
	 * @param volID
	 *            the vol id
	 * @param roiID
	 *            the roi id
	 */
	public MedicoFeatureVector(String id, double[] data, int volID, int roiID)
	{
		// Unlike the two-argument constructor, the ids are taken as given, and no range check is
		// made.
		super(id, data);
		this.roiID = roiID;
		this.volID = volID;
	}

	/**
	 * Instantiates a new medico feature vector.
	 * 
	 * @param mfv
	 *            the mfv
	 */
	public MedicoFeatureVector(MedicoFeatureVector mfv)
	{
		// The ids are copied along with the base vector, so the copy refers to the same volume and
		// ROI as the source.
		super(mfv);
		roiID = mfv.roiID;
		volID = mfv.volID;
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
	public void setRoiID(int roiID)
	{
		this.roiID = roiID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.lanvevan.indexing.data.MedicoDataObject#setVolumeID(int)
	 */
	public void setVolumeID(int volID)
	{
		this.volID = volID;
	}
	
}
