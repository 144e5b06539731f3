/*
 * Tests the similarity-search databases over feature tables, keyed by "volume,roi" strings with -1
 * meaning the whole volume. The setup stores the sample volume and a derived 64x64x6 volume of a
 * second patient. It saves thumbnails and histograms for both, plus a histogram for the sample's
 * kidney mask. The tests check counts, iteration order, lookups, kNN, range and ranking queries,
 * filters, inserts, and multi-instance search with either the default or an SMD distance.
 */
package de.lanvevan.indexing.sql;

import static de.lanvevan.indexing.TestVolumes.MASK;
import static de.lanvevan.indexing.TestVolumes.SLICE;
import static de.lanvevan.indexing.TestVolumes.VOLUME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lanvevan.indexing.TestVolumes;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.distance.MedicoSMD;
import de.lanvevan.simQueries.QueryContext;

import dm.data.featureVector.EuclidianDistance;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The sample volume, a second volume of another patient, and the sample's kidney. */
public class SequSQLDBTest {
	DBFiller filler;
	DBRetriever retriever;
	int volumeKey, otherKey, roiKey;

	@Before
	public void storeTwoVolumesAndAKidney() throws Exception {
		filler = TestVolumes.emptyDatabase();
		retriever = new DBRetriever(filler.getConnection());
		volumeKey = filler.insertScan(VOLUME, false);
		File dir = Files.createTempDirectory("sequ").toFile();
		IMGVolume sample = new IMGVolume(TestVolumes.VOLUME_DIR + VOLUME);
		short[][] voxels = sample.getVoxels();
		// i / 4096 picks the slice and i % 4096 the voxel within a 64*64 slice. For example, i =
		// 4097 reads voxel 1 of slice 1, which is then halved and raised by 300.
		otherKey = filler.insertScan(new IMGVolume(TestVolumes.write(dir, "other", 64, 64, 6, "1.2.3.7",
				i -> voxels[i / 4096][i % 4096] / 2 + 300)), false);
		String[] types = {"thumbnails32_32", "histogram100"};
		filler.saveFeatures(types, null, "" + volumeKey);
		filler.saveFeatures(types, null, "" + otherKey);
		// Storing the mask gives the ROI whose key the tests compare against.
		QueryContext qc = new QueryContext(filler.insertROI(MASK, null, null));
		roiKey = qc.regionOfInterest.getPrimaryKey();
		qc.relevantFeatures = Arrays.asList("histogram100");
		filler.saveFeatures(qc);
	}

	/**
	 * Turns each object into its "volumeID,roiID" key, for example "1,-1" for a whole volume.
	 */
	static List<String> keys(List<? extends MedicoDataObject> objects) {
		List<String> keys = new ArrayList<String>();
		for (MedicoDataObject o : objects)
			keys.add(o.getVolumeID() + "," + o.getROIID());
		return keys;
	}

	/** the keys of the objects that objectIterator gives */
	static List<String> stored(SequSQLDB<?> db) {
		List<MedicoDataObject> objects = new ArrayList<MedicoDataObject>();
		for (Iterator<? extends MedicoDataObject> it = db.objectIterator(); it.hasNext();)
			objects.add(it.next());
		return keys(objects);
	}

	@Test
	public void searchesSingleVectors() {
		SimpleSequSQLDB<MedicoFeatureVector> db = new SimpleSequSQLDB<MedicoFeatureVector>("histogram100", retriever);
		// the rows of whole volumes, whose ROI_ID is NULL, count too
		assertEquals(3, db.getCount());
		List<String> stored = new ArrayList<String>();
		for (Iterator<String> it = db.keyIterator(); it.hasNext();)
			stored.add(it.next());
		// Keys come out in this order, and the object iterator gives the same order.
		assertEquals(Arrays.asList(volumeKey + ",-1", volumeKey + "," + roiKey, otherKey + ",-1"), stored);
		assertEquals(stored, stored(db));

		MedicoFeatureVector query = db.getInstance(volumeKey + "," + roiKey);
		assertEquals(roiKey, query.getROIID());
		// The query itself is its own nearest neighbour.
		assertEquals(volumeKey + "," + roiKey, keys(db.kNNQuery(query, 2)).get(0));
		assertEquals(2, db.savekNNQuery(query, 2).size());
		// A radius of 1e-9 finds only the query.
		assertEquals(Arrays.asList(volumeKey + "," + roiKey), keys(db.epsRange(query, 1e-9)));
		// A key without a ROI part selects the whole-volume row.
		MedicoFeatureVector whole = db.getInstance("1");
		assertEquals(volumeKey + ",-1", whole.getVolumeID() + "," + whole.getROIID());

		// ranking: nearest first, then null; reset starts anew
		double[] distance = new double[1];
		List<Double> ranked = new ArrayList<Double>();
		MedicoFeatureVector next;
		// Each call gives the next nearest object and writes its distance into distance[0], until
		// null signals the end.
		while ((next = db.getNext(query, Double.MAX_VALUE, distance)) != null)
			ranked.add(distance[0]);
		assertEquals(3, ranked.size());
		// The query comes first at distance 0, and the rest follow in non-decreasing distance.
		assertEquals(0, ranked.get(0), 0);
		assertTrue(ranked.get(1) <= ranked.get(2));
		db.getNext(query, Double.MAX_VALUE, distance);
		db.reset();
		// After the ranking is used up, reset starts it again from the nearest object, the kidney
		// row.
		assertEquals(roiKey, db.getNext(query, Double.MAX_VALUE, distance).getROIID());
	}

