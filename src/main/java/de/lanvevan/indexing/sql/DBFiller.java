package de.lanvevan.indexing.sql;

import de.lanvevan.engines.ImageQueryEngine;
import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.indexing.data.volume.NoSuchVolumeException;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.generator.BasicFeatureGenerator;
import de.lanvevan.simQueries.select.RegionOfInterest;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMask;

import dm.data.DataObject;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MRObjects.MRDataObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**** De.Medico - Data base filler
 ****/
public class DBFiller {
	private Connection con;
	private DBRetriever retr;
	private BasicFeatureGenerator gen = new BasicFeatureGenerator();
	/**
	 * When true, feature rows go out as one JDBC batch per call to saveFeature instead of one
	 * INSERT per row. It is static, so it applies to every instance.
	 */
	public static boolean ADD_FEATURES_BATCH_WISE = false;
	private transient Logger log = Logger.getLogger(DBFiller.class.getName());
	
	/**
	 * Default constructor
	 */
	public DBFiller() throws IOException, ClassNotFoundException, SQLException {
		con = DBConnector.connect();
		retr = new DBRetriever(con);
	}
	
	/**
	 * Constructor when a DB connection already exists
	 * @param con  an existing database connection
	 */
	public DBFiller(Connection con) {
		this.con = con;
		retr = new DBRetriever(con);
	}
	
	public Connection getConnection() {
		return con;
	}

	/**
	 * Stores an .mhd image volume in the De.Medico DB
	 * @param scanPath  filename/path relative to the images base directory
	 * @param metaDataOnly  set true if you plan to store the raw image data later stored in the .mhd file, i.e. when filling 
	 * 	the database with a ton of scans via command line
	 * @return the primary key 'VOLUME_ID' (SQL) in table 'VOLUME' of the stored image scan
	 * @throws IOException if the given path is not found
	 * @throws SQLException in case of problems with the SQL database
	 */
	public int insertScan(String scanPath, boolean metaDataOnly) throws IOException, SQLException {
		String offsetDir = ImageQueryEngine.getVolumeBaseDirectory();
		File file = new File(offsetDir + scanPath);
		if (file.isDirectory()) {
			// load as DICOM path or store in DB ? 
			throw new IllegalArgumentException("DICOM insertion not yet supported");
		} else if (!scanPath.endsWith(".mhd") && !scanPath.endsWith(".img"))
			throw new IllegalArgumentException("insertScan() expects an .mhd/.img file");

		IMGVolume volume = new IMGVolume(offsetDir + scanPath);
		return this.insertScan(volume, metaDataOnly);
	}
	
