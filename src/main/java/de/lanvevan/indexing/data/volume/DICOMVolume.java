package de.lanvevan.indexing.data.volume;

import dm.data.DataObject;
import dm.util.FilenameComparator;

import ij.measure.Calibration;
import ij.plugin.DICOM;

import ir.utils.FileInfo;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Volume read from a directory of DICOM files, one file per slice.
 */
public class DICOMVolume implements DataVolume
{

	private static final long serialVersionUID = -3885943776517820727L;

	private String filename;

	private int width;
	private int height;
	private int size;

	private File[] files;

	private DICOM dicom = new DICOM();

	private short[][] voxels;
	private int currentSlice = -1;

	private String key = null;
	private int classNr = 0;
	/**
	 * The alias describing the class, can either be the path from base dir to
	 * class properties, or the exact filename if it is in the same dir.
	 * "./rootnode_of_subtree/subtreenode//somenode/../classificationproperties.xml"
	 * 
	 * The <i> rootnode_of_subtree </i> is actually not necessary to describe
	 * the classalias, but it makes interpretation of the alias easier.
	 */
	String classAlias = null;

	private double weight = 1.0;

	/**
	 * @param filename
	 *            name of the volume (directory of dcm files)
	 * @throws IOException
	 *             opening the volume
	 * @throws IllegalArgumentException
	 *             if directory does not exist or is empty
	 */
	public DICOMVolume(String filename) throws IOException
	{
		this.filename = filename;

		// listFiles returns null for a path that is not a directory, and an empty array for an
		// empty directory; both cases are rejected just below.
		files = new File(this.filename).listFiles();
		if (files == null || files.length == 0)
			throw new IllegalArgumentException(new File(filename).isDirectory() ? "Directory '"
					+ filename + "' is empty"
					: "'" + filename + "' is no directory");

		
		// Sorting by filename fixes the order of the slices, so index i in getSlice and getVoxel
		// always refers to the same file.
		Arrays.sort(files, new FilenameComparator());
		// Only the first file is opened here; width, height and calibration are read from it and
		// assumed to hold for every slice.
		dicom.open(files[0].getAbsolutePath());
		// A width of 0 is the only failure signal checked after open.
		if (dicom.getWidth() == 0)
			throw new IOException("error opening file " + FileInfo.getInfo(files[0]));

		width = dicom.getWidth();
		height = dicom.getHeight();
		size = files.length;
		currentSlice = 0;
		// The key is the Series Instance UID (0020,000E) from the first file's DICOM header,
		// without the padding around it; the result is null if that tag is missing.
		key = dicom.getStringProperty("0020,000E");
		if (key != null)
			key = key.trim();
	}

	/**
	 * Note: equality is currently not defined for this feature vector type.
	 * 
	 * @param d
	 * @return false 
	 */
	public boolean equals(DataObject d) {return false;}
	/**
	 * Because equals always returns false, this also always returns false, even when d is this
	 * same object.
	 */
	public boolean equal(DataObject d) {return equals(d);}
	public String getPrimaryKey()
	{
		return key;
	}
	public double getWeight()
	{
		return weight;
	}
	public void setPrimaryKey(String newId) {
		key = newId;
	}
	public void setWeight(double w) {
		weight = w;
	}
	
	/** classnumber
	 */
	public int getClassNr()
	{
		return classNr;
	}

	public void setClassNr(int c)
	{
		classNr = c;
	}

	
	/**
	 * @return filename of the DICOM - *directory*
	 */
	public String getFilename() {return filename;}

	public String toString() {return "DICOM Volume: dim = "+Arrays.toString(getDimension())
	  + "\n              spacing = "+ Arrays.toString(getSpacing())
	  + "\n              offset = "+ Arrays.toString(getOffset())
	  + "\n    File: "+filename
	  + "\n    class: "+classNr;}

	public int[] getDimension()
	{
		return new int[] { width, height, size };
	}

	public double[] getOffset()
	{
		// The calibration comes from whichever file the shared dicom reader opened last, not
		// always from the first slice.
		Calibration cal = dicom.getCalibration();
		return new double[]{cal.xOrigin, cal.yOrigin, cal.zOrigin};
	}

	public double[] getSpacing()
	{
		Calibration cal = dicom.getCalibration();
		return new double[]{cal.pixelWidth, cal.pixelHeight, cal.pixelDepth};
	}

	public Image getSlice(int i) throws NoSuchElementException
	{
		// The valid slice range is 0 to size-1; for example, 40 files give [0,39].
		if (i < 0 || i > size - 1)
			throw new NoSuchElementException("Slice number must be in [0," + (size - 1) + "]");

		dicom.open(files[i].getAbsolutePath());
		if (dicom.getWidth() == 0)
			throw new NoSuchElementException("DICOM file " + files[i] + " seems to be empty");

		// currentSlice is assigned here but never read.
		currentSlice = i;
		return dicom.getImage();
	}

	public void gc()
	{
		// Only the cached voxel array is released; the file list and the metadata are kept, so
		// getVoxels can load the pixels again.
		voxels = null;
	}

	public short getVoxel(int[] xyz)
	{
		if (xyz.length != 3)
			throw new IllegalArgumentException("This voxel must be of length ");

		// The cache is indexed as [z][y*width+x]; with width 512, voxel (3,2,z) is at position
		// 1027 of slice z.
		if (voxels != null)
			return voxels[xyz[2]][xyz[1] * width + xyz[0]];
		else
		{
			// Without the cache, each call re-opens the slice file, which is costly when done per
			// voxel.
			dicom.open(files[xyz[2]].getAbsolutePath());
			if (dicom.getWidth() == 0)
				throw new NoSuchElementException("DICOM file " + files[xyz[2]]
						+ " seems to be empty");

			// The pixel value is narrowed to short, so values outside the short range wrap around.
			return (short) dicom.getProcessor().getPixelValue(xyz[0], xyz[1]);
		}
	}

	public int[] getVoxelCoordinates(double[] point) {throw new UnsupportedOperationException();}
	
	public short[][] getVoxels()
	{
		// Every slice is loaded on the first call and kept until gc() is called.
		if (voxels == null)
		{
			voxels = new short[size][];
			for (int i = 0; i < files.length; i++)
			{
				dicom.open(files[i].getAbsolutePath());
				if (dicom.getWidth() == 0)
					throw new NoSuchElementException("DICOM file " + files[i]
							+ " seems to be empty");

				// This cast assumes each slice is 16-bit; any other pixel type throws
				// ClassCastException.
				voxels[i] = (short[]) dicom.getProcessor().getPixels();
			}

		}
		return voxels;
	}

	// range of the last opened slice
	public short[] getIntensityRange() {
		// Min and max are recomputed on the processor of the last file the shared reader opened.
		dicom.getProcessor().resetMinAndMax();
		return new short[]{(short)dicom.getProcessor().getMin(), (short)dicom.getProcessor().getMax()};
	}
	
	/**
	 * These volumes carry no volume or ROI id; every accessor and mutator throws.
	 */
	public int getROIID() {throw new UnsupportedOperationException();}
	public int getVolumeID() {throw new UnsupportedOperationException();}
	public void setRoiID(int rid) {throw new UnsupportedOperationException();}
	public void setVolumeID(int vid) {throw new UnsupportedOperationException();}
}
