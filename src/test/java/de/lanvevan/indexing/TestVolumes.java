package de.lanvevan.indexing;

import static org.junit.Assert.assertEquals;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.sql.DBConnector;
import de.lanvevan.indexing.sql.DBFiller;

import dm.data.featureVector.EuclidianDistance;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntUnaryOperator;

/** The shipped sample files, small volumes written for a test, and an empty database. */
public class TestVolumes {
	public static final String VOLUME_DIR = "sample/SegmentBsp/Volume/";
	public static final String MASK_DIR = "sample/SegmentBsp/Segmentations/";
	public static final String VOLUME = "PATIENT0001_20000101_Thorax_Abd__5.0__B31f_4.mhd";
	public static final String MASK = "PATIENT0001_20000101_Thorax_Abd__5.0__B31f_4_KidneyRight [Mesh].mhd";
	public static final String SLICE = "PATIENT0001_20000101_Thorax_Abd__5.0__B31f_4_Slice3.txt";
	public static final String SERIES = "1.2.276.0.7230010.3.1.3.1";
	public static final String STUDY = "1.2.276.0.7230010.3.1.2.1";

	/**
	 * Writes dir/name.mhd and .img: a MET_USHORT volume of patient PATIENT0002 whose voxel i
	 * holds voxel(i), with offset (-10,-20,5) and the transform matrix diag(0.5,0.5,2).
	 */
	public static String write(File dir, String name, int w, int h, int d, String series, IntUnaryOperator voxel) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name + ".img")))) {
			// i runs x fastest, then y, then z, in the order of DimSize.
			for (int i = 0; i < w * h * d; i++) {
				int v = voxel.applyAsInt(i);
				// Little-endian, low byte first: 4000 is written as 0xA0, 0x0F.
				out.write(v & 0xFF);
				out.write((v >> 8) & 0xFF);
			}
		}
		File mhd = new File(dir, name + ".mhd");
		try (FileWriter out = new FileWriter(mhd)) {
			// IMGVolumeTest relies on the Offset and TransformMatrix. IntensityRange is always 0
			// 4000, whatever voxel returns.
			out.write("NDims = 3\nDimSize = " + w + " " + h + " " + d + "\nElementSpacing = 0.5 0.5 2\nOffset = -10 -20 5\n"
					+ "TransformMatrix = 0.5 0 0 0 0.5 0 0 0 2\nIntensityRange = 0 4000\nElementType = MET_USHORT\n"
					+ "ElementDataFile = " + name + ".img\nDCM_SeriesInstanceUID = " + series + "\nDCM_StudyInstanceUID = " + STUDY
					+ "\nDCM_PatientID = PATIENT0002\nDCM_AccessionNumber = ACC0002\n");
		}
		return mhd.getPath();
	}

	/**
	 * Points the volume and mask directories at the sample files and drops all tables, also those
	 * that an indexing.properties of another checkout listed.
	 */
	public static DBFiller emptyDatabase() throws Exception {
		// Set before anything reads files, so names resolve against the sample directories.
		System.setProperty("volumeBaseDirectory", VOLUME_DIR);
		System.setProperty("maskDirectory", MASK_DIR);
		DBFiller filler = new DBFiller();
		Connection con = filler.getConnection();
		DBConnector.dropTablesAndIndexes(con);
		// Names are collected first and dropped afterwards, so the ResultSet is not read while
		// tables are being dropped.
		List<String> tables = new ArrayList<String>();
		// "%" matches every table of the catalog, including those no properties file lists.
		for (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), null, "%", null); rs.next();)
			tables.add(rs.getString("TABLE_NAME"));
		for (String table : tables)
			con.createStatement().execute("DROP TABLE " + table);
		return filler;
	}

	/** Asserts equal ids and values: of two vectors, or of two multi-instance objects instance by instance. */
	public static void assertSameFeature(MedicoDataObject expected, MedicoDataObject actual) {
		assertEquals(expected.getVolumeID(), actual.getVolumeID());
		assertEquals(expected.getROIID(), actual.getROIID());
		if (expected instanceof MedicoFeatureVector) {
			// Distance 0 with tolerance 0: the values must be exactly equal.
			assertEquals(0, new EuclidianDistance<MedicoFeatureVector>().distance((MedicoFeatureVector)expected, (MedicoFeatureVector)actual), 0);
			return;
		}
		// Anything that is not a MedicoFeatureVector is taken to be multi-instance; other types
		// throw ClassCastException.
		MedicoMultiInstanceObject<?> e = (MedicoMultiInstanceObject<?>)expected, a = (MedicoMultiInstanceObject<?>)actual;
		// Sizes are compared first, so the paired walk below cannot run past the end of actual.
		assertEquals(e.instances().size(), a.instances().size());
		for (Iterator<?> ie = e.iterator(), ia = a.iterator(); ie.hasNext();)
			assertSameFeature((MedicoDataObject)ie.next(), (MedicoDataObject)ia.next());
	}
}