	/**
	 * Stores an .mhd image volume in the De.Medico DB
	 * @param volume  a volume that was loaded before
	 * @param metaDataOnly  set true if you plan to store the raw image data later stored in the .mhd file, i.e. when filling 
	 * 	the database with a ton of scans via command line
	 * @return the primary key 'VOLUME_ID' (SQL) in table 'VOLUME' of the stored image scan
	 * @throws IOException if the given path is not found
	 * @throws SQLException in case of problems with the SQL database
	 */
	public int insertScan(IMGVolume volume, boolean metaDataOnly) throws IOException, SQLException {
		String scanPath = volume.getFilename();
		scanPath = scanPath.replaceAll("\\\\", "/");
		String offset = ImageQueryEngine.getVolumeBaseDirectory();
		offset = offset.replaceAll("\\\\", "/");
		if (offset.startsWith("/") && !scanPath.startsWith("/"))	// IMGVolume drops the leading '/' of its file name
			offset = offset.substring(1);
		// Stores the path relative to the volume base directory. Backslashes are turned into '/'
		// on both sides first so the prefix test works for Windows paths. Example: base "C:\img\"
		// and file "C:\img\ct\a.mhd" both normalize, and "ct/a.mhd" is stored.
		if (scanPath.startsWith(offset)) {
			scanPath = scanPath.substring(offset.length());
		}
		if (scanPath.charAt(0) == '/' || scanPath.charAt(0) == '\\') {	// absolute path entered?
			scanPath = scanPath.substring(1);
		}
		
		String seriesID = volume.getSeriesID();
		String studyID = volume.getStudyID();
		int vKey;
		// A series is identified by series label plus study label. If the pair is already stored,
		// its existing key is returned and nothing is inserted, so repeated calls are idempotent.
		if ((vKey = this.seriesContained(seriesID, studyID)) != -1)
			return vKey;

		String patientID = volume.getPatientID();
		String accNumber = volume.getAccesionNumber();
		String examinationDate = volume.getExaminationDate();
		
		PreparedStatement pst = con.prepareStatement("SELECT P_ID FROM patient WHERE PATIENT_ID=? AND ACCESSION_NO=?");
		pst.setString(1, patientID);
		pst.setString(2, accNumber);
		ResultSet rs = pst.executeQuery();
		int pID = -1;
		// Patients are reused by the pair (PATIENT_ID, ACCESSION_NO). A new row is only added when
		// no row matches.
		if (!rs.next()) {
			PreparedStatement insert = con.prepareStatement("INSERT INTO patient VALUES (NULL,?,?,NULL)");
			insert.setString(1, patientID);
			insert.setString(2, accNumber);
			insert.executeUpdate();
			insert.close();
		
			Statement stm = con.createStatement();
			rs = stm.executeQuery("/*!SELECT LAST_INSERT_ID()*/");
			if (!rs.next()) {
				throw new SQLException("you have not inserted patient '" + patientID + "', '" + accNumber + "' via a correct auto_increment");
			}
			
			pID = rs.getInt(1);
			stm.close();
		} else {
			pID = rs.getInt(1);
		}
		
		pst.close();

		// gathering .mhd information to store in DB
		int[] dimension_sizes = volume.getDimension();
		double[] spacings = volume.getSpacing();
		double[] offsets = volume.getOffset();
		String transM = volume.getTransformMatrixString();
		short[] intensityRange = volume.getIntensityRange();

		if (metaDataOnly) {
			// Numbers are formatted with Locale.ENGLISH so doubles use a '.' decimal separator.
			// For example, 0.5 becomes "0.5" and not "0,5", which would split the value into two
			// SQL values. The string fields are bound as parameters, and the five '?' are filled
			// in the order series, study, date, matrix, path.
			PreparedStatement ps = con.prepareStatement("INSERT INTO volume (VOLUME_LABEL, E_LABEL, P_ID, E_DATE, DCM_MODALITY, DIM_SIZE_X, DIM_SIZE_Y, DIM_SIZE_Z, SPACING_X, SPACING_Y, SPACING_Z, OFFSET_X, OFFSET_Y, OFFSET_Z, TRANSFORM_M, INTENSITY_MIN, INTENSITY_MAX, MHD_FILE) VALUES " 
				+ String.format(Locale.ENGLISH, "(?,?,%d,?,'CT',%d,%d,%d,%f,%f,%f,%f,%f,%f,?,%d,%d,?)",
					pID, dimension_sizes[0], dimension_sizes[1], dimension_sizes[2], spacings[0], spacings[1], spacings[2],
					offsets[0], offsets[1], offsets[2], intensityRange[0], intensityRange[1]));
			ps.setString(1, seriesID);
			ps.setString(2, studyID);
			ps.setString(3, examinationDate);
			ps.setString(4, transM);
			ps.setString(5, scanPath);
			ps.executeUpdate();
			ps.close();
		} else {
			PreparedStatement ps = con.prepareStatement("INSERT INTO volume (VOLUME_LABEL, E_LABEL, P_ID, E_DATE, DCM_MODALITY, DIM_SIZE_X, DIM_SIZE_Y, DIM_SIZE_Z, SPACING_X, SPACING_Y, SPACING_Z, OFFSET_X, OFFSET_Y, OFFSET_Z, TRANSFORM_M, INTENSITY_MIN, INTENSITY_MAX, MHD_FILE, IMG_DATA) VALUES " 
				+ String.format(Locale.ENGLISH, "(?,?,%d,?,'CT',%d,%d,%d,%f,%f,%f,%f,%f,%f,?,%d,%d,?,?)",
					pID, dimension_sizes[0], dimension_sizes[1], dimension_sizes[2], spacings[0], spacings[1], spacings[2],
					offsets[0], offsets[1], offsets[2], intensityRange[0], intensityRange[1])); 
			ps.setString(1, seriesID);
			ps.setString(2, studyID);
			ps.setString(3, examinationDate);
			ps.setString(4, transM);
			ps.setString(5, scanPath);
			short[][] voxels = volume.getVoxels();
			System.out.println("voxels.l: " + voxels.length + "; ");
			System.out.println("voxels[0].l: " + voxels[0].length);
			System.out.println("voxels[voxels.l-1].l: " + voxels[voxels.length-1].length);
			ps.setObject(6, voxels);
			ps.execute();
			ps.close();		
		}
		
		Statement stm = con.createStatement();
		// The volume key comes from the volume insert just executed. The patient insert happened
		// earlier, so its key is no longer the last one.
		rs = stm.executeQuery("/*!SELECT LAST_INSERT_ID()*/");
		if (rs.next()) {
			vKey = rs.getInt(1);
		} else {
			throw new SQLException("you have not inserted volume '" + seriesID + "' via a correct auto_increment");
		}
		stm.close();
		return vKey;
	}

