/*
 * Converts between an Image with a MetaIO header and an IMGVolume, in both directions.
 * convert2IMGVolume reads identifiers, the element data path, spacing and intensity range from the
 * header entries, widens unsigned byte voxels to shorts, and stores the element type as the
 * volume's input format. convert2Image reads that input format back to decide whether voxels are
 * written as shorts or narrowed to bytes. A header without a series instance UID is treated as a
 * mask, whose identifiers come from the referenced entries. main loads two files and round-trips
 * each one through both methods, printing what comes out.
 */
package de.lanvevan.indexing.data.volume;

import de.lanvevan.engines.ImageQueryEngine;
import de.lanvevan.util.Image;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** 
 * just to directly see the content of an created IMGVolume.mhd file with:
 * volume = new IMGVolume("xyz.mhd");
 */
public class VolumeConverter
{
	
	/**
	 * Converts an image with MetaIO header into an IMGVolume.
	 */
	public static IMGVolume convert2IMGVolume(Image image)
	{
		// ------ extract properties ------
		Map<String,String> properties = image.getMetaIO().m_Entries; 
		
		// When this entry is absent, the block before the volume is built treats the image as a
		// mask.
		String volumeLabel = properties.get("DCM_SeriesInstanceUID"); // may indicate a segmentation file
		String studyLabel = properties.get("DCM_StudyInstanceUID");
		String patientID = properties.get("DCM_PatientID");
		String accession = properties.get("DCM_AccessionNumber");
		String imgFile = properties.get("ElementDataFile");
		// The base directory is joined to the file name by plain string concatenation, with no
		// separator added.
		if (imgFile != null)
			imgFile = ImageQueryEngine.getVolumeBaseDirectory() + imgFile;
		
		// ------------------------------------------------------------
		
		int[] dim = image.getDimension(); // [0] -> x (dim_0), [1] -> y (dim_1), [2] -> z (dim_2)
		// Every axis must hold at least one voxel, so a dimension such as [512, 512, 0] is
		// rejected.
		if (dim[0] <= 0 || dim[1] <= 0 || dim[2] <= 0)
			throw new IllegalArgumentException("dimensions must be positive; are "+Arrays.toString(dim));

		double[] offset = image.getOrigin();
		
		// spacing
		double[] spacing;
		// ElementSpacing must be present. It is split on single whitespace characters, so "0.7 0.7
		// 5.0" gives three tokens, extra tokens after the third are ignored, and a doubled space
		// produces an empty token that fails to parse.
		String paramString = properties.get("ElementSpacing");
		String[] paramS = paramString.split("\\s");
		if(paramS.length < 3)
			throw new IllegalArgumentException("parameter 'ElementSpacing' in MetaIO of input image must have 3 dimensions");
		else {
			spacing = new double[]{
				Double.parseDouble(paramS[0]),
				Double.parseDouble(paramS[1]),
				Double.parseDouble(paramS[2])};
		}
		if (spacing[0] <= 0 || spacing[1] <= 0 || spacing[2] <= 0)
			throw new IllegalArgumentException("spacing must be positive; is "+Arrays.toString(spacing));

		// intensity range
		short[] intensityRange;
		// IntensityRange needs exactly two tokens, each within the short range; for example "-1024
		// 3071" becomes {-1024, 3071}.
		paramString = properties.get("IntensityRange");
		paramS = paramString.split("\\s");
		if (paramS.length != 2)
			throw new IllegalArgumentException("IntensityRange must have 2 entries: '<from> <to>'");
		intensityRange = new short[]{Short.parseShort(paramS[0]), Short.parseShort(paramS[1])};
		
		// transform matrix
		String transformMatrix = properties.get("TransformMatrix");

		// voxels; input format MET_USHORT = unsigned short, MET_UCHAR = unsigned byte
		short[][] voxels;
		int inputFormat;
		
		
		// MET_USHORT data is taken as returned by getShortData, with no conversion per voxel.
		if (image.getMetaIO().getElementType().equals("MET_USHORT")) { 
			voxels = image.getShortData();
			inputFormat = IMGVolume.MET_USHORT;
		}
		else if (image.getMetaIO().getElementType().equals("MET_UCHAR")) {
			voxels = new short[dim[2]][];
			byte[][] voxelsBytes = image.getByteData();
			if (voxelsBytes.length != dim[2])
				throw new IllegalArgumentException("Illegal input dimension: '"+voxelsBytes.length+"'; expecting '"+dim[2]+"'");
			
			// Each slice must hold width*height entries; for a 512 by 512 image that is 262144
			// entries.
			for (int i=0; i<voxels.length; i++) {
				voxels[i] = new short[dim[0]*dim[1]];
				if (voxelsBytes[i].length != voxels[i].length)
					throw new IllegalArgumentException("Illegal input dimension of slice "+i+": '"+voxelsBytes[i].length+"'; expecting '"+voxels[i].length+"'");
				
				// Masking with 0xFF removes the sign, so the byte -1 becomes 255 and every value
				// stays in 0..255.
				for (int j=0; j<voxelsBytes[i].length; j++)
					voxels[i][j] = (short)(voxelsBytes[i][j] & 0xFF);	// unsigned char
			}
			inputFormat = IMGVolume.MET_UCHAR;
		}
		else {
			throw new IllegalArgumentException("Element data type '"+image.getMetaIO().getElementType()+"' unknown");
		}
		
		boolean isMask = false;
		// For masks, the volume, study and patient fields come from the Referenced_ entries, and
		// the accession is set to the patient id.
		if (volumeLabel == null) { 
			isMask = true;
			volumeLabel = properties.get("Referenced_SeriesInstanceUID");
			studyLabel = properties.get("Referenced_StudyInstanceUID");
			patientID = properties.get("Referenced_PatientID");
			accession = patientID;
		}
		
		// create volume
		IMGVolume volume = new IMGVolume(-1, volumeLabel, studyLabel, patientID, accession, imgFile, dim[2], dim[0], dim[1],
				spacing, offset, transformMatrix, intensityRange, voxels, null);
		volume.setInputFormat(inputFormat);
		if (image.getFilePath() != null)
			volume.setFilename(image.getFilePath());
		
		// Organ and OrganObject are read only when the image is a mask.
		if (isMask) {
			volume.setMask(isMask);
			volume.setOrgan(properties.get("Organ"), properties.get("OrganObject"));
		}
		
		return volume;
	}
	
	
	public static Image convert2Image(IMGVolume volume)
	{
		// properties
		Image image;
		Map<String,String> properties = new HashMap<String,String>();
		// Each property key and value is cast to String, so any entry that is not a String throws
		// ClassCastException.
		Iterator<Map.Entry<Object,Object>> iterator = volume.getProperties().entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Object, Object> property = iterator.next();
			properties.put((String)property.getKey(), (String)property.getValue());
		}
		
