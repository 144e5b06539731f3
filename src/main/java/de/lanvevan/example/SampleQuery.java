package de.lanvevan.example;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.sql.DBConnector;
import de.lanvevan.indexing.sql.DBFiller;
import de.lanvevan.indexing.sql.DBRetriever;
import de.lanvevan.indexing.sql.MultiInstanceSequSQLDB;
import de.lanvevan.indexing.sql.SimpleSequSQLDB;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.select.RegionOfInterest;

import java.util.Arrays;
import java.util.List;

/**
 * Example: stores the shipped sample volume and its kidney mask, saves their features and runs
 * a kNN query over a table of single vectors and over a table of multi-instance features.
 * Run it from the project's root; it empties the tables of the database first.
 */
public class SampleQuery {
	static final String VOLUME = "PATIENT0001_20000101_Thorax_Abd__5.0__B31f_4.mhd";
	static final String MASK = "PATIENT0001_20000101_Thorax_Abd__5.0__B31f_4_KidneyRight [Mesh].mhd";

	public static void main(String[] args) throws Exception {
		// file names below are relative to these directories
		System.setProperty("volumeBaseDirectory", "sample/SegmentBsp/Volume/");
		System.setProperty("maskDirectory", "sample/SegmentBsp/Segmentations/");

		DBFiller filler = new DBFiller();
		// Empties the database first, so the keys and kNN results come from this run alone.
		DBConnector.dropTablesAndIndexes(filler.getConnection());
		int volumeKey = filler.insertScan(VOLUME, false);
		RegionOfInterest kidney = filler.insertROI(MASK, null, "organ");
		System.out.println("stored volume " + volumeKey + " and ROI " + kidney.getPrimaryKey());

		// features of the whole volume, and the histogram of the kidney
		filler.saveFeatures(new String[] {"thumbnails32_32", "histogram100"}, null, "" + volumeKey);
		// Built from the ROI, so queryImage is the mask's parent volume and regionOfInterest is
		// the kidney.
		QueryContext qc = new QueryContext(kidney);
		// A single feature type, so the features saved for the kidney are one histogram.
		qc.relevantFeatures = Arrays.asList("histogram100");
		filler.saveFeatures(qc);

		DBRetriever retriever = new DBRetriever(filler.getConnection());
		SimpleSequSQLDB<MedicoFeatureVector> histograms = new SimpleSequSQLDB<MedicoFeatureVector>("histogram100", retriever);
		// Instances are keyed "volumeID,roiID", the key BasicFeatureGenerator gives its features;
		// the kidney's own histogram serves as the query.
		MedicoFeatureVector query = histograms.getInstance(volumeKey + "," + kidney.getPrimaryKey());
		print("histogram100", histograms.kNNQuery(query, 2));

		MultiInstanceSequSQLDB<MedicoFeatureVector> thumbnails = new MultiInstanceSequSQLDB<MedicoFeatureVector>("thumbnails32_32", retriever);
		// ROI id -1 names the features of the whole volume, which have no region of interest.
		MedicoMultiInstanceObject<MedicoFeatureVector> volumeQuery = thumbnails.getInstance(volumeKey + ",-1");
		print("thumbnails32_32", thumbnails.kNNQuery(volumeQuery, 1));
	}

	private static void print(String table, List<? extends MedicoDataObject> result) {
		System.out.println("kNN over " + table + ":");
		for (MedicoDataObject o : result)
			System.out.println("  volume " + o.getVolumeID() + ", ROI " + o.getROIID());
	}
}