	/**
	 * Stores a ROI (in mhd/mask- or config-format) in the De.Medico DB
	 * @param roiFilename  a valid relative filename/path
	 * @param organ  organ to be displayed (optional, may also be entered in roi file)
	 * @param regionType  optional region type
	 * @return  the submitted ROI
	 * @throws SQLException remarkable problems with the database
	 * @throws IOException {@link VolumeMask} reports IO problems when reading mhd-roi's from file or {@link SelectedSlice} configs
	 * @throws NoSuchVolumeException 
	 */
	public RegionOfInterest insertROI(String roiFilename, String organ, String regionType) throws SQLException, IOException, NoSuchVolumeException {		
		// Normalizing separators and dropping a leading '/' gives the form stored in ROI_FILE.
		// This form is also what the retry below passes back in, and normalizing it again leaves
		// it unchanged.
		String fn = roiFilename.replaceAll("\\\\", "/");				// regularize File Separator
		if (fn.charAt(0) == '/' || fn.charAt(0) == '\\')
			fn = fn.substring(1);
		try {
			if (roiFilename.endsWith(".mhd") || roiFilename.endsWith(".img")) {
				VolumeMask roi = new VolumeMask(this.retr, ImageQueryEngine.getMaskDirectory() + fn);	// first load the ROI (from .mhd/.img)

				PreparedStatement pst = con.prepareStatement("INSERT INTO rois VALUES (NULL, " + roi.getParentVolume().getPrimaryKey() + ",?,?,?)");
				// An organ given as an argument takes precedence over the organ recorded in the
				// mask. If neither is set, NULL is stored.
				pst.setString(1, organ == null ? (roi.getOrgan() == null ? null : String.valueOf(roi.getOrgan())) : organ);
				// Region types are stored in lower case so they compare uniformly.
				pst.setString(2, regionType == null ? null : regionType.toLowerCase());
				pst.setString(3, fn);
				pst.executeUpdate();
				pst.close();
		
				Statement stm = con.createStatement();
				ResultSet rs = stm.executeQuery("/*!SELECT LAST_INSERT_ID()*/");
				if (rs.next()) {
					roi.setPrimaryKey(rs.getInt(1));
					stm.close();
					return roi;
				} else {
					throw new SQLException("you have not inserted ROI '" + fn + "' via a correct auto_increment");
				}
		
			} else {	// for the moment only .mhd and selected slice are supported
				// Files that are not .mhd/.img must start with the header line '#' plus the
				// SelectedSlice class name. An empty file is rejected with the same error.
				BufferedReader in = new BufferedReader(new FileReader(ImageQueryEngine.getMaskDirectory() + fn));
				String firstLine = in.readLine();
				in.close();
				if (firstLine == null)
					throw new IllegalArgumentException("ROI file format of file '" + fn + "' unkown");
				else	// TODO differ SelectedSlices from more than one slice here (e.g. ROIs)
					if (!firstLine.equals('#'+SelectedSlice.class.getName()))
						throw new IllegalArgumentException("ROI file format of file '" + fn + "' unkown; unknown header '" + firstLine + "'");
				
				SelectedSlice roi = SelectedSlice.loadSelectedSlice(ImageQueryEngine.getMaskDirectory() + fn, retr);	
				PreparedStatement pst = con.prepareStatement("INSERT INTO rois VALUES (NULL, " + roi.getParentVolume().getVolumeID() + ",?,?,?)");
				pst.setString(1, organ);
				pst.setString(2, regionType == null ? null : regionType.toLowerCase());
				pst.setString(3, fn);
				pst.executeUpdate();
				pst.close();

				Statement stm = con.createStatement();
				ResultSet rs = stm.executeQuery("/*!SELECT LAST_INSERT_ID()*/");
				if (rs.next()) {
					roi.setPrimaryKey(rs.getInt(1));
					stm.close();
					return roi;
				} else {
					throw new SQLException("you have not inserted ROI '" + fn + "' via a correct auto_increment");
				}
				
			}
		} catch (SQLException e) {
			// MySQL error 1146 means the table does not exist. The rois table is created, and then
			// the whole insertion is repeated once the table is present.
			if (e.getErrorCode() == 1146) {	// table or view does not exist
				this.initializeROISTable();
				return this.insertROI(fn, organ, regionType);
			}
			throw e;
		}
	}
	
