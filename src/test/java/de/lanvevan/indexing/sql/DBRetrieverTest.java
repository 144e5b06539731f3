/*
 * Tests DBRetriever reading back what DBFiller stored. It covers volume keys found by series and
 * study labels, file names and voxels, patient keys, features for whole volumes and ROIs, and ROIs
 * found by key or by file name. Each test starts from an empty database holding only the sample
 * volume.
 */
package de.lanvevan.indexing.sql;

import static de.lanvevan.indexing.TestVolumes.MASK;
import static de.lanvevan.indexing.TestVolumes.MASK_DIR;
import static de.lanvevan.indexing.TestVolumes.SERIES;
import static de.lanvevan.indexing.TestVolumes.SLICE;
import static de.lanvevan.indexing.TestVolumes.STUDY;
import static de.lanvevan.indexing.TestVolumes.VOLUME;
import static de.lanvevan.indexing.TestVolumes.assertSameFeature;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lanvevan.indexing.TestVolumes;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.generator.BasicFeatureGenerator;
import de.lanvevan.simQueries.select.RegionOfInterest;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMask;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class DBRetrieverTest {
	DBFiller filler;
	DBRetriever retriever;
	int volumeKey;

	@Before
	public void storeSampleVolume() throws Exception {
		filler = TestVolumes.emptyDatabase();
		retriever = new DBRetriever(filler.getConnection());
		// Keeps the sample's key for comparison with what the retriever returns.
		volumeKey = filler.insertScan(VOLUME, false);
	}

	@Test
	public void findsAndLoadsVolumes() throws Exception {
		assertEquals(volumeKey, retriever.getVolumeKey(SERIES, STUDY));
		// A series that is not stored gives -1 rather than an exception.
		assertEquals(-1, retriever.getVolumeKey("no.such.series", STUDY));
		assertEquals(VOLUME, retriever.getVolumeFile(volumeKey));
		IMGVolume fromFile = new IMGVolume(TestVolumes.VOLUME_DIR + VOLUME);
		IMGVolume byKey = retriever.loadVolume(volumeKey);
		assertEquals(volumeKey, byKey.getVolumeID());
		assertArrayEquals(fromFile.getVoxels(), byKey.getVoxels());
		IMGVolume byLabels = retriever.loadVolume(SERIES, STUDY);
		assertEquals("PATIENT0001", byLabels.getPatientID());
		assertArrayEquals(fromFile.getSpacing(), byLabels.getSpacing(), 1e-6);
		// Patients are asked for as "patient,accession" strings. A patient not stored gives -1 in
		// its place.
		assertArrayEquals(new int[] {1, -1}, retriever.getPatientKeys(Arrays.asList("PATIENT0001,ACC0001", "PATIENT0009,ACC0009")));
		// the keys stand in the order asked for, not in the patients' order
		filler.insertScan(new IMGVolume(TestVolumes.write(Files.createTempDirectory("patients").toFile(), "other", 4, 3, 2, "1.2.3.6", i -> i)), true);
		// The keys come back in the order of the request, not in key order.
		assertArrayEquals(new int[] {2, 1}, retriever.getPatientKeys(Arrays.asList("PATIENT0002,ACC0002", "PATIENT0001,ACC0001")));
	}

	@Test
	public void loadsStoredFeaturesAsTheyWereGenerated() throws Exception {
		String[] types = {"thumbnails32_32", "histogram100"};
		MedicoDataObject[] generated = filler.generateFeatures(types, null, "" + volumeKey, null);
		filler.saveFeatures(types, null, "" + volumeKey);

		// A ROI of -1 selects the rows of the whole volume.
		MedicoDataObject thumbnails = retriever.loadFeatures(volumeKey, "thumbnails32_32", -1);
		assertEquals(6, ((MedicoMultiInstanceObject<?>)thumbnails).instances().size());
		assertSameFeature(generated[0], thumbnails);
		assertSameFeature(generated[1], retriever.loadFeatures(volumeKey, "histogram100", -1));
		assertSameFeature(generated[1], retriever.loadFeature("histogram100", 1));
		// Rows exist for the whole volume (ROI -1), but none for ROI 1.
		assertTrue(retriever.matchingFeatureEntries("histogram100", volumeKey, -1));
		assertFalse(retriever.matchingFeatureEntries("histogram100", volumeKey, 1));
	}

	/**
	 * Saves one feature type for the ROI, then loads it into a fresh context for the same ROI. It
	 * checks that the feature list and the query object come back equal, and returns the loaded
	 * context.
	 */
	QueryContext stored(RegionOfInterest roi, String type) throws Exception {
		QueryContext qc = new QueryContext(roi);
		qc.relevantFeatures = Arrays.asList(type);
		filler.saveFeatures(qc);
		QueryContext loaded = new QueryContext(roi);
		retriever.loadFeatures(loaded);
		assertEquals(qc.relevantFeatures, loaded.relevantFeatures);
		assertSameFeature(qc.queryObject, loaded.queryObject);
		return loaded;
	}

	@Test
	public void loadsFeaturesAndROIsOfAQueryContext() throws Exception {
		QueryContext whole = new QueryContext(retriever.loadVolume(volumeKey));
		whole.relevantFeatures = Arrays.asList("thumbnails32_32");
		// Saves thumbnails for the whole volume; the next context loads them back from a freshly
		// loaded copy of the volume.
		filler.saveFeatures(whole);
		QueryContext loaded = new QueryContext(retriever.loadVolume(volumeKey));
		retriever.loadFeatures(loaded);
		assertSameFeature(whole.queryObject, loaded.queryObject);

		RegionOfInterest mask = filler.insertROI(MASK, null, "organ");
		// Features saved for a mask carry the mask's key as their ROI ID.
		assertEquals(mask.getPrimaryKey(), stored(mask, "histogram100").queryObject.getROIID());
		RegionOfInterest slice = filler.insertROI(SLICE, null, null);
		MedicoDataObject phogs = stored(slice, "phogs0_1_8_2").queryObject;
		// A selected slice gives one PHOG instance, since it covers a single slice.
		assertEquals(1, ((MedicoMultiInstanceObject<?>)phogs).instances().size());

		// Loading by key rebuilds the mask together with its parent volume, its segment type and
		// its organ.
		VolumeMask maskByKey = (VolumeMask)retriever.loadROI(mask.getPrimaryKey());
		assertEquals(volumeKey, maskByKey.getParentVolume().getVolumeID());
		assertEquals("organ", maskByKey.getMask().getSegmentType());
		assertEquals("KidneyRight", maskByKey.getOrgan());
		// Loading by file name finds the same stored ROI as loading by key.
		assertEquals(mask.getPrimaryKey(), retriever.loadROI(MASK).getPrimaryKey());
		SelectedSlice sliceByName = (SelectedSlice)retriever.loadROI(SLICE);
		assertEquals(3, sliceByName.getSlice());
		assertEquals(slice.getPrimaryKey(), sliceByName.getPrimaryKey());
		assertEquals(volumeKey, ((SelectedSlice)retriever.loadROI(slice.getPrimaryKey())).getParentVolume().getVolumeID());
		// A key that was never stored gives null.
		assertNull(retriever.loadROI(99));
	}

	@Test
	public void multiInstanceFeaturesKeepTheirOrderAndROI() throws Exception {
		// This mask is built directly rather than stored through insertROI, and key 7 is set by
		// hand. The saved features are therefore filed under ROI 7.
		VolumeMask mask = new VolumeMask(retriever.loadVolume(volumeKey), MASK_DIR + MASK);
		mask.setPrimaryKey(7);
		QueryContext qc = new QueryContext(mask);
		qc.relevantFeatures = Arrays.asList("thumbnails32_32");
		filler.saveFeatures(qc);
		MedicoMultiInstanceObject<?> loaded = (MedicoMultiInstanceObject<?>)retriever.loadFeatures(volumeKey, "thumbnails32_32", 7);
		assertEquals(7, loaded.getROIID());
		// The ROI ID is set on the multi-instance object and on each of its instances.
		for (Object instance : loaded.instances())
			assertEquals(7, ((MedicoFeatureVector)instance).getROIID());
		// The loaded instances must match freshly generated ones in the same order.
		assertSameFeature(new BasicFeatureGenerator().generateFeatures(qc), loaded);
	}
}
