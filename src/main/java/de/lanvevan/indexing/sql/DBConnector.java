package de.lanvevan.indexing.sql;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates the connection to database from access data
 * that is stored in configuration files:
 * {@linkplain DBConnector#dbPropertiesFile the configuration file}
 * 
 * 
 */
public class DBConnector {
	private static Logger log = Logger.getLogger(DBConnector.class.getName());
	
	/** The properties file to connect to any relational database */
	public static final String dbPropertiesFile = "src/main/resources/config/relationalDB/db.properties";
	
	/**
	 * Properties file where the file offset and indexobject types are described.
	 */
	public static final String indexingPropertiesFile = "src/main/resources/config/relationalDB/indexing.properties";
	
	/**
	 * Data configuration: input file consists of a single multi-instance object
	 */
	public static final int MULTI_INSTANCE = 1;
	
	/**
	 * Data configuration: single file may be represented quantitatively by different media
	 */
	public static final int MULTI_REPRESENTED = 2;
	
	/**
	 * Connect to a database by the given access data. The jdbc driver name is read from the key
	 * {@code driverName} in the {@linkplain DBConnector#dbPropertiesFile database properties file},
	 * otherwise the default driver is used.
	 * 
	 * @return connection object that can be used for running queries.
	 * @throws ClassNotFoundException if the jdbc driver cannot be resolved
	 * @throws SQLException 
	 */
	public static Connection connect(String url, String user, String password) throws ClassNotFoundException, SQLException {
		String driverName = "com.mysql.jdbc.Driver";
		
		// determine location of properties file
		String path = System.getProperty("user.dir");
		// Reads the last character of user.dir, so an empty value would throw; the platform's
		// separator is appended.
		if (path.charAt(path.length() - 1) != '/' && path.charAt(path.length() - 1) != '\\') {
			path = path + File.separatorChar;
		}
		
		// System properties serve as defaults, so a driverName system property applies when the
		// file lacks the key.
		Properties properties = new Properties(System.getProperties());
		// try parsing the driver name from properties file
		try (FileInputStream istream = new FileInputStream(
					new File(path + dbPropertiesFile))) {
			properties.load(istream);

			// driver name
			driverName = properties.getProperty("driverName", driverName);
			
		} catch (Throwable ex) {
			// Any failure, including a missing file, is only logged here; connecting proceeds with
			// the default driver name.
			log.log(Level.WARNING, (ex.getClass().getName() + " at setting a driver name: " + ex.getMessage() + "\n\t, using the default driver '" + driverName + "'"), ex);
		}
		
		try {
			Class.forName(driverName);
			return DriverManager.getConnection("jdbc:mysql://" + url, user, password);
		} catch (ClassNotFoundException e) {
			// Rethrown after logging so callers can tell a missing driver apart from a connection
			// failure.
			log.log(Level.SEVERE, "Please get a suitable sql driver: '" + driverName + "' not found. Driver can be specified in '" + DBFiller.class.getPackage().getName() + "'");
			throw e;
		}
	}
	
	/**
	 * Connect to a database using the defined access data of '{@link DBConnector#dbPropertiesFile}',
	 * which defines the keys {@code url, database, user, password}.
	 * The property {@code database} actually specifies a subdirectory on the access URL.
	 * 
	 * @return connection object that can be used for running queries.
	 * @throws IOException if the database properties file is not found
	 * @throws ClassNotFoundException if the jdbc driver cannot be resolved
	 * @throws SQLException 
	 */
	public static Connection connect() throws IOException, ClassNotFoundException, SQLException {
		// determine location of properties file
		String path = System.getProperty("user.dir");
		if (path.charAt(path.length() - 1) != '/' && path.charAt(path.length() - 1) != '\\') {
			path = path + File.separatorChar;
		}
		
		Properties properties = new Properties(System.getProperties());
		try (FileInputStream istream = new FileInputStream(
					new File(path + dbPropertiesFile))) {
			// Unlike the three-argument connect, a missing properties file is fatal here and the
			// IOException is rethrown.
			properties.load(istream);
			
		} catch (IOException e) {
			log.log(Level.SEVERE, "Need file '" + 
					 "db.properties' for parsing database url and access data");
			throw e;
		}
		String url = properties.getProperty("url");
		
		// extend by database subdirectory!
		String database = properties.getProperty("database");
		// With a database key of "med", a url of "host:3306" becomes "host:3306/med".
		if (database != null)
			url += "/" + database;
		
		String user = properties.getProperty("user");
		String password = properties.getProperty("password");
		// The properties file is read a second time inside this call to pick up the driver name.
		return connect(url, user, password);
	}
	
	/**
	 * Determines the whether the input consists of:
	 * <ul><li>Multi-instance input</li>
	 * <li>Multi-represented input</li></ul>
	 * 
	 * @param feature a single object of the input
	 * @return an array that holds the data configuration on the first place and the corresponding instance data otherwise
	 */
	public static int[] getFeatureType(DataObject feature) {
		if (feature instanceof MultiInstanceObject) {
			MultiInstanceObject<?> mio = (MultiInstanceObject<?>) feature;
			// Only the first instance is inspected, so all instances are taken to share its type;
			// an empty object throws NoSuchElementException.
			DataObject obj = mio.instances().iterator().next();
			int[] typeOfObj = getFeatureType(obj);
			// The result is MULTI_INSTANCE followed by the nested type, e.g. one nesting level
			// gives {1}, two give {1, 1}.
			int[] type = new int[(typeOfObj == null)? 1 : typeOfObj.length+1];
			if (typeOfObj != null)
				System.arraycopy(typeOfObj, 0, type, 1, typeOfObj.length);
			type[0] = MULTI_INSTANCE;
			return type;
		}
		// Anything that is not a MultiInstanceObject ends the recursion with null, so a plain
		// object yields no array.
		return null; 
	}
	
	/**
	 * Read {@link Properties} from the defined {@link #indexingPropertiesFile}. 
	 * 
	 * @return the {@link Properties} read feature types written in the {@link #indexingPropertiesFile},
	 *         empty if the file does not exist.
	 * @throws IOException if the indexing properties file cannot be read
	 */
	public static Properties getIndexProperties() throws IOException {
		Properties properties = new Properties();
		
		// determine location of properties file
		String path = System.getProperty("user.dir");
		if (path.charAt(path.length() - 1) != '/' && path.charAt(path.length() - 1) != '\\') {
			path = path + File.separatorChar;
		}
		
		File file = new File(path + indexingPropertiesFile);
		if (!file.exists()) {
			// A missing file is not an error; callers receive empty properties and may create the
			// file when storing.
			return properties;
		}
		
		try (FileInputStream istream = new FileInputStream(file)) {
			properties.load(istream);
		}
		
		return properties;
	}

	/**
	 * Write the given additional properties to the defined {@link #indexingPropertiesFile}.
	 * In this way, created tables and indexes can be written to the file to index the
	 * actual tables and keys in the DBMS.
	 * 
	 * @param properties the table names with specification of table type to insert into {@link #indexingPropertiesFile}
	 * @throws IOException if the indexing properties file cannot be read or written
	 */
	public static void addIndexProperties(Properties properties) throws IOException {
		// determine location of properties file
		String path = System.getProperty("user.dir");
		if (path.charAt(path.length() - 1) != '/' && path.charAt(path.length() - 1) != '\\') {
			path += File.separatorChar;
		}
		
		// Existing file contents are the base; only allowed keys are merged and other keys in the
		// file are kept unchanged.
		Properties indexingProps = getIndexProperties();
		// merge properties by looking for every allowed key
		Iterator<String> iterator = getAllowedIndexKeys().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// get values to either key
			String value = indexingProps.getProperty(key);
			String additionalValue = properties.getProperty(key);
			// Merge keeps the original order and appends only values not already present, e.g.
			// "a,b" plus "b,c" gives "a,b,c".
			if (value != null) { // add property values (if they do not exist, yet)
				if (additionalValue != null) {
					String[] original = value.split(",");
					String[] additional = additionalValue.split(",");
					Set<String> searchMe = new HashSet<String>();
					for (int i=0; i<original.length; i++) {
						searchMe.add(original[i]);
					}
					String newProperties = "";
					for (int i=0; i<additional.length; i++) {
						if (!searchMe.contains(additional[i])) {
							// Duplicates within the additional list itself are not filtered
							// against each other, only against the original values.
							newProperties += "," + additional[i];
						}
					}

					// add new properties
					indexingProps.setProperty(key, value + newProperties);
				}
			}
			else if (additionalValue != null) {
				// set key value
				indexingProps.setProperty(key, additionalValue);
			}
		}
		
		// finally store the properties in '{@link #indexingPropertiesFile}'
		try (FileOutputStream ostream = new FileOutputStream(path + indexingPropertiesFile)) {
			indexingProps.store(ostream, 
					"\n Specify the available feature indexes.\n This comprises SQL feature tables 'featureTables' as well as\n actual spatial indexes like 'XTreeFiles', which are database\n initiation files specified with respect to a global indexing\n files offset 'indexingFiles'.\n\n### directory for (low-level) feature indexes - offset for\n### spatial index files ");
		}
	}
	
	/**
	 * Keys that are allowed for indexing in "indexing.properties".
	 * These comprise the {@code featureTables} and the {@code XTreeFiles}.
	 */
	private static final Set<String> allowedIndexingKeys = new HashSet<String>();
	
	public static Set<String> getAllowedIndexKeys() {
		// Filled lazily on first call; the returned set is the shared mutable instance.
		if (allowedIndexingKeys.size() == 0) {
			allowedIndexingKeys.add("featureTables");
			allowedIndexingKeys.add("XTreeFiles");
		}
		
		return allowedIndexingKeys;
	}
	
	/**
	 * Drop all tables that are specified in {@value #indexingPropertiesFile} - removes
	 * all entries from the given property file properties except {@code indexingFiles}.
	 * 
	 * @param con The connection to the database.
	 * 
	 * @throws IOException if an {@link IOException} is thrown during reading or writing of the {@code indexingProperties}
	 * @throws SQLException if the statement for removing the tables cannot be created
	 */
	public static void dropTablesAndIndexes(Connection con) throws IOException, SQLException {
		Properties indexingProps = getIndexProperties();
		String tns = indexingProps.getProperty("featureTables");
		String[] tableNames = (tns == null)? new String[0] : tns.split(",");
		
		// drop the tables
		Statement stm = con.createStatement();
		for (int i=0; i<tableNames.length; i++) {
			// Names come straight from the properties file and are concatenated into the SQL
			// unquoted.
			stm.addBatch("DROP TABLE IF EXISTS " + tableNames[i]);
		}
		// The three fixed tables run after the feature tables, so their results sit at the end of
		// the result array.
		stm.addBatch("DROP TABLE IF EXISTS rois");
		stm.addBatch("DROP TABLE IF EXISTS volume");
		stm.addBatch("DROP TABLE IF EXISTS patient");
		
		try {
			int[] res = stm.executeBatch();

			for (int i=0; i<res.length; i++) {
				// Result index i matches tableNames[i] only for the feature tables; the last three
				// results belong to rois, volume and patient.
				if (res[i] < 0 && res[i] != Statement.SUCCESS_NO_INFO) {	// -2 is SUCCESS NO INFO
					log.warning("Table '" + (i < tableNames.length ? tableNames[i] : new String[] {"rois", "volume", "patient"}[i - tableNames.length])
							+ "' could not be deleted successfully [" + res[i] + "]");
				}
			}
			
		} catch (SQLException e) {
			// A failing batch is only logged; the properties file is still reset below.
			log.log(Level.SEVERE, ("Caught exception when deleting the tables '" +
					Arrays.toString(tableNames) + "', rois, volume or patient: " + e.getMessage()), e);
		} finally {
			stm.close();
		}
		
		
		// determine location of properties file
		String path = System.getProperty("user.dir");
		if (path.charAt(path.length() - 1) != '/' && path.charAt(path.length() - 1) != '\\') {
			path = path + File.separatorChar;
		}
		// replace all properties by the default properties from the configuration
		// instead of removing 'indexingFiles', the user may shut this off individually by
		// specifying no files:
		// indexingFiles=
		// in the indexing properties file.
		String indexingFiles = indexingProps.getProperty("indexingFiles");
		// Everything but indexingFiles is discarded, so featureTables and XTreeFiles are forgotten
		// even if dropping failed.
		indexingProps.clear();
		if (indexingFiles != null) {
			indexingProps.setProperty("indexingFiles", indexingFiles);
		}
		
		// store in '{@value #indexingPropertiesFile}'
		try (FileOutputStream ostream = new FileOutputStream(path + indexingPropertiesFile)) {
			indexingProps.store(ostream, 
			"\n Specify the available feature indexes.\n This comprises SQL feature tables 'featureTables' as well as\n actual spatial indexes like 'XTreeFiles', which are database\n initiation files specified with respect to a global indexing\n files offset 'indexingFiles'.\n\n### directory for (low-level) feature indexes - offset for\n### spatial index files ");
		}
	}
	


}
