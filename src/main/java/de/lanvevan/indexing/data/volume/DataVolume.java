package de.lanvevan.indexing.data.volume;

import de.lanvevan.indexing.data.MedicoDataObject;

import java.awt.Image;
import java.io.Serializable;
import java.util.NoSuchElementException;

/**
 * DataVolume represents an volumetric image
 * and a related ROI. It can return slices of the voxels
 * and provides other convenient methods for volume
 * access and manipulation.
 * It must be sure, that also instances of this class
 * can be converted to a DataObject.
 *  
 */
public interface DataVolume extends Serializable,MedicoDataObject
{

	/**
	 * Gets a specified slice of the image.
	 * 
	 * @param i
	 *            index of the slice (counting from zero)
	 * @return slice
	 * @throws NoSuchElementException
	 *             if i not in [0,sliceCount-1]
	 */
	Image getSlice(int i) throws NoSuchElementException;

	/**
	 * Gets a voxel selected by crossing of specified slice and specified index
	 * on this slice.
	 * 
	 * @param xyz
	 *            xyz of the voxel
	 * @return number, representing the voxel color / intensity
	 */
	short getVoxel(int[] xyz);

	/**
	 * Gets a two dimensional array of the voxels.
	 */
	short[][] getVoxels();
	/**
	 * Return the volume dimension x = width, y = height, z = depth
	 */
	int[] getDimension();
	/**
	 * Return the resolution along the axes
	 */
	double[] getSpacing();
	/**
	 * Return the offset of the volume
	 */
	double[] getOffset();
	/**
	 * Return the filename (incl. path) of the volume.
	 */
	String getFilename();
	/** transforms a point in the world like the one in an ROI to an voxel (+- 1 voxel) in 
	 * voxelvalues of the volume
	 * @param point
	 * @return return [invalid_coord, invalid_coord, invalid_coord] if point is out of bounds
	 */
	int[]getVoxelCoordinates(double [] point);
	
	/**
	 * Free image volume, keep meta data
	 */
	void gc();
	
	short[] getIntensityRange();
}