	private void initializeROISTable() throws SQLException {
		Statement stm = con.createStatement();
		String sql = "create table if not exists rois (" +
			    "ROI_ID        integer unsigned      primary key auto_increment," +
			    "VOLUME_ID     integer unsigned      not null references volumes(VOLUME_ID) on delete cascade," +
			    "ORGAN         varchar(50), /* localization within the body */" +
			    "REGION_TYPE   varchar(50), /* lower-case description of region? e.g. 'lesion', 'organ' */" +
			    "ROI_FILE      varchar(255) not null /* filename path relative to a globally known offset path */" +
			") ENGINE = InnoDB"; 		// needed for 'foreign key'
		stm.execute(sql);
		stm.close();
	}

	/**
	 * Checks whether the given series is already stored in the database
	 * @param seriesLabel  the value of DICOM-header's field 0x0020,0x000E (SeriesInstanceUID)
	 * @param studyLabel  the value of DICOM-header's field 0x0020,0x000D (StudyInstanceUID)
	 * @return -1 when the series does not exist; the volume's key otherwise
	 * @throws SQLException
	 */
	public int seriesContained(String seriesLabel, String studyLabel) throws SQLException {
		PreparedStatement stm;
		ResultSet rs;
		try {
			stm = con.prepareStatement("SELECT VOLUME_ID FROM volume WHERE VOLUME_LABEL=? AND E_LABEL=?");
			stm.setString(1, seriesLabel);
			stm.setString(2, studyLabel);
			rs = stm.executeQuery();
		} catch (SQLException e) {
			// A missing table means nothing has been stored yet. The patient and volume tables are
			// created, and -1 ("not contained") is returned without querying again.
			if (e.getErrorCode() == 1146) {	// table or view does not exist
				this.initializeDB();
				return -1;
			}
			throw e;
		}
		int vKey = -1;
		if (rs.next()) {
			vKey = rs.getInt(1);
		}
		stm.close();	// TODO do we need to close an result set?
		return vKey;
	}
	
