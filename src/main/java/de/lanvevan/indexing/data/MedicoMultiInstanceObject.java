package de.lanvevan.indexing.data;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;

import java.util.Collection;

/**
 * Implementation of MultiInstanceObjects for medical applications.
 * 
 *  
 */
public class MedicoMultiInstanceObject<T extends DataObject> extends
		MultiInstanceObject<T> implements MedicoDataObject
{

	private static final long serialVersionUID = 3828351602398717175L;
	private int roiID;
	private int volID;

	/**
	 * Instantiates a new medico mi data object.
	 * 
	 * @param primaryKey
	 *            the primary key
	 * @param inst
	 *            the inst
	 */
	public MedicoMultiInstanceObject(String primaryKey, Collection<T> inst)
	{
		// The superclass takes the instances first and the key second, the reverse of this
		// constructor's parameter order.
		super(inst, primaryKey);
		roiID = -1;
		volID = -1;
	}

	/**
	 * Instantiates a new medico mi data object.
	 * 
	 * @param primaryKey
	 *            the primary key
	 * @param inst
	 *            the inst
	 * @param volID
	 *            the vol id
	 * @param roiID
	 *            the roi id
	 */
	public MedicoMultiInstanceObject(String primaryKey, Collection<T> inst, int volID,
			int roiID)
	{
		super(inst, primaryKey);
		this.roiID = roiID;
		this.volID = volID;
	}

	public MedicoMultiInstanceObject(MedicoMultiInstanceObject<T> mio)
	{
		// The copy is built from the source's instances() and primary key, so its contents depend
		// on what instances() returns.
		super(mio.instances(), mio.getPrimaryKey());
		this.roiID = mio.roiID;
		this.volID = mio.volID;
	}

	/**
	 * Neither instances nor a key are passed to the superclass here, and both ids start as -1,
	 * meaning unassigned.
	 */
	public MedicoMultiInstanceObject()
	{
		roiID = -1;
		volID = -1;
	}

	/**
	 * The argument order is volume id, then ROI id, while the fields are assigned in the other
	 * order.
	 */
	public MedicoMultiInstanceObject(int vid, int rid)
	{
		this.roiID = rid;
		this.volID = vid;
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
