package de.lanvevan.indexing.sql;

import de.lanvevan.engines.ImageQueryEngine;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.data.volume.NoSuchVolumeException;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.select.RegionOfInterest;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class that allows to load features etc from the mysql database
 */
public class DBRetriever {

	private Connection con;
	
	class IntArrayComparable<T> implements Comparable<IntArrayComparable<T>> {
		private T object;
		private int[] key;
		
		public IntArrayComparable(T object, int[] key) {
			this.object = object;
			this.key = key;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compareTo(IntArrayComparable<T> comp) {
			// The comparison is lexicographic on the int keys. The other key must be at least as
			// long as this one, which holds for rows from one table.
			for (int index = 0; index < key.length; index++) {
				if (key[index] < comp.key[index])
					return -1;
				if (key[index] > comp.key[index])
					return 1;
			} // for
			return 0;
		}

		public T getObject() {
			return object;
		}
		
		public int[] getKey() {
			return key;
		}
	}
	
	class StringSorting implements Comparable<StringSorting> {
		public String str;
		public int index;
		
		public StringSorting(String str, int index) {
			this.str = str;
			this.index = index;
		}
		
		@Override
		public int compareTo(StringSorting o) {
			// Ordering is by original position only; str takes no part in it.
			if (this.index < o.index)
				return -1;
			if (this.index > o.index)
				return 1;
			return 0;
		}
		
	}
	
	private transient Logger log = Logger.getLogger(DBRetriever.class.getName());
	
	/**
	 * instantiates a new DBRetriever by automatically creating an SQL connection to the database
	 * @throws IOException 
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public DBRetriever() throws IOException, ClassNotFoundException, SQLException {
		this.con = DBConnector.connect();
	}

	/**
	 * creates a new DBRetriever with the given connection
	 * @param con
	 */
	public DBRetriever(Connection con) {
		this.con = con;
	}

	/**
	 * returns the SQL connection to the database that this DBRetriever operates on
	 * @return
	 */
	public Connection getConnection() {
		return con;
	}

	
	/**
	 * gets the key of the volume having the given label and study label in the database
	 * @param seriesLabel
	 * @param studyLabel
	 * @return -1 if there is no such volume
	 * @throws SQLException
	 */
	public int getVolumeKey(String seriesLabel, String studyLabel) throws SQLException {
		PreparedStatement stm;
		ResultSet rs;
		// A missing volume table is treated like a missing row and yields -1. Only the first
		// matching row is used.
		try {
		stm = this.con.prepareStatement("SELECT VOLUME_ID FROM volume WHERE VOLUME_LABEL=? AND E_LABEL=?");
		stm.setString(1, seriesLabel);
		stm.setString(2, studyLabel);
		rs = stm.executeQuery();
		} catch (SQLException e) {
			if (e.getErrorCode() == /*ER_NO_SUCH_TABLE*/ 1146)
				return -1;
			throw e;
		}
		
		int vKey = -1;
		if (rs.next())
			vKey = rs.getInt(1);
		stm.close();
		return vKey;
	}
	
	/**
	 * returns the filename of the mhd file for the volume in the database having volumeKey as given
	 * @param volumeKey
	 * @return
	 * @throws SQLException 
	 */
	public String getVolumeFile(int volumeKey) throws SQLException {
		Statement stm = this.con.createStatement();
		ResultSet rs;
		// null means either there is no volume table or there is no such row.
		try {
		rs = stm.executeQuery("SELECT MHD_FILE FROM volume WHERE VOLUME_ID="+volumeKey);
		} catch (SQLException e) {
			if (e.getErrorCode() == /*ER_NO_SUCH_TABLE*/ 1146)
				return null;
			throw e;
		}
		
		String volumeFile = null;
		if (rs.next())
			volumeFile = rs.getString(1);
		stm.close();
		return volumeFile;
	}
	