	private void initializeDB() throws SQLException {
		Statement stm = con.createStatement();
		String sql = "create table if not exists patient (" +
				    "P_ID          integer unsigned      primary key auto_increment," +
				    "PATIENT_ID    varchar(50)  not null," +	// check for a maximum value referenced by DICOM standard?
				    "ACCESSION_NO  varchar(50)  not null," +	// check for a maximum value referenced by DICOM standard?
				    "SEX           char(1)" +
				") ENGINE = InnoDB";			// needed for 'foreign key'
		
		stm.execute(sql);
		stm.close();
		
		stm = con.createStatement();
		// The column order here must match the INSERT statements in insertScan. The patient table
		// is created first because volume references it.
		sql = "create table if not exists volume (" +
			    "VOLUME_ID     integer unsigned      primary key auto_increment," +
			    "VOLUME_LABEL  varchar(100) not null, /* DCM_SeriesInstanceUID */" +
			    "E_LABEL       varchar(100) not null, /* DCM_StudyInstanceUID */" +
			    "P_ID          integer unsigned      not null references patient(P_ID) on delete cascade," +
			    "E_DATE        date,                  /* so far missing in .mhd */" +		// TODO check this for what we get here
			    "DCM_MODALITY  varchar(100) not null," +
			    "DIM_SIZE_X    integer unsigned      not null," +
			    "DIM_SIZE_Y    integer unsigned      not null," +
			    "DIM_SIZE_Z    integer unsigned      not null," +
			    "SPACING_X     float        not null," +
			    "SPACING_Y     float        not null," +
			    "SPACING_Z     float        not null," +
			    "OFFSET_X      float        not null," +
			    "OFFSET_Y      float        not null," +
			    "OFFSET_Z      float        not null," +
			    "TRANSFORM_M   varchar(100) not null,  /* transform matrix (3x3) separated by ' ' */" +
			    "INTENSITY_MIN integer      not null," +
			    "INTENSITY_MAX integer      not null," +
			    "BODY_REGION   varchar(25)," +						// TODO all points ok? 
			    "MHD_FILE      varchar(255),           /* filename path relative to a globally known offset path */" +
			    "IMG_DATA      LONGBLOB                /* java stream dump of the voxel array */" +
			") ENGINE = InnoDB";			// needed for 'foreign key'

		stm.execute(sql);
		stm.close();
	}
	
	/**
	 * Generates features for an existing volume in the database. Does NOT store them in the DB.
	 * @param featureTypes  array of feature types (map names)
	 * @param studyLabel  the study's ID the image is associated to as stored in the DB
	 * @param volumeID numeric value (the volume's key in the DB) or the series ID as stored in the DB
	 * @param vKey an array of 1 or zero elements; its 0. element receives the volume's key, so this argument
	 * 		also serves to remember the volume's key for subsequent, batch access (vKey is an output argument).
	 * 		If null or empty, a new internal array is used instead.
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 * @throws NoSuchVolumeException
	 */
	public MedicoDataObject[] generateFeatures(String[] featureTypes, String studyLabel, String volumeID, int vKey[]) throws SQLException, IOException, NoSuchVolumeException {
		// step 0: check the volume's existence -- a numeric value is taken as the volume's key in the DB
		if (vKey == null  || vKey.length == 0)
			vKey = new int[1];
		
		// Any volumeID that parses as an integer is used directly as the volume key, without
		// checking that it exists. Only non-numeric IDs are looked up by series and study label.
		try {
			vKey[0] = Integer.parseInt(volumeID);
		} catch (NumberFormatException e) {
			vKey[0] = this.seriesContained(volumeID, studyLabel);
			if (vKey[0] == -1)
				throw new NoSuchVolumeException(volumeID+","+studyLabel);
		}
		
		// step 1: load volume
		IMGVolume volume = retr.loadVolume(vKey[0]);
		// step 2: generate features
		return gen.generateFeatures(volume, featureTypes);
	}
	
