/*
 * Runs DBConnector against a live connection. The first test checks that index properties merge
 * and that dropping tables and indexes also clears the stored feature-table list. The second test
 * checks the feature type arrays returned for plain vectors and for nested multi-instance objects.
 */
package de.lanvevan.indexing.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.Test;

public class DBConnectorTest {

	/**
	 * Builds a Properties object holding only the given key and value.
	 */
	static Properties props(String key, String value) {
		Properties p = new Properties();
		p.setProperty(key, value);
		return p;
	}

	@Test
	public void connectsMergesIndexPropertiesAndDropsTables() throws Exception {
		Connection con = DBConnector.connect();
		assertTrue(con.isValid(5));
		// Dropping first means the test starts with no "featureTables" entry, whatever an earlier
		// run left behind.
		DBConnector.dropTablesAndIndexes(con);
		assertNull(DBConnector.getIndexProperties().getProperty("featureTables"));

		DBConnector.addIndexProperties(props("featureTables", "histogram7,histogram8"));
		Properties more = props("featureTables", "histogram8,histogram9");
		more.setProperty("other", "x");
		DBConnector.addIndexProperties(more);
		Properties merged = DBConnector.getIndexProperties();
		// The lists are joined in order of first appearance without repeating names:
		// "histogram7,histogram8" plus "histogram8,histogram9" gives
		// "histogram7,histogram8,histogram9".
		assertEquals("histogram7,histogram8,histogram9", merged.getProperty("featureTables"));
		// Keys other than "featureTables" are not merged into the index properties.
		assertNull(merged.getProperty("other"));

		// A real table named in the feature-table list lets the test see that the drop removes
		// tables as well as the property.
		con.createStatement().execute("CREATE TABLE histogram7 (ID integer)");
		DBConnector.dropTablesAndIndexes(con);
		assertFalse(con.getMetaData().getTables(null, null, "histogram7", null).next());
		assertNull(DBConnector.getIndexProperties().getProperty("featureTables"));
	}

	@Test
	public void featureTypeOfNestedMultiInstanceObjects() {
		MedicoFeatureVector fv = new MedicoFeatureVector("v", new double[] {1});
		MedicoMultiInstanceObject<MedicoFeatureVector> inner = new MedicoMultiInstanceObject<MedicoFeatureVector>("i", Arrays.asList(fv));
		// A plain vector has no feature type. Each level of multi-instance nesting adds one entry
		// to the array; here every level holds a single instance and every entry is 1.
		assertNull(DBConnector.getFeatureType(fv));
		assertArrayEquals(new int[] {1}, DBConnector.getFeatureType(inner));
		assertArrayEquals(new int[] {1, 1}, DBConnector.getFeatureType(
				new MedicoMultiInstanceObject<MedicoMultiInstanceObject<MedicoFeatureVector>>("o", Collections.singletonList(inner))));
	}
}