	@Test
	public void filtersByPatientAndOrgan() throws Exception {
		SimpleSequSQLDB<MedicoFeatureVector> db = new SimpleSequSQLDB<MedicoFeatureVector>("histogram100", retriever);
		// The return value counts the patients found; the filter then leaves only the other
		// volume.
		assertEquals(1, db.addPatientFilter(Arrays.asList("PATIENT0002,ACC0002")));
		assertEquals(Arrays.asList(otherKey + ",-1"), stored(db));
		db.resetFilterOptions();
		// a patient not stored: nothing is found
		assertEquals(0, db.addPatientFilter(Arrays.asList("PATIENT0009,ACC0009")));
		// A filter whose patient matches nothing leaves no rows at all rather than being ignored.
		assertEquals(0, stored(db).size());
		db.resetFilterOptions();
		// The organ filter keeps only the kidney row, which is the one with an organ.
		db.addOrganFilter(Arrays.asList("KidneyRight"));
		assertEquals(Arrays.asList(volumeKey + "," + roiKey), stored(db));
		db.resetFilterOptions();
		assertEquals(3, stored(db).size());
	}

	@Test
	public void insertStoresTheFeaturesOfAVolume() throws Exception {
		// Uses a feature type that setup did not save.
		SimpleSequSQLDB<MedicoFeatureVector> db = new SimpleSequSQLDB<MedicoFeatureVector>("histogram50", retriever);
		MedicoFeatureVector byVolumeKey = new MedicoFeatureVector("" + otherKey, new double[0]);
		// A vector keyed by a volume key is stored as that volume's whole-volume row, and insert
		// returns the key.
		assertEquals("" + otherKey, db.insert(byVolumeKey));
		assertEquals(Arrays.asList(otherKey + ",-1"), stored(db));
	}

	@Test
	public void searchesMultiInstanceObjects() throws Exception {
		MultiInstanceSequSQLDB<MedicoFeatureVector> db = new MultiInstanceSequSQLDB<MedicoFeatureVector>("thumbnails32_32", retriever);
		// The count is one per volume, not one per instance row.
		assertEquals(2, db.getCount());
		assertEquals(Arrays.asList(volumeKey + ",-1", otherKey + ",-1"), stored(db));
		MedicoMultiInstanceObject<MedicoFeatureVector> query = db.getInstance(otherKey + ",-1");
		assertEquals(6, query.instances().size());
		List<MedicoMultiInstanceObject<MedicoFeatureVector>> found = db.kNNQuery(query, 2);
		// The query is nearest to itself, and the other result comes back with all 6 slice
		// instances.
		assertEquals(Arrays.asList(otherKey + ",-1", volumeKey + ",-1"), keys(found));
		assertEquals(6, found.get(1).instances().size());

		MultiInstanceSequSQLDB<MedicoFeatureVector> withSMD = new MultiInstanceSequSQLDB<MedicoFeatureVector>("thumbnails32_32", retriever,
				new MedicoSMD<MedicoFeatureVector>(new EuclidianDistance<MedicoFeatureVector>()));
		assertEquals(Arrays.asList(volumeKey + ",-1"), keys(withSMD.kNNQuery(withSMD.getInstance(volumeKey + ",-1"), 1)));
		// A negative maximum distance admits nothing, so the ranking gives null at once.
		assertNull(withSMD.getNext(query, -1, null));

		// the phogs of a selected slice among those of the other volume's slices
		QueryContext qc = new QueryContext(filler.insertROI(SLICE, null, null));
		qc.relevantFeatures = Arrays.asList("phogs0_1_8_2");
		filler.saveFeatures(qc);
		filler.saveFeatures(new String[] {"phogs0_1_8_2"}, null, "" + otherKey);
		MultiInstanceSequSQLDB<MedicoFeatureVector> phogs = new MultiInstanceSequSQLDB<MedicoFeatureVector>("phogs0_1_8_2", retriever);
		String sliceKey = volumeKey + "," + qc.regionOfInterest.getPrimaryKey();
		// Among the other volume's per-slice PHOGs, the selected slice is still nearest to itself.
		assertEquals(sliceKey, keys(phogs.kNNQuery(phogs.getInstance(sliceKey), 2)).get(0));

		// a row without data gives null, and the iteration goes on with the next volume
		filler.getConnection().createStatement().execute("INSERT INTO thumbnails32_32 (VOLUME_ID, MI_1, F_DATA) VALUES (0, 0, '')");
		Iterator<MedicoMultiInstanceObject<MedicoFeatureVector>> it = db.objectIterator();
		// The inserted row with volume 0 and empty data sorts before the stored volumes and yields
		// null. Iteration then goes on with the sample volume.
		assertNull(it.next());
		assertEquals(volumeKey, it.next().getVolumeID());
	}
}