	/**
	 * Generates and automatically stores features
	 * @param featureTypes  array of feature types (map names)
	 * @param studyLabel  the study's ID the image is associated to as stored in the DB
	 * @param volumeID numeric value (the volume's key in the DB) or the series ID as stored in the DB
	 * @return  the number of the successfully inserted features
	 * @throws SQLException
	 * @throws IOException
	 * @throws NoSuchVolumeException
	 */
	public int saveFeatures(String featureTypes[], String studyLabel, String volumeID) throws SQLException, IOException, NoSuchVolumeException {
		// step 1: generate features
		int[] vKey = new int[]{-1};
		DataObject features[] = this.generateFeatures(featureTypes, studyLabel, volumeID, vKey);
		// step 2: write them to the database
		int numberOfSucessfulInsertions = 0;
		for (int i = 0; i < features.length; ++i) {
			// Pairs featureTypes[i] with features[i]. This assumes the generator returns exactly
			// one object per requested type, in the same order. A result of 0 (already stored)
			// counts as successful, and only -1 does not.
			int numInsertions = this.saveFeature(featureTypes[i], features[i], vKey[0], -1);
			if (numInsertions >= 0)
				++numberOfSucessfulInsertions;
		}
		return numberOfSucessfulInsertions;
	}
	
	/**
	 * Generates the relevant features of the query context and stores them (only F_DATA is stored).
	 * @param qc  the query context
	 * @return  the number of the successfully inserted features
	 */
	public int saveFeatures(QueryContext qc) throws SQLException, IOException {
		// Uses a fresh generator instead of the field set through setGen.
		BasicFeatureGenerator gen = new BasicFeatureGenerator();
		qc.queryObject = gen.generateFeatures(qc);
		int i = 0, numberOfSucessfulInsertions = 0;
		for (String f_type : qc.relevantFeatures) {
			// For an MRDataObject, representation i belongs to the i-th relevant feature.
			// Otherwise the single query object is stored under every relevant feature type. A
			// missing ROI is passed as -1, so no ROI_ID column is written.
			int numInsertions = this.saveFeature(f_type, (qc.queryObject instanceof MRDataObject ? ((MRDataObject)qc.queryObject).representations[i]
			        									: qc.queryObject), qc.queryImage.getVolumeID(), (qc.regionOfInterest == null ? -1 : qc.regionOfInterest.getPrimaryKey()));
			if (numInsertions >= 0)
				++numberOfSucessfulInsertions;
			++i;
		}
		return numberOfSucessfulInsertions;
	}
	
