package de.lanvevan.indexing.data.volume;

import dm.data.DataObject;

import java.awt.Image;
import java.util.NoSuchElementException;

/**
 * Placeholder volume that only holds a primary key and the volume and ROI
 * ids; it contains no image data.
 */

public class DummyVolume implements DataVolume {

	private static final long serialVersionUID = 3526936356368534925L;

	private String vKey;
	private int volumeKey;
	private int roiKey;

	/**
	 * Creates a new dummy volume. The volume id is parsed from the primary key.
	 * 
	 * @param vKey
	 *            primary key of this volume
	 */

	public DummyVolume(String vKey) {
		this.vKey = vKey;

		if (vKey == null) {
			volumeKey = -1;
		} else {
			// The key must be a decimal integer string; any other string throws
			// NumberFormatException, while null gives -1.
			volumeKey = Integer.parseInt(vKey);
		}
		roiKey = -1;
	}

	public DummyVolume(int vKey, int roiKey) {

		// The primary key is the decimal string of the volume id, so 42 gives the key "42".
		this.vKey = vKey+"";
		this.volumeKey = vKey;
		this.roiKey = roiKey;
	}
	// ///////////////////////////////////////

	public void gc() {

	}

	public int[] getDimension() {
		// This volume holds no image data, so every image accessor returns null or 0.
		return null;
	}

	public String getFilename() {
		return null;
	}

	public short[] getIntensityRange() {
		return null;
	}

	public double[] getOffset() {
		return null;
	}

	public Image getSlice(int i) throws NoSuchElementException {
		return null;
	}

	public double[] getSpacing() {
		return null;
	}

	public short getVoxel(int[] xyz) {
		return 0;
	}

	public int[] getVoxelCoordinates(double[] point) {
		return null;
	}

	public short[][] getVoxels() {
		return null;
	}

	// ///////////////////////////////////////

	/**
	 * Note: equality is currently not defined for this data_object type.
	 * 
	 * @param d
	 * @return false
	 */
	public boolean equal(DataObject d) {
		return false;
	}

	/**
	 * Currently not supported
	 */
	public int getClassNr() {
		return 0;
	}

	/**
	 * Returns the ID (primary key) of this volume.
	 * 
	 * @return Returns the VolumeKey.
	 */
	public String getPrimaryKey() {
		return vKey;
	}

	public double getWeight() {
		// The weight is always 0, because setWeight discards its argument.
		return 0;
	}

	/**
	 * Sets the ID (primary_key) of this volume.
	 * 
	 * @param vKey
	 *            The volume key to set.
	 */
	public void setPrimaryKey(String vKey) {
		this.vKey = vKey;
	}

	public void setWeight(double w) {

	}

	public int getROIID() {
		return roiKey;
	}

	public int getVolumeID() {
		return volumeKey;
	}

	public void setRoiID(int rid) {
		roiKey = rid;
	}

	public void setVolumeID(int vid) {
		volumeKey = vid;
	}

}