	/**
	 * returns the ROI filename of the roi having roiKey as id in the database
	 * @param roiKey
	 * @return
	 */
	public String getROIFile(int roiKey) throws SQLException {
		Statement stm = this.con.createStatement();
		ResultSet rs;
		try {
		rs = stm.executeQuery("SELECT ROI_FILE FROM rois WHERE ROI_ID='" + roiKey + "'");
		} catch (SQLException e) {
			if (e.getErrorCode() == /*ER_NO_SUCH_TABLE*/ 1146)
				return null;
			throw e;
		}
		if (rs.next()) {
			String roiFile = rs.getString(1);
			stm.close();
			return roiFile;
		} // if
		stm.close();
		return null;
	}

	/**
	 * Loads the volume with the given key from the database
	 * @param vid
	 * @return
	 * @throws SQLException
	 * @throws IOException 
	 */
	public IMGVolume loadVolume(int vid) throws SQLException, IOException {
		Statement stm = this.con.createStatement();
		ResultSet rs = stm.executeQuery(
				"SELECT VOLUME_ID, VOLUME_LABEL, E_LABEL, DIM_SIZE_X, DIM_SIZE_Y, DIM_SIZE_Z, " +
				"SPACING_X, SPACING_Y, SPACING_Z, OFFSET_X, OFFSET_Y, OFFSET_Z, TRANSFORM_M, " +
				"INTENSITY_MIN, INTENSITY_MAX, MHD_FILE, IMG_DATA, p.PATIENT_ID, p.ACCESSION_NO " +
				"FROM volume v, patient p " +
				"WHERE VOLUME_ID='"+vid+"' AND p.P_ID=v.P_ID");
		
		IMGVolume vol = this.loadVolumeInternal(rs);
		stm.close();
		// A missing row is an exception here, unlike getVolumeKey, which returns -1.
		if (vol == null)
			throw new IllegalArgumentException("Volume with id '"+vid+"' not contained in database");
		
		return vol;
	}
	
	private IMGVolume loadVolumeInternal(ResultSet rs) throws SQLException, IOException {
		// Column numbers follow the SELECT list shared by both loadVolume overloads, so changing
		// that list means changing every index here. Only the first row is consumed, and null
		// means there was no row.
		String offsetDir = ImageQueryEngine.getVolumeBaseDirectory();
		
		if (rs.next()) {
			int primaryKey = rs.getInt(1);

			// IMG_DATA holds a serialized short[][]. If it is NULL or cannot be read, the volume
			// is loaded from the MHD file under the volume base directory instead. An unknown
			// class is still an error.
			Blob blob = rs.getBlob(17);
			Object data = null;
			if (blob != null) {
				InputStream is = blob.getBinaryStream();
				ObjectInputStream ois = new ObjectInputStream(is);
				try {
					data = ois.readObject();
				} catch (ClassNotFoundException e) {
					throw new IOException("Failed to retrieve a java object " +
							"from table volume: "+e.getMessage(),e);
				} catch (IOException e) {
					log.log(Level.WARNING, "Data read from database not successful " +
							"(error message: "+e.getMessage()+"); switching to file system", e);
					data = null;
				}
			} // if
			
			IMGVolume volume;
			if (data == null)
				volume = new IMGVolume(offsetDir+rs.getString(16));
			else {
				int width = rs.getInt(4);
				int height = rs.getInt(5);
				int size = rs.getInt(6);
				double[] spacing = {rs.getFloat(7), rs.getFloat(8), rs.getFloat(9)};
				double[] offset = {rs.getFloat(10), rs.getFloat(11), rs.getFloat(12)};
				String transformMatrix = rs.getString(13);
				short[] intensityRange = {(short)rs.getInt(14), (short)rs.getInt(15)};
				// The order is volume label, study label, patient ID, accession number, MHD file
				// name.
				String[] volumeFields = new String[5];
				volumeFields[0] = rs.getString(2);
				volumeFields[1] = rs.getString(3);
				volumeFields[2] = rs.getString(18);
				volumeFields[3] = rs.getString(19);
				volumeFields[4] = rs.getString(16);
				
				volume = new IMGVolume(primaryKey, volumeFields[0], volumeFields[1], volumeFields[2], volumeFields[3], offsetDir+volumeFields[4], size, width, height, spacing, offset, transformMatrix, intensityRange, (short[][])data, null);
			}
			
			volume.setPrimaryKey(""+primaryKey);
			return volume;
		} 
		return null;
	}