		// The input format set in convert2IMGVolume decides the output type: MET_USHORT gives
		// shorts, MET_UCHAR gives bytes.
		if (volume.getInputFormat() == IMGVolume.MET_USHORT)
			image = new Image(volume.getVoxels(), properties);
		
		// otherwise store as unsigned char (there is some correction necessary, because java does not support unsigned types)
		else if (volume.getInputFormat() == IMGVolume.MET_UCHAR) {
	
			int[] dimension = volume.getDimension();
			
			byte[][] voxels = new byte[dimension[2]][];
			short[][] tmpVoxels = volume.getVoxels();
			
			for (int i=0; i<voxels.length; i++) {
				voxels[i] = new byte[dimension[0]*dimension[1]];
				if (tmpVoxels[i].length != voxels[i].length)
					throw new IllegalArgumentException("Illegal input dimension of slice "+i+": '"+tmpVoxels[i].length+"'; expecting '"+voxels[i].length+"'");
				
				// The narrowing cast keeps the low 8 bits, so 255 becomes the byte -1;
				// convert2IMGVolume masks that back to 255.
				for (int j=0; j<tmpVoxels[i].length; j++)
					voxels[i][j] = (byte)tmpVoxels[i][j];
			}
			
			image = new Image(voxels, properties);
		}
		else
			throw new IllegalArgumentException("Element data type '"+volume.getInputFormat()+"' unknown");
		
		// When this path is not null, convert2IMGVolume copies it back as the volume's filename,
		// so it survives a round trip.
		image.setFilePath(volume.getFilename());
		
		return image;
	}
	

	/**
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException 
	{
		// Each file is loaded, converted to an Image and back, and its header entries, dimensions,
		// offset and null checks on byte and short data are printed.
		String filename = "S:/data/medico/SegmentBsp/Volume/PATIENT0001_20000101_Thorax_Abd__5.0__B31f_4.mhd";
		
		IMGVolume volume = new IMGVolume(filename);
		System.out.println("loaded volume : "+volume.toString());
		Image image = convert2Image(volume);
		System.out.println("image: "+image.getMetaIO().m_Entries.toString());
		System.out.println("type: "+image.getMetaIO().getElementType()+", file: "+image.getFileName()+", dim: "+
				Arrays.toString(image.getDimension())+", offset: "+Arrays.toString(image.getOrigin()));
		System.out.println("null test: bytes "+(image.getByteData() == null)+", short "+(image.getShortData() == null));
		
		IMGVolume volumeConv = convert2IMGVolume(image);
		System.out.println("loaded volume : "+volumeConv.toString());
		// Indexing getVoxels()[0] assumes the converted volume has at least one slice.
		System.out.println("voxels dim: "+volumeConv.getVoxels().length+", "+volumeConv.getVoxels()[0].length);
		

		filename = "S:/data/medico/SegmentBsp/Segmentations/PATIENT0001_20000101_Thorax_Abd__5.0__B31f_4_KidneyRight [Mesh].mhd";
		
		volume = new IMGVolume(filename);
		System.out.println("loaded volume : "+volume.toString());
		image = convert2Image(volume);
		System.out.println("image: "+image.getMetaIO().m_Entries.toString());
		System.out.println("type: "+image.getMetaIO().getElementType()+", file: "+image.getFileName()+", dim: "+
				Arrays.toString(image.getDimension())+", offset: "+Arrays.toString(image.getOrigin()));
		System.out.println("null test: bytes "+(image.getByteData() == null)+", short "+(image.getShortData() == null));
		
		volumeConv = convert2IMGVolume(image);
		System.out.println("loaded volume : "+volumeConv.toString());
		System.out.println("voxels dim: "+volumeConv.getVoxels().length+", "+volumeConv.getVoxels()[0].length);
		
	}

}