	/**
	 * Saves a feature to the DB; creates the feature table if it does not exist yet.
	 * @param featureType
	 * @param feature
	 * @param vKey
	 * @param roiKey
	 * @return
	 * @throws SQLException
	 */
	private int saveFeature(String featureType, DataObject feature, int vKey, int roiKey) throws SQLException {
		// (0,0) find proper column names for MI_object (depends on complexity of feature, too!)
		int[] complexType = null;
		int ids[] = null;
		int structurePosition = -1;
		// Only multi-instance features get MI_n columns. complexType gives one entry per nesting
		// depth, and ids holds the current position at each depth, starting at 0.
		if (feature instanceof MultiInstanceObject) {
			complexType = DBConnector.getFeatureType(feature);
			ids = new int[complexType.length];
			Arrays.fill(ids, 0);
			structurePosition = 0;
		}
		
		//0.0 fix thumbnails[3 x 3] names, ... (not allowed to contain a x!)
		if (featureType.startsWith("thumbnails")) {
			// Searches from index 11, which is past "thumbnails" and the character after it.
			int next_x_token = featureType.indexOf('x', 11);
			if (next_x_token != -1)
				featureType = featureType.replace('x', '_');
		}

		// If a matching row for this type, volume and ROI already exists, the feature is not
		// stored again, and 0 insertions are reported.
		if (this.retr.matchingFeatureEntries(featureType, vKey, roiKey))
			return 0;
		
		PreparedStatement ps = null;
		if (ADD_FEATURES_BATCH_WISE) {
			String sql = "INSERT INTO " + featureType + " (VOLUME_ID, ";
			String values = "VALUES (" + vKey + ",";
	
			// In batch mode the MI values vary per row, so they become '?' placeholders. The
			// volume and ROI keys are fixed for the whole batch and are written as literals.
			if (complexType != null) {
				for (int i = 1; i <= complexType.length; ++i) {
					sql += "MI_" + i + ", ";
					values += "?,";
				}
			}
			if (roiKey != -1) {
				sql += "ROI_ID, ";			// TODO check naming in DB
				values += roiKey + ",";
			}
			
			sql += "F_DATA) " + values + "?)";
			try {
				ps = con.prepareStatement(sql);
			} catch (SQLException e) {
				// If preparing the statement fails because the feature table does not exist, the
				// table is created and the statement is prepared once more.
				if (e.getErrorCode() == 1146) {	// table or view does not exist
					this.generateFeatureTable(featureType, complexType);
					ps = con.prepareStatement(sql);
				} else
					throw e;
			}
		}
		
		int insertions = this.saveFeature(featureType, feature, complexType, ids, structurePosition, vKey, roiKey, ps);
		
		// The batch is executed only after the recursive calls have added every row. If the table
		// is still missing, it is created and the batch is executed again.
		if (ps != null) {
			int batches[];
			try {
				batches = ps.executeBatch();
			} catch (SQLException e) {
				if (e.getErrorCode() == 1146) {	// table or view does not exist
					this.generateFeatureTable(featureType, complexType);
					batches = ps.executeBatch();
				} else
					throw e;
			}
			// Each row added counts as one insertion, so the batch result should have the same
			// length.
			assert batches.length == insertions : "Number of insertions '" + insertions + "' != number of batches '" + batches.length + "'; batches = " + Arrays.toString(batches);
			ps.close();
		}
		
		return insertions;
	}
	
	/**
	 * 
	 * @param featureType
	 * @param feature
	 * @param complexType
	 * @param ids
	 * @param structurePosition  current depth within the multi-instance structure; -1 for a feature that is no MultiInstanceObject
	 * @param vKey
	 * @param roiKey
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("unchecked")	// for iterator
	private int saveFeature(String featureType, DataObject feature, int[] complexType, int ids[], int structurePosition, 
			int vKey, int roiKey, PreparedStatement ps) throws SQLException {
		int inserted = 0;
		if (structurePosition == -1) {
			return this.saveFeature(featureType, feature, null, null, vKey, roiKey, ps);
		} else {
			assert complexType != null && ids != null;
			MultiInstanceObject miObj = null;
			if (complexType[structurePosition] == DBConnector.MULTI_INSTANCE) {
				// Entering a depth restarts the counters for this depth and every deeper one.
				// Example: at depth 1 with ids {2,5,1}, the ids become {2,0,0}, so the instances
				// of each parent are numbered from 0 again.
				Arrays.fill(ids, structurePosition, ids.length, 0);	// to reset ids which are positioned after the current one
				int currentInsertions;
				miObj = (MultiInstanceObject)feature;
				Iterator iterator = miObj.iterator();
				while (iterator.hasNext()) {
					DataObject obj = (DataObject)iterator.next();
					// At the deepest level the children are leaf objects and are stored as rows.
					// Above that level, each child is itself a multi-instance object and is walked
					// one level deeper.
					if (structurePosition == ids.length-1) {	// last is a FractalObject, otherwise MultiInstanceObject
						currentInsertions = this.saveFeature(featureType, obj, complexType, ids, vKey, roiKey, ps);
					} else {
						currentInsertions = this.saveFeature(featureType, obj, complexType, ids, structurePosition+1, vKey, roiKey, ps);
					}
					// The counter is increased after the child is stored, so the first instance
					// gets index 0.
					++ids[structurePosition];
					
					// A single failed row aborts the walk and returns -1. Rows stored before the
					// failure stay stored.
					if (currentInsertions < 0)
						return -1;
					else
						inserted += currentInsertions;
				}
			}
		}
		return inserted;
	}
	
	/**
	 * 
	 * @param featureType TODO escape strings!? (remove special characters from featureType (y-values actually should only be 'F')
	 * @param feature
	 * @param vKey
	 * @return
	 * @throws SQLException
	 */
	private int saveFeature(String featureType, DataObject feature, int[] complexType, int ids[], int vKey, 
			int roiKey, PreparedStatement ps) throws SQLException {
		if (ps == null) {
			// Without a batch statement, each row gets its own INSERT. The MI indexes and keys are
			// written as literals, and only F_DATA is bound.
			String sql = "INSERT INTO " + featureType + " (VOLUME_ID, ";
			String values = "VALUES (" + vKey + ",";

			if (complexType != null) {
				for (int i = 0; i < complexType.length; ++i) {
					sql += "MI_" + (i+1) + ", ";
					values += ids[i] + ",";
				}
			}
			if (roiKey != -1) {
				sql += "ROI_ID, ";			// TODO check naming in DB
				values += roiKey + ",";
			}
			
			sql += "F_DATA) " + values + "?)";
	
			PreparedStatement pst = con.prepareStatement(sql);
			pst.setObject(1, feature);
			int changed;
			try {
				changed = pst.executeUpdate();
			} catch (SQLException e) {
				// If the table was missing, it is created and the same prepared statement is run
				// again with F_DATA bound once more.
				if (e.getErrorCode() == 1146) {	// table or view does not exist
					this.generateFeatureTable(featureType, complexType);
					pst.setObject(1, feature);
					changed = pst.executeUpdate();
				} else
					throw e;
			} finally {
				pst.close();
			}
			
			// Any count other than exactly one changed row is reported as failure (-1).
			if (changed != 1)		// should always additionally be caught as exception, so this check should not be necessary
				return -1;
		
		} else {
			// The parameter order must match the batch SQL built above: MI_1..MI_n first, then
			// F_DATA.
			int currentIndex = 1;
			if (complexType != null) {
				for (int i = 0; i < ids.length; ++i) {
					ps.setInt(currentIndex, ids[i]);
					++currentIndex;
				}
			}
			ps.setObject(currentIndex, feature);
			ps.addBatch();
		}
		
		return 1;
	}
	