	/**
	 * Loads the volume with the given name from the given study
	 * @param seriesLabel
	 * @param studyLabel
	 * @return
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public IMGVolume loadVolume(String seriesLabel, String studyLabel) throws SQLException, IOException {
		PreparedStatement stm = this.con.prepareStatement("SELECT VOLUME_ID, VOLUME_LABEL, E_LABEL, DIM_SIZE_X, DIM_SIZE_Y, DIM_SIZE_Z, " +
				"SPACING_X, SPACING_Y, SPACING_Z, OFFSET_X, OFFSET_Y, OFFSET_Z, TRANSFORM_M, " +
				"INTENSITY_MIN, INTENSITY_MAX, MHD_FILE, IMG_DATA, p.PATIENT_ID, p.ACCESSION_NO " +
				"FROM volume v, patient p " +
				"WHERE VOLUME_LABEL=? AND E_LABEL=? AND p.P_ID=v.P_ID");
		stm.setString(1, seriesLabel);
		stm.setString(2, studyLabel);
		ResultSet rs = stm.executeQuery();
		
		IMGVolume vol = this.loadVolumeInternal(rs);
		stm.close();
		if (vol == null)
			throw new IllegalArgumentException("Volume with seriesLabel '"+seriesLabel+"' and studyLabel '"+studyLabel+"' not contained in database");
		
		return vol;
	}
	
	/**
	 * Loads the features requested within the QueryContext qc from the database
	 * @param qc
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public void loadFeatures(QueryContext qc) throws SQLException, IOException {
		// This is checked first so the parseInt calls below cannot fail; the parsed value itself
		// is discarded.
		try {
			Integer.parseInt(qc.queryImage.getPrimaryKey());
		} catch (NumberFormatException e) {
			throw new RuntimeException("the primary key of the query image '"+qc.queryImage.getPrimaryKey()+"' is not an Integer and " +
					"cannot be found in the database");
		}
		
		MedicoDataObject obj = null;
		// relevantFeatures is replaced before any load, so it is empty when the feature table is
		// missing and queryObject is set to null.
		qc.relevantFeatures = new ArrayList<String>();
		// if no roi is requested, return full volume features
		if (qc.regionOfInterest == null) {
			try {
				// -2 accepts feature rows for any ROI_ID and combines them into one object.
				obj = this.loadFeatures(Integer.parseInt(qc.queryImage.getPrimaryKey()), "thumbnails32_32", -2);
				qc.relevantFeatures.add("thumbnails32_32");
			} catch (SQLException e) {
				if (e.getErrorCode() == /*ER_NO_SUCH_TABLE*/ 1146) {
					qc.queryObject = null;
					return;
				}
				throw e;
			}
		} // if
		else {
			// roi Data present
			if (qc.regionOfInterest instanceof VolumeMask) {
				try {
					obj = this.loadFeatures(
							Integer.parseInt(qc.queryImage.getPrimaryKey()), 
							"histogram100", 
							qc.regionOfInterest.getPrimaryKey());
					qc.relevantFeatures.add("histogram100");
				} catch (SQLException e) {
					if (e.getErrorCode() == /*ER_NO_SUCH_TABLE*/ 1146) {
						qc.queryObject = null;
						return;
					}
					throw e;
				}
			}
			else if (qc.regionOfInterest instanceof SelectedSlice) {
				// Unlike the other two branches, a missing table here propagates as SQLException.
				obj = this.loadFeatures(
						Integer.parseInt(qc.queryImage.getPrimaryKey()),
						"phogs0_1_8_2",
						qc.regionOfInterest.getPrimaryKey());
				qc.relevantFeatures.add("phogs0_1_8_2");
			}
			else 
				throw new UnsupportedOperationException();
		} // else
		
		qc.queryObject = obj;
		
	}
	
	/**
	 * Loads a single instance stored in table with name featureType
	 * 
	 * @param featureType
	 * @param id
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	public MedicoDataObject loadFeature(String featureType, int id) throws SQLException, IOException {
		Statement stm = this.con.createStatement();
		
		String sql = "SELECT F_DATA from "+featureType+" WHERE ID="+id;
		ResultSet rs = stm.executeQuery(sql);
		// A stored object that is not a MedicoFeatureVector raises ClassCastException, and a
		// missing row gives null with a warning.
		if (rs.next()) {
			Blob blob = rs.getBlob(1);
			InputStream is = blob.getBinaryStream();
			ObjectInputStream ois = new ObjectInputStream(is);
			try {
				Object data = ois.readObject();
				stm.close();
				return (MedicoFeatureVector)data;
			} catch (ClassNotFoundException e) {
				throw new IOException("Failed to retrieve a java object " +
						"from table volume: "+e.getMessage(),e);
			}
		} else {
			log.warning("no instance with key '"+id+"' found in table '"+featureType+"'");
			stm.close();
			return null;
		}
	}
	
	/**
	 * load features from database - if volumeKey is set to -1, the roiKey specifies the only
	 *  lookup key, and vice versa (i.e. they cannot both be -1) - if they both are >= 0, both
	 *  keys form a composed key. Of course the important thing is the type of features that are
	 *  returned: A single instance, a complex object only containing singleton instances,
	 *  or a combined MedicoMultiInstanceObject
	 *  <br/><br/>For roiKey, the semantic is as follows:
	 *  <ul>
	 *  <li>roiKey &gt;= 0 means specifying an individual ROI</li>
	 *  <li>roiKey == -1 means accepting only features related to no ROI_ID (NULL value)</li>
	 *  <li>roiKey == -2 means accepting features for any ROI_ID (combining them into a
	 *   complex object), i.e. even NULL values for roiKey are possible</li>
	 *  </ul>
	 * if any of the features is there but every entry only contains singleton instances (no index),
	 * the result will instead be of type MedicoMultiInstanceObject (last position containing the ROI_ID),
	 * if more than one entry is inserted.
	 * 
	 * @param volumeKey
	 * @param featureType
	 * @param roiID see documentation above!
	 * @return
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public MedicoDataObject loadFeatures(int volumeKey, String featureType, int roiID) throws SQLException, IOException {
		if (volumeKey < 0 && roiID < 0) throw new IllegalArgumentException("must assign a primary key to either volumeKey or roiID!");
		MedicoDataObject obj = null;
		Statement stm = this.con.createStatement();
		
		int singletonKey = -1; int vK = -1; int rK = -1;
		
		// Both keys negative is rejected above, so the WHERE clause is never empty. volumeKey -1
		// with roiID 7 gives "WHERE ROI_ID=7", and volumeKey 5 with roiID -2 gives "WHERE
		// VOLUME_ID=5", which accepts any ROI.
		String sql = "SELECT * from "+featureType+" WHERE";
		if (volumeKey >= 0)
			sql += " VOLUME_ID="+volumeKey;
		if (roiID >= 0)
			sql += (volumeKey < 0? "":" AND") + " ROI_ID="+roiID;
		if (roiID == -1)
			sql += (volumeKey < 0? "":" AND") + " ROI_ID IS NULL";
		
		ResultSet rs = stm.executeQuery(sql);
		ResultSetMetaData metaData = rs.getMetaData();
		int nCol = metaData.getColumnCount();
		
		// The column layout is ID, VOLUME_ID, any index columns, ROI_ID, F_DATA, so more than four
		// columns means at least one index column. With six columns, columns 3 and 4 are the
		// index, column 5 is ROI_ID and column 6 the serialized vector.
		if (nCol > 4) {
			// There was an index => create nested MedicoMultiInstanceObject
			int prevVK = -1; int prevRK = -1;
			
			ArrayList<IntArrayComparable<MedicoFeatureVector>> order = new ArrayList<IntArrayComparable<MedicoFeatureVector>>(); 
			int[] complexType = null;
						
			boolean isEmpty = true;
			while (rs.next()) {
				singletonKey = rs.getInt(1);
				vK = rs.getInt(2); rK = rs.getInt(nCol-1);
				// getInt returns 0 for NULL, so wasNull is checked. A NULL ROI_ID becomes -1, the
				// same value that means "no ROI" in the roiID parameter.
				if (rs.wasNull())
					rK = -1;
				// prevVK and prevRK start at -1 and become -2 once two rows disagree. Only an ID
				// shared by all rows is copied onto the result below.
				if (prevVK == -1)
					prevVK = vK;
				else
					if (prevVK != vK)
						prevVK = -2;
				if (prevRK == -1)
					prevRK = rK;
				else
					if (prevRK != rK)
						prevRK = -2;
				isEmpty = false;

				// A fresh array is needed for each row. Each IntArrayComparable keeps a reference
				// to its key, so reusing one array would give every entry the last row's key.
				complexType = new int[nCol-4];
				for (int i = 0; i < complexType.length; i++)
					complexType[i] = rs.getInt(3+i);
				
				Blob blob = rs.getBlob(nCol);
				InputStream is = blob.getBinaryStream();
				ObjectInputStream ois = new ObjectInputStream(is);
				try {
					Object data = ois.readObject();
					MedicoFeatureVector fv = (MedicoFeatureVector)data;
					fv.setPrimaryKey(""+singletonKey);
					fv.setVolumeID(vK);
					fv.setRoiID(rK);
					order.add(new IntArrayComparable<MedicoFeatureVector>(fv, complexType));
				} catch (ClassNotFoundException e) {
					throw new IOException("Failed to retrieve a java object " +
							"from table '"+featureType+"': "+e.getMessage(),e);
				}
			} // while
			
			stm.close();
			if (isEmpty)
				return null;

			// now: insert the feature vectors into the result object
			Collections.sort(order);

			// The stack holds the open chain of inner objects down to the parent of the current
			// leaf group. The walk below depends on order being sorted lexicographically by its
			// index columns just above.
			@SuppressWarnings("unchecked")
			Stack<MedicoMultiInstanceObject<MedicoMultiInstanceObject>> stack = 
				new Stack<MedicoMultiInstanceObject<MedicoMultiInstanceObject>>();
			
			MedicoMultiInstanceObject<MedicoFeatureVector> toAdd;
			
			// Two or more index columns give a nested result: the outer object, nCol-6
			// intermediate levels, then the leaf that receives feature vectors. With six columns
			// the loop adds no level and the leaf sits directly in obj.
			if (nCol != 5) {
				// We want only one complex object even if there are multiple complex types.
				obj = new MedicoMultiInstanceObject<MedicoMultiInstanceObject>();
				MedicoMultiInstanceObject current = (MedicoMultiInstanceObject)obj;
				for (int i = 0; i < nCol-6; i++) {
					MedicoMultiInstanceObject<MedicoMultiInstanceObject> mio = new MedicoMultiInstanceObject<MedicoMultiInstanceObject>();
					current.add(mio);
					current = mio;
				}
				stack.add(current);
				MedicoMultiInstanceObject<MedicoFeatureVector> mio = new MedicoMultiInstanceObject<MedicoFeatureVector>();
				toAdd = mio;
				current.add(mio);
			}
			else {
				// a single index level: collect the singletons in one flat MedicoMultiInstanceObject
				obj = new MedicoMultiInstanceObject<MedicoFeatureVector>();
				toAdd = (MedicoMultiInstanceObject<MedicoFeatureVector>)obj;
			} // else
			// The primary key is "volumeKey,roiID" unless roiID is -2. For example, 12 and 3 give
			// "12,3", 12 and -1 give "12,-1", and 12 and -2 give "12".
			obj.setPrimaryKey(""+volumeKey+(roiID >= -1 ? ","+roiID : ""));
			if (prevVK >= 0) obj.setVolumeID(prevVK);
			if (prevRK >= 0) obj.setRoiID(prevRK);
			
			// The previous key starts as -1 in every position, so the first entry opens no group
			// and goes into the leaf created above.
			complexType = new int[complexType.length];
			Arrays.fill(complexType, -1);
			
			MedicoMultiInstanceObject<MedicoMultiInstanceObject> mio = null;
			
			for (Iterator<IntArrayComparable<MedicoFeatureVector>> iterator = order.iterator(); iterator.hasNext(); ) {
				IntArrayComparable<MedicoFeatureVector> entry = iterator.next();
				int[] key = entry.getKey();
				
				// Scanning from the last index column, each column whose value is smaller than in
				// the previous key pops one stack level, and reaching column 0 restarts from the
				// outer object. Because the keys are sorted, a single index column never triggers
				// this, so every vector lands in the flat object.
				int index = key.length - 1;
				boolean changed = false;
				while (key[index] < complexType[index]) {
					changed = true;
					if (index == 0) {
						mio = (MedicoMultiInstanceObject<MedicoMultiInstanceObject>)obj;
						break;
					}
					mio = stack.pop();
					index--;
				} // while
				
				// This rebuilds the chain so the stack is again nCol-5 levels deep before a new
				// leaf is attached.
				while (stack.size() < nCol-5) {
					MedicoMultiInstanceObject<MedicoMultiInstanceObject> mio2 = new MedicoMultiInstanceObject<MedicoMultiInstanceObject>();
					mio.add(mio2);
					mio = mio2;
					stack.add(mio);
				} // while
				
				if (changed) {
					// open a new (child) object
					toAdd = new MedicoMultiInstanceObject<MedicoFeatureVector>();
					mio.add(toAdd);
				} // if
				
				toAdd.add(entry.getObject());
				
				complexType = key;
			} // for
			
			return obj;
		} // if
		else {
			// There was no index => create a single instance
		
			if (rs.next()) {
				// Without index columns the layout is ID, VOLUME_ID, ROI_ID, F_DATA. Only the
				// first row is used, and any further row is logged below.
				singletonKey = rs.getInt(1);
				vK = rs.getInt(2); rK = rs.getInt(3);
				if (rs.wasNull())
					rK = -1;
				Blob blob = rs.getBlob(4);
				InputStream is = blob.getBinaryStream();
				ObjectInputStream ois = new ObjectInputStream(is);
				try {
					Object data = ois.readObject();
					obj = (MedicoFeatureVector)data;
				} catch (ClassNotFoundException e) {
					throw new IOException("Failed to retrieve a java object " +
							"from table volume: "+e.getMessage(),e);
				}
				obj.setPrimaryKey(""+singletonKey);
				obj.setVolumeID(vK); obj.setRoiID(rK);
			} // if
		} // else

		if (rs.next())
			log.warning("found more than one result for query:\n\t'"+sql+"'");
		stm.close();
		
		return obj;
	}
	
	/**
	 * Loads the ROI with id roiKey from the database
	 * 
	 * If the roi_file (ROI_FILE column) ends with .mhd or .img, it is loaded as a VolumeMask
	 *    of the referenced volume; a non-NULL region type (REGION_TYPE column) is set as the
	 *    segment type of the mask.
	 * Otherwise the file is expected to contain text content. As first line, the type of the
	 *    selected slice instance is expected, whereas the following lines are loaded by the
	 *    loadSelectedSlice() method of the SelectedSlice object.
	 * The roi_file is given relative to the mask directory.
	 * If none of these cases applies, null is returned to indicate failure.
	 * 
	 * @param roiKey
	 * @return
	 * @throws SQLException 
	 * @throws IOException 
	 * @throws NoSuchVolumeException 
	 */
	public RegionOfInterest loadROI(int roiKey) throws SQLException, IOException, NoSuchVolumeException {
		Statement stm = this.con.createStatement();
		ResultSet rs;
		try {
			rs = stm.executeQuery("SELECT ROI_FILE, VOLUME_ID, REGION_TYPE FROM rois WHERE ROI_ID=" + roiKey);
		} catch (SQLException e) {
			if (e.getErrorCode() == /*ER_NO_SUCH_TABLE*/ 1146)
				return null;
			throw e;
		}
		if (rs.next()) {
			String roiFile = rs.getString(1);
			if (roiFile.endsWith(".mhd") || roiFile.endsWith(".img")) {
				// Volume ID and region type are read before the result set is closed below.
				IMGVolume vol = this.loadVolume(rs.getInt(2));
				String segmentType = rs.getString(3);
				
				rs.close();
				stm.close();

				VolumeMask roi = new VolumeMask(vol, ImageQueryEngine.getMaskDirectory()+roiFile);
				if (segmentType != null)
					roi.getMask().setSegmentType(segmentType);
				roi.setPrimaryKey(roiKey);
				return roi;
			}
			else {
				// Only the first line is read here. It must be "#" followed by the fully qualified
				// SelectedSlice class name, and loadSelectedSlice then reads the file itself.
				BufferedReader in = new BufferedReader(new FileReader(ImageQueryEngine.getMaskDirectory()+roiFile));
				rs.close();
				stm.close();
				// read type signature from first line
				String firstLine = in.readLine();
				in.close();
				
				// examine the type
				if (firstLine != null && firstLine.equals("#"+SelectedSlice.class.getName())) {
					SelectedSlice roi = SelectedSlice.loadSelectedSlice(ImageQueryEngine.getMaskDirectory()+roiFile, this);
					roi.setPrimaryKey(roiKey);
					return roi;
				}
				// else let fall through as not recognized
			}
		}
		rs.close();
		stm.close();
		return null;
	}

	/**
	 * Loads the ROI with name roiFilename from the database
	 * 
	 * For this task, two different cases are distinguished:
	 * 1. For all mhd and img files, it is assumed that they are ROI mask files of the
	 *    referenced volume - other mhd and img files will not work, although no exception
	 *    will be thrown.
	 * 2. For all other files, it is assumed that they contain text content.
	 *    As first line, the type of the selected slice instance is expected,
	 *    whereas the following lines are loaded by the loadSelectedSlice() method of the
	 *    SelectedSlice object. This roi_file must be given as filename relative to the
	 *    mask directory.
	 * If none of the cases above applies, null is returned to indicate failure.
	 * 
	 * @param roiFilename
	 * @return
	 * @throws SQLException 
	 * @throws IOException 
	 */
	public RegionOfInterest loadROI(String roiFilename) throws SQLException, IOException {
		// Backslashes become slashes and one leading slash is dropped so the name matches ROI_FILE
		// as stored; for example "\masks\a.txt" becomes "masks/a.txt". An empty name throws at
		// charAt(0).
		String fn = roiFilename.replaceAll("\\\\", "/");
		if (fn.charAt(0) =='/' || fn.charAt(0) =='\\')
			fn = fn.substring(1);
		
		PreparedStatement stm = this.con.prepareStatement("SELECT ROI_ID, VOLUME_ID, REGION_TYPE FROM rois WHERE ROI_FILE=?");
		ResultSet rs;
		try {
			stm.setString(1, fn);
			rs = stm.executeQuery();
		} catch (SQLException e) {
			if (e.getErrorCode() == /*ER_NO_SUCH_TABLE*/ 1146)
				return null;
			throw e;
		}
		if (rs.next()) {
			int roiKey = rs.getInt(1);
			if (roiFilename.endsWith(".mhd") || roiFilename.endsWith(".img")) {
				IMGVolume vol = this.loadVolume(rs.getInt(2));
				String segmentType = rs.getString(3);
				
				rs.close();
				stm.close();

				VolumeMask roi = new VolumeMask(vol, ImageQueryEngine.getMaskDirectory()+roiFilename);
				if (segmentType != null)
					roi.getMask().setSegmentType(segmentType);
				roi.setPrimaryKey(roiKey);
				return roi;
			}
			else {
				BufferedReader in = new BufferedReader(new FileReader(ImageQueryEngine.getMaskDirectory()+roiFilename));
				rs.close();
				stm.close();
				// read type signature from first line
				String firstLine = in.readLine();
				in.close();
				
				// examine the type
				if (firstLine != null && firstLine.equals("#"+SelectedSlice.class.getName())) {
					SelectedSlice roi = SelectedSlice.loadSelectedSlice(ImageQueryEngine.getMaskDirectory()+roiFilename, this);
					roi.setPrimaryKey(roiKey);
					return roi;
				}
				// else let fall through as not recognized
			}
		}
		rs.close();
		stm.close();
		return null;
	}
	
	/**
	 * checks the mysql database whether there are any values for this volumeKey and roiKey 
	 * @param featureType
	 * @param vKey
	 * @param roiKey
	 * @return true if there are any values, false otherwise
	 * @throws SQLException
	 */
	public boolean matchingFeatureEntries(String featureType, int vKey, int roiKey) throws SQLException {
		Statement stm = this.con.createStatement();
		String sql = "SELECT * FROM "+featureType+" WHERE VOLUME_ID="+vKey;
		// roiKey -1 requires a NULL ROI_ID, while any other negative value, such as -2, adds no
		// ROI condition.
		if (roiKey == -1)
			sql += " AND ROI_ID IS NULL";
		else
			if (roiKey >= 0)
				sql += " AND ROI_ID="+roiKey;
		ResultSet rs;
		try {
			rs = stm.executeQuery(sql);
		} catch (SQLException e) {
			// A missing feature table counts as no entries.
			if (e.getErrorCode() == /*ER_NO_SUCH_TABLE*/ 1146)
				return false;
			throw e;
		}
		if (rs.next()) {
			stm.close();
			return true;
		}
		stm.close();
		return false;
	}

	/**
	 * Returns the integer primary keys for the pairs of PATIENT_ID and ACCESSION_NO (where "," is the separator
	 * within the strings of patientIdentifiers)
	 * @param patientIdentifiers
	 * @return such an array pIDs that all don't have equal values, i.e. if multiple patient identifiers specify
	 *    the same patient, they have the same pIDs[i], but if two identifiers are wrong, no such element
	 *    exists - if none of the patients can be found, -1 is returned for that element. Thereby pIDs[i]
	 *    contains the primary key specifying the patient of patientIdentifiers[i]
	 * @throws NoSuchElementException if one of the key strings (with ",") doesn't contain exactly one ",".
	 * @throws SQLException 
	 */
	public int[] getPatientKeys(List<String> patientIdentifiers) throws NoSuchElementException, SQLException {
		int i = 0;
		List<StringSorting> order = new ArrayList<StringSorting>();
		List<String> params = new ArrayList<String>();
		
		String sql = "SELECT P_ID, PATIENT_ID, ACCESSION_NO FROM patient " +
				"WHERE (PATIENT_ID,ACCESSION_NO) IN (";
		for (Iterator<String> iterator = patientIdentifiers.iterator(); iterator.hasNext(); ) {
			String idStr = iterator.next();
			// String.split drops trailing empty strings, so "P1," yields one part and is rejected
			// like an identifier with two commas.
			String[] split = idStr.split(",");
			if (split.length != 2)
				throw new NoSuchElementException("Illegal patient identifier at position "+i+": '"+idStr+"'");
			
			// Each pair becomes one (?,?) group. For example, ["P1,A7","P2,A9"] gives IN
			// ((?,?),(?,?)) with parameters P1, A7, P2, A9.
			sql += "(?,?)";
			params.add(split[0]);
			params.add(split[1]);
			if (iterator.hasNext())
				sql += ",";
			
			order.add(new StringSorting(idStr,i++));
		} // for
		sql += ") ORDER BY PATIENT_ID,ACCESSION_NO";
		
		Collections.sort(order);
		PreparedStatement stm = this.con.prepareStatement(sql);
		for (int p = 0; p < params.size(); p++)
			stm.setString(p + 1, params.get(p));
		ResultSet rs = stm.executeQuery();
		
		i = 0;
		List<String> found = new ArrayList<String>();
		int[] pIDs = new int[patientIdentifiers.size()];
		// Positions whose pair matches no row keep -1.
		Arrays.fill(pIDs,-1);
		while (rs.next()) {
			found.add(rs.getString(2)+","+rs.getString(3));
			// the rows come sorted by patient: each goes to the positions that name it (compared as the database does, ignoring case)
			for (StringSorting requested : order)
				if (requested.str.equalsIgnoreCase(found.get(i)))
					pIDs[requested.index] = rs.getInt(1);
			i++;
		} // while
		stm.close();
		
		// i counts the rows returned, so the warning also fires when several identifiers name the
		// same patient.
		if (i != patientIdentifiers.size())
			log.warning("Found only the following "+i+" patients: "+found.toString()+" " +
					"-- the others get -1");

		return pIDs;
	}
	
}
