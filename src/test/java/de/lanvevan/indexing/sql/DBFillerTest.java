/*
 * Tests DBFiller on a database emptied before each test, with a DBRetriever on the same connection
 * so that reads see what the filler wrote. The tests cover four areas. Scans are stored once per
 * series, and paths are kept relative to a base directory. ROI files become masks or selected
 * slices tied to their parent volume. Features are generated and saved into one table per feature
 * type. Finally, the thumbnail, histogram and PHOG features are checked against values recomputed
 * by hand from the voxels.
 */
package de.lanvevan.indexing.sql;

import static de.lanvevan.indexing.TestVolumes.MASK;
import static de.lanvevan.indexing.TestVolumes.SERIES;
import static de.lanvevan.indexing.TestVolumes.SLICE;
import static de.lanvevan.indexing.TestVolumes.STUDY;
import static de.lanvevan.indexing.TestVolumes.VOLUME;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.lanvevan.indexing.TestVolumes;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.data.volume.NoSuchVolumeException;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.select.RegionOfInterest;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMask;

import dm.data.featureVector.EuclidianDistance;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class DBFillerTest {
	DBFiller filler;
	DBRetriever retriever;

	@Before
	public void emptyDatabase() throws Exception {
		filler = TestVolumes.emptyDatabase();
		retriever = new DBRetriever(filler.getConnection());
	}

	/**
	 * Counts a table's rows with SELECT count(*). The table name is joined into the SQL text, so
	 * it must be one of the fixed names the tests pass.
	 */
	int rows(String table) throws Exception {
		ResultSet rs = filler.getConnection().createStatement().executeQuery("SELECT count(*) FROM " + table);
		rs.next();
		return rs.getInt(1);
	}

	@Test
	public void insertScanStoresEachSeriesOnce() throws Exception {
		int key = filler.insertScan(VOLUME, true);
		// Storing the same series again, here with the flag false, returns the key it already has
		// instead of adding a row.
		assertEquals(key, filler.insertScan(VOLUME, false));
		assertEquals(VOLUME, retriever.getVolumeFile(key));

		File dir = Files.createTempDirectory("scan").toFile();
		IMGVolume other = new IMGVolume(TestVolumes.write(dir, "other", 4, 3, 2, "1.2.3.9", i -> i));
		int otherKey = filler.insertScan(other, false);
		assertNotEquals(key, otherKey);
		assertArrayEquals(other.getVoxels(), retriever.loadVolume(otherKey).getVoxels());
		assertEquals(2, rows("patient"));

		// An empty path and a file that does not end in .mhd are both rejected.
		assertThrows(IllegalArgumentException.class, () -> filler.insertScan("", true));
		assertThrows(IllegalArgumentException.class, () -> filler.insertScan(VOLUME.replace(".mhd", ".txt"), true));
	}

	@Test
	public void insertScanUnderAnAbsoluteBaseDirectory() throws Exception {
		File dir = Files.createTempDirectory("base").toFile();
		// With this base directory set, the stored file name becomes relative to it, so "ct.mhd"
		// is stored without the directory.
		System.setProperty("volumeBaseDirectory", dir.getAbsolutePath() + "/");
		TestVolumes.write(dir, "ct", 4, 3, 2, "1.2.3.8", i -> 10 * i);
		int key = filler.insertScan(new IMGVolume(dir.getAbsolutePath() + "/ct.mhd"), true);
		assertEquals("ct.mhd", retriever.getVolumeFile(key));
		// Voxel values are 10 times the linear index. With x running fastest in a 4x3x2 volume,
		// voxel (1,1,1) has index 1 + 1*4 + 1*12 = 17, so it reads 170.
		assertEquals(170, retriever.loadVolume(key).getVoxel(new int[] {1, 1, 1}));
	}

	@Test
	public void insertROIStoresMasksAndSelectedSlices() throws Exception {
		// An ROI cannot be stored before the volume it belongs to.
		assertThrows(NoSuchVolumeException.class, () -> filler.insertROI(MASK, null, null));
		int volumeKey = filler.insertScan(VOLUME, true);

		RegionOfInterest mask = filler.insertROI(MASK, null, "Organ");
		assertTrue(mask instanceof VolumeMask);
		// The mask's parent volume carries the scan's key as its string primary key. The selected
		// slice carries the same key as its volume ID.
		assertEquals(String.valueOf(volumeKey), mask.getParentVolume().getPrimaryKey());
		RegionOfInterest slice = filler.insertROI(SLICE, "KidneyRight", null);
		assertEquals(3, ((SelectedSlice)slice).getSlice());
		assertEquals(volumeKey, slice.getParentVolume().getVolumeID());
		assertNotEquals(mask.getPrimaryKey(), slice.getPrimaryKey());

		ResultSet rs = filler.getConnection().createStatement().executeQuery("SELECT ORGAN, REGION_TYPE FROM rois WHERE ROI_ID=" + mask.getPrimaryKey());
		rs.next();
		// The ORGAN column reads "KidneyRight" although no organ was passed, and the region type
		// given as "Organ" is stored in lower case.
		assertEquals("KidneyRight", rs.getString(1));
		assertEquals("organ", rs.getString(2));

		File dir = Files.createTempDirectory("roi").toFile();
		try (FileWriter out = new FileWriter(new File(dir, "unknown.roi"))) {
			out.write("#some.other.Region\nSlice = 1\n");
		}
		// Points the ROI lookup at the temporary directory. There, the file's header line names a
		// region class that the filler rejects.
		System.setProperty("maskDirectory", dir.getPath() + "/");
		assertThrows(IllegalArgumentException.class, () -> filler.insertROI("unknown.roi", null, null));
	}

	@Test
	public void savesFeaturesOnceAndListsTheirTables() throws Exception {
		int volumeKey = filler.insertScan(VOLUME, false);
		String[] types = {"thumbnails32_32", "histogram100", "phogs0_1_8_2"};
		// Features are generated for the stored volume found by its key, with no study label and
		// no ROI.
		MedicoDataObject[] features = filler.generateFeatures(types, null, "" + volumeKey, null);
		// The thumbnails form a multi-instance object with one instance per slice of the 6-slice
		// volume. The histogram is a single object that carries the volume ID.
		assertEquals(6, ((MedicoMultiInstanceObject<?>)features[0]).instances().size());
		assertEquals(volumeKey, features[1].getVolumeID());

		// The return value is the number of feature types saved.
		assertEquals(3, filler.saveFeatures(types, null, "" + volumeKey));
		// Saving again by study and series labels finds the same volume. The row counts then show
		// that the existing features are not stored twice.
		assertEquals(3, filler.saveFeatures(types, STUDY, SERIES));
		assertEquals(6, rows("thumbnails32_32"));
		assertEquals(1, rows("histogram100"));
		assertEquals(6, rows("phogs0_1_8_2"));
		// Each saved type must appear in the index's feature-table list.
		assertTrue(Arrays.asList(DBConnector.getIndexProperties().getProperty("featureTables").split(",")).containsAll(Arrays.asList(types)));

		QueryContext qc = new QueryContext(filler.insertROI(MASK, null, null));
		qc.relevantFeatures = Arrays.asList("histogram100", "thumbnails32_32");
		assertEquals(2, filler.saveFeatures(qc));
		// The mask adds one histogram row and one thumbnail row for each slice the kidney covers:
		// 6 + 4 = 10 thumbnail rows.
		assertEquals(2, rows("histogram100"));
		// the kidney covers 4 slices of the mask
		assertEquals(10, rows("thumbnails32_32"));

		assertThrows(NoSuchVolumeException.class, () -> filler.saveFeatures(types, STUDY, "no.such.series"));
		// An unknown feature type fails, and the message names the type.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> filler.generateFeatures(new String[] {"colors12"}, null, "" + volumeKey, null));
		assertTrue(e.getMessage().contains("colors12"));
	}

	@Test
	public void featuresFollowTheirDefinitions() throws Exception {
		int volumeKey = filler.insertScan(VOLUME, false);
		MedicoDataObject[] f = filler.generateFeatures(new String[] {"thumbnails32_32", "histogram100", "phogs0_1_8_2"}, null, "" + volumeKey, null);
		short[][] voxels = retriever.loadVolume(volumeKey).getVoxels();
		EuclidianDistance<MedicoFeatureVector> d = new EuclidianDistance<MedicoFeatureVector>();

		// thumbnail of slice 2: the means of 2x2 voxels
		short[] s = voxels[2];
		// The volume is 64x64 voxels per slice, so each of the 32x32 thumbnail cells averages a
		// 2x2 block. Cell (0,0) is the mean of s[0], s[1], s[64] and s[65].
		double[] thumbnail = new double[32 * 32];
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				thumbnail[y * 32 + x] = (s[2 * y * 64 + 2 * x] + s[2 * y * 64 + 2 * x + 1] + s[(2 * y + 1) * 64 + 2 * x] + s[(2 * y + 1) * 64 + 2 * x + 1]) / 4.0;
		MedicoFeatureVector instance = (MedicoFeatureVector)((MedicoMultiInstanceObject<?>)f[0]).instances().toArray()[2];
		// The third instance must be the thumbnail of slice 2, within 1e-2.
		assertEquals(0, d.distance(instance, new MedicoFeatureVector("t", thumbnail)), 1e-2);

		// 100 bins of 20 over the header's range 0..2000
		double[] histogram = new double[100];
		// Each voxel adds 1/(64*64*6) = 1/24576, so the bins sum to 1. A value of 1999 falls into
		// bin 99, and values of 2000 or more are capped to bin 99 as well.
		for (short[] slice : voxels)
			for (short v : slice)
				histogram[Math.min(99, v / 20)] += 1.0 / (64 * 64 * 6);
		assertEquals(0, d.distance((MedicoFeatureVector)f[1], new MedicoFeatureVector("h", histogram)), 1e-9);

		// 8 orientations in 1 + 4 + 16 cells; the distance rejects vectors of other lengths
		MedicoFeatureVector phog = (MedicoFeatureVector)((MedicoMultiInstanceObject<?>)f[2]).instances().iterator().next();
		// Eight orientations over 1 + 4 + 16 cells give 8 * 21 = 168 values. The Euclidean
		// distance throws on vectors of unequal length, so this call is the length check.
		d.distance(phog, new MedicoFeatureVector("p", new double[168]));
	}
}