	private boolean generateFeatureTable(String featureType, int[] complexType) throws SQLException {
		String sql = "CREATE TABLE IF NOT EXISTS " + featureType + " (" +
					 "ID integer unsigned primary key auto_increment," +
					 "VOLUME_ID integer unsigned not null,";

		int countMI = 0;
		if (complexType != null) {
			for (int i = 0; i < complexType.length; ++i) {
				// A column is only added for depths marked MULTI_INSTANCE, and the columns are numbered
				// consecutively from MI_1.
				if (complexType[i] == DBConnector.MULTI_INSTANCE) {						// add MultiInstanceObject depth row
					++countMI;
					sql += "MI_" + countMI + " integer unsigned,";
				}
			}
		}
		
		// ROI_ID is nullable, so feature rows without a region of interest fit in the same table.
		sql += "ROI_ID int unsigned, /* optional reference to region of interest in table rois */ F_DATA blob not null) ENGINE = InnoDB";

		Statement stm = con.createStatement();
		stm.execute(sql);
		stm.close();
		
		// next put index-indicating files (DBConnector) anew
		Properties props = new Properties();
		// Registers the new table in the indexing properties. If that fails, a RuntimeException is
		// raised even though the table itself already exists.
		props.setProperty("featureTables", featureType);
		try {
			DBConnector.addIndexProperties(props);
			return true;
		} catch (IOException e) {
			log.log(Level.SEVERE, e.getMessage() + "; need to update indexing properties", e);
			throw new RuntimeException("IOException: " + e.getMessage() + "; need to update indexing properties", e);
		}
	}

	/**
	 * @return the gen
	 */
	public BasicFeatureGenerator getGen() {
		return gen;
	}

	/**
	 * @param gen the gen to set
	 */
	public void setGen(BasicFeatureGenerator gen) {
		this.gen = gen;
	}
}
