package de.lanvevan.indexing.sql;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.volume.DummyVolume;
import de.lanvevan.indexing.data.volume.NoSuchVolumeException;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.select.RegionOfInterest;

import dm.data.DataObject;
import dm.data.DistanceMeasure;
import dm.data.database.Database;
import dm.util.PriorityQueue;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class SequSQLDB<T extends MedicoDataObject> implements Database<T>,Serializable {
	private static final long serialVersionUID = 8558202245591526174L;
	private static Logger log = Logger.getLogger(SequSQLDB.class.getName());
	/** DBFiller for the respective type of data objects */
	protected DBFiller filler;
	/** DBRetriever for the respective type of data objects */
	protected DBRetriever retriever;
	/** distance measure */
	protected DistanceMeasure<T> dm = null;
	
	protected String tableSpecification = null;
	protected String tableJoinWhereClause = null;
	protected List<String> tableNames = null;
	protected DummyVolume dummy = new DummyVolume(null);
	
	/**
	 * generate a table specification like:<br>
	 * 'H_EDH_DE_COLOR_GLOBAL_RGB t1'<br> for simple feature<br>
	 * or:<br>
	 * 'H_EDH_DE_COLOR_GLOBAL_RGB t1, H_EDH_DE_COLOR_TAMURA t2' (with join where clause) for a combined feature
	 */
	protected void generateTableSpecification() {
		assert(tableNames != null);
		// Both strings are rebuilt from tableNames, so this also drops any patient or organ filter
		// appended later.
		tableSpecification = "";
		tableJoinWhereClause = "";
		int tableID = 1;
		for (Iterator<String> iterator = tableNames.iterator(); iterator
				.hasNext();) {
			String tableName = iterator.next();
			tableSpecification += tableName+" t"+tableID;
			if (iterator.hasNext()) {
				tableSpecification += ", ";
				// Each table after the first is joined to its predecessor; for A, B, C this gives
				// "t1.VOLUME_ID=t2.VOLUME_ID AND t1.ROI_ID<=>t2.ROI_ID AND
				// t2.VOLUME_ID=t3.VOLUME_ID AND t2.ROI_ID<=>t3.ROI_ID". The null-safe <=> lets
				// whole-volume rows with a NULL ROI_ID match each other. A single table leaves the
				// clause empty.
				tableJoinWhereClause += (tableID==1? "" : " AND ") + "t"+tableID +".VOLUME_ID=t" + (tableID+1) + ".VOLUME_ID AND "
								 + "t"+tableID +".ROI_ID<=>t" + (tableID+1) + ".ROI_ID";
			}
			tableID++;
		}
	}


	/**
	 * not implemented for this model
	 */
	public double CoreDistance(String id, double maxDist, int k,
			@SuppressWarnings("rawtypes") List[] lists) {
		throw new UnsupportedOperationException();
	}

	/**
	 * not implemented for this model
	 */
	public List<String> epsRange(String key, double epsilon) {
		throw new UnsupportedOperationException();
	}
	
	public List<T> epsRange(DataObject queryObject, double epsilon) {
		List<T> epsNeighbors = new ArrayList<T>();
		T query = (T) queryObject;
		List<Double> distances = new ArrayList<Double>();
		for (Iterator<T> it = objectIterator(); it.hasNext(); ) {
			T d = it.next();
			double dist = dm.distance(query, d);
			if(dist < epsilon){
				// Distances and neighbours are inserted at the same position, so both lists stay
				// sorted by ascending distance. Only objects strictly closer than epsilon are
				// kept.
				int pos = Collections.binarySearch(distances, dist);
				if (pos < 0)
					pos = -pos - 1;
				distances.add(pos, dist);
				epsNeighbors.add(pos, d);
			}
		}
		return epsNeighbors;
	}
	
	/**
	 * not implemented for this model
	 */
	public List<Integer> getClassIDs() {
		throw new UnsupportedOperationException();
	}

	public int getCount() {
		try (Statement stm = retriever.getConnection().createStatement()) {
			if (tableSpecification == null)
				generateTableSpecification();
			// a NULL ROI_ID (a whole volume) counts as -1, as keyIterator lists it
			ResultSet rs = stm.executeQuery("SELECT count(DISTINCT t1.VOLUME_ID, IFNULL(t1.ROI_ID, -1)) FROM "+tableSpecification + (tableJoinWhereClause != null && tableJoinWhereClause.length() > 0? " WHERE " : "") + tableJoinWhereClause);
			if (!rs.next())
				return 0;

			return rs.getInt(1);
		} catch (SQLException e) {
			throw new RuntimeException("SQLException: "+e.getMessage(), e);
		}
	}

	public DistanceMeasure<T> getDistanceMeasure() {
		return dm;
	}

	@Override
	public T getInstance(String volumeID) {
		int vid = -1;
		int roiID = -1;
		// Accepted keys are "<id>" (primary key of the only table), "<volumeID>,<roiID>" as
		// produced by keyIterator, and "<studyInstanceUID>,<seriesInstanceUID>[,<roiID>]". A
		// negative roiID, such as -1, means the whole volume.
		String[] volumeKeys = volumeID.split(",");
		try {
			// Try to read the object key as a pure integer,
			// which usually refers to an automatically assigned id
			// or the primary key in a database.
			try {
				if (volumeKeys.length <= 1) {
					int id = Integer.parseInt(volumeKeys[0]);
					if (tableNames.size() > 1)
						throw new UnsupportedOperationException("one primary key is not sufficient for a complex data object");
					return (T) retriever.loadFeature(tableNames.get(0), id);
				} else {
					roiID = Integer.parseInt(volumeKeys[1]);
					if (roiID < 0) 
						vid = Integer.parseInt(volumeKeys[0]);
				}
			} catch (NumberFormatException e) {
				// try to interpret the parameter as a (compound) primary key for the medico data object
				// (volume_ID)
				if (volumeKeys.length < 2) 
					throw new IllegalArgumentException("Either give an int to getInstance() or the combined key of the volume: '<studyInstanceUID>,<seriesInstanceUID>'");
				
				if (volumeKeys.length > 2 )
					roiID = Integer.parseInt(volumeKeys[2]);
				
				if (roiID < 0)
					vid = retriever.getVolumeKey(volumeKeys[1], volumeKeys[0]);
			}
			
			dummy.setPrimaryKey(""+vid);
			QueryContext qc;
			// With a ROI the volume id is not used, so vid stays -1.
			if (roiID >= 0) {
				// get roi with given roi id
				RegionOfInterest roi = retriever.loadROI(roiID);
				qc = new QueryContext(roi);
			}
			else {
				qc = new QueryContext(dummy);
			}
			qc.relevantFeatures = tableNames;
			retriever.loadFeatures(qc);
			return (T) qc.queryObject;
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("IOException for instance id '"+volumeID+"': "+e.getMessage(), e);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("SQLException for instance id '"+volumeID+"': "+e.getMessage(), e);
		} catch (NoSuchVolumeException e) {
			e.printStackTrace();
			throw new RuntimeException("NoSuchVolumeException: "+e.getMessage(), e);
		}
	}

	/**
	 * not implemented for this model
	 */
	@Override
	public void getInstanceSample(T[] samples) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * not implemented for this model
	 */
	public int getMemberCount(int classID) {
		throw new UnsupportedOperationException();
	}

	private PriorityQueue<SequSQLDB<T>.ReferencedDataObject> internalPQ = null;
	
	@Override
	public T getNext(T query, double maxDist, double[] distance) {
		// fill pq to calculate nearest neighbours for the given query object
		if (internalPQ == null) {
			// The queue is filled once, for the query and maxDist of the first call. Later calls
			// ignore their arguments and only pop, until the queue runs empty or reset() is
			// called.
			internalPQ = new PriorityQueue<SequSQLDB<T>.ReferencedDataObject>(true, getCount()+1);
			for (Iterator<T> i = objectIterator(); i.hasNext();) {
				T d = i.next();
				double dist = dm.distance(query,d);
				if ( maxDist >= dist )
					internalPQ.add(dist, new ReferencedDataObject(d.getPrimaryKey(), new SoftReference<T>(d)));
			}
		}
		if (internalPQ.isEmpty()) {
			// Clearing the queue here makes the next call start a new search.
			internalPQ = null;
			if (distance != null)
				distance[0] = Double.MAX_VALUE;
			return null;
		}
		
		if (distance != null)
			distance[0] = internalPQ.firstPriority();
		ReferencedDataObject ref = internalPQ.removeFirst();
		return ref.getObject();
	}
	
	/**
	 * not implemented for this model
	 */
	public int getNumClasses() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * not implemented for this model
	 */
	public List<T> getStratifiedSample(int sampleSize) {
		throw new UnsupportedOperationException();
	}

	/**
	 * inserts the data object in the backend database.
	 * data should have a primary key in order to make sure that a later retrieval is successful!
	 * @param dataObject the data object which has to be insert
	 * @return the to the data object belonging primary key
	 */
	@Override
	public String insert(T dataObject) {
		try {
			if (filler == null)
				filler = new DBFiller(retriever.getConnection());
			int inserted = filler.saveFeatures(tableNames.toArray(new String[tableNames.size()]),null , dataObject.getPrimaryKey());
			// One row per feature table is expected. A shortfall is only logged, and the key is
			// returned all the same.
			if (inserted != tableNames.size())
				log.warning("data insertion not successful in SequSQLDB; inserted "+inserted+" instead of "+tableNames.size()+" objects");
		} catch (SQLException e) {
			e.printStackTrace();
			throw new RuntimeException("SQLException: "+e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("IOException: "+e.getMessage(), e);
		} catch (NoSuchVolumeException e) {
			e.printStackTrace();
			throw new RuntimeException("NoSuchVolumeException: "+e.getMessage(), e);
		}
		return dataObject.getPrimaryKey();
	}
	
	/**
	 * not implemented for this model
	 */
	public boolean isIN(DataObject dataObject) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * not implemented for this model
	 */
	public List<String> kNNQuery(String queryKey, int k) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @param queryObject
	 * @param k
	 * @return List containing at most k instances which have least distance to the query object
	 */
	public List<T> kNNQuery(DataObject queryObject, int k) {
		T query = (T) queryObject;
		PriorityQueue<T> pq = new PriorityQueue<T>(false, k);
		for (Iterator<T> i = objectIterator(); i.hasNext(); ) {
			T d = i.next();
			double distance = dm.distance(query,d);
			// The first k objects go in unconditionally. Afterwards a new object replaces the
			// first entry only when it is closer, so that entry is the farthest one kept.
			if (pq.size() < k)
				pq.add(distance, d);
			else
				if (distance < pq.firstPriority()) {
					pq.removeFirst();
					pq.add(distance, d);
				}
		}
		LinkedList<T> result = new LinkedList<T>();
		// Popping yields the farthest first, and addFirst reverses this, so the nearest ends up at
		// the head.
		while (!pq.isEmpty())
			result.addFirst(pq.removeFirst());
		
		return result;
	}
 
	/**
	 * @return iterator over the keys '<volumeID>,<roiID>' of all stored objects
	 */
	public Iterator<String> keyIterator() {
		ArrayList<String> keys = new ArrayList<String>();
		try (Statement stm = retriever.getConnection().createStatement()) {
			if (tableSpecification == null)
				generateTableSpecification();
			ResultSet rs = stm.executeQuery("SELECT DISTINCT t1.VOLUME_ID, t1.ROI_ID FROM "+tableSpecification + (tableJoinWhereClause != null && tableJoinWhereClause.length() > 0? " WHERE " : "") + tableJoinWhereClause + " ORDER BY t1.VOLUME_ID, t1.ROI_ID ASC");
			while (rs.next()) {
				int volID = rs.getInt(1);
				int roiID = rs.getInt(2);
				// wasNull refers to the last column read, the ROI_ID. A whole volume thus becomes
				// "<volID>,-1".
				if (rs.wasNull())
					roiID = -1;
				keys.add(""+volID+","+roiID);
			}
			rs.close();
			stm.close();
		} catch (SQLException e) {
			log.log(Level.SEVERE, e.getMessage(), e);
			throw new RuntimeException("SQLException: "+e.getMessage(),e);
		}
		
		// All keys are read before returning, so the statement is already closed when the iterator
		// is used.
		return keys.iterator();
	}
	
	/** Objects of this class are used to save already calculated (and possibly already loaded) objects temporarily in the memory. 
	 *   */
	class ReferencedDataObject {
		String key;
		SoftReference<T> ref;
		
		/**
		 * @param key
		 * @param ref
		 */
		public ReferencedDataObject(String key, SoftReference<T> ref) {
			super();
			this.key = key;
			this.ref = ref;
		}
		
		public T getObject() {
			T obj = ref.get();
			if (obj == null) {
				// The key must be in a form getInstance() accepts, or the object cannot be
				// reloaded.
				obj = getInstance(key);
			}
			
			return obj;
		}
		
	}
	
	/** Iterates over the data objects of this database */
	public abstract Iterator<T> objectIterator();

	/** closes the statement of an iterator that has ended, and with it its result set */
	protected void close(Statement stm) {
		try {
			if (stm != null)	// none was created
				stm.close();
		} catch (SQLException e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * resets the internal cache of nearest neighbours calculated using an iterator concept
	 */
	public void reset() {
		internalPQ = null;	
	}

	/**
	 * @see SequSQLDB#kNNQuery(String, int)
	 */
	public List<String> savekNNQuery(String queryKey, int k) {
			return kNNQuery(queryKey, k);
	}
	
	public List<T> savekNNQuery(DataObject queryObject, int k) {

		T query = (T) queryObject;
		PriorityQueue<T> pq = new PriorityQueue<T>(false, k);
		Iterator<T> i = objectIterator();
		List<T> equallyDistanced = new ArrayList<T>();
		while (i.hasNext()) {
			T d = i.next();
			double distance = dm.distance(query,d);
			if (pq.size() < k)
				pq.add(distance, d);
			else
				if (distance < pq.firstPriority()) {
					pq.removeFirst();
					pq.add(distance, d);
					// A closer object shifts the k-th distance, so the ties collected for the old
					// distance no longer apply.
					equallyDistanced.clear();
				}
				else if (distance == pq.firstPriority())
					equallyDistanced.add(d);
		}
			
		// Ties with the k-th distance follow the k nearest, so the result can hold more than k
		// objects.
		LinkedList<T> result = new LinkedList<T>(equallyDistanced);
		while (!pq.isEmpty())
			result.addFirst(pq.removeFirst());
		
		return result;
	}

	/**
	 * sets distance measure for this backend
	 */
	public void setDistanceMeasure(DistanceMeasure measure) {
		dm = (DistanceMeasure<T>) measure;
	}

	/**
	 * tricks a not existing filter option on medical data, this method allows only a query for given patients
	 * @param patientIDs	list of the IDs of the patients to filter for
	 * @return 	number of new added patientIDs
	 */
	public int addPatientFilter(List<String> patientIDs) throws NoSuchElementException, SQLException {
		return addPatientFilter(retriever.getPatientKeys(patientIDs));
	}

	public int addPatientFilter(int[] patientIDs) {
		// The base specification must exist before a filter is appended, otherwise a later lazy
		// generation would overwrite it.
		if (tableSpecification == null)
			generateTableSpecification();
		
		int added = 0;
		if (tableJoinWhereClause.contains("tv.P_ID IN (")) {
			// add current patient IDs to existing filter clause
			int pos = tableJoinWhereClause.indexOf("tv.P_ID IN (");
			pos += "tv.P_ID IN (".length();
			int end = tableJoinWhereClause.indexOf(")",pos);
			// The existing ids are sorted as strings, because binarySearch needs a sorted array. A
			// new id is added only if its decimal text is not there yet.
			String[] ids = tableJoinWhereClause.substring(pos, end).split(",");
			Arrays.sort(ids);
			
			String toAdd = "";
			for (int i = 0; i < patientIDs.length; i++) {
				// Negative keys are skipped and are not counted in the result.
				if ((patientIDs[i] >= 0) && Arrays.binarySearch(ids, ""+patientIDs[i]) < 0) {
					toAdd += ","+patientIDs[i];
					added++;
				}
			}
			if (toAdd.length() != 0)
				tableJoinWhereClause = tableJoinWhereClause.substring(0,end) + toAdd + tableJoinWhereClause.substring(end);
			return added;
		}
		
		// The volume table is joined only once, however many filters are added.
		if (!tableSpecification.contains("volume tv")) {
			tableSpecification += ", volume tv";
			if (tableJoinWhereClause.length() != 0)
				tableJoinWhereClause += " AND ";
			tableJoinWhereClause += "t1.VOLUME_ID=tv.VOLUME_ID";
		}
		tableJoinWhereClause += " AND tv.P_ID IN (";
		
		for (int i = 0; i < patientIDs.length; i++) {
			if (patientIDs[i] >= 0) {
				tableJoinWhereClause += (added == 0? "" : ",")+ patientIDs[i];
				added++;
			}
		}
		if (added == 0)	// no known patient: an empty list is no valid SQL, NULL matches none
			tableJoinWhereClause += "NULL";
		
		tableJoinWhereClause += ")";
		
		return added;
	}

	/** quotes an organ name as SQL string literal */
	private static String quoteOrgan(String organ) {
		// For example, O'Neil becomes 'O''Neil'. A null organ becomes the literal 'null'.
		return "'" + String.valueOf(organ).replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * tricks a not existing filter option on medical data, this method allows only a query for given organs
	 * @param organs	names of the organs to filter for
	 */
	public int addOrganFilter(List<String> organs) {
		if (tableSpecification == null)
			generateTableSpecification();
		
		int added = 0;
		if (tableJoinWhereClause.contains("tr.ORGAN IN (")) {
			// add current organ names to existing filter clause
			int pos = tableJoinWhereClause.indexOf("tr.ORGAN IN (");
			pos += "tr.ORGAN IN (".length();
			int end = tableJoinWhereClause.indexOf(")",pos);
			String[] ids = tableJoinWhereClause.substring(pos, end).split(",");
			Arrays.sort(ids);
			
			String toAdd = "";
			for (Iterator<String> iterator = organs.iterator(); iterator.hasNext();) {
				String organ = quoteOrgan(iterator.next());
				// The stored entries are already quoted literals, so the organ is compared in
				// quoted form.
				if (Arrays.binarySearch(ids, organ) < 0) {
					toAdd += ","+organ;
					added++;
				}
			}
			if (toAdd.length() != 0)
				tableJoinWhereClause = tableJoinWhereClause.substring(0,end) + toAdd + tableJoinWhereClause.substring(end);
			return added;
		}
		
		if (!tableSpecification.contains("rois tr")) {
			tableSpecification += ", rois tr";
			if (tableJoinWhereClause.length() != 0)
				tableJoinWhereClause += " AND ";
			// Plain equality never matches a NULL ROI_ID, so whole-volume rows drop out under an
			// organ filter.
			tableJoinWhereClause += "t1.ROI_ID=tr.ROI_ID";
		}
		tableJoinWhereClause += " AND tr.ORGAN IN (";
		
		for (Iterator<String> iterator = organs.iterator(); iterator.hasNext();) {
			tableJoinWhereClause += quoteOrgan(iterator.next()) + (iterator.hasNext() ? "," : "");
		}
		tableJoinWhereClause += ")";
		
		// A newly created clause reports every given organ, duplicates included. Extending a
		// clause counts only names that were not yet present.
		return organs.size();
	}
	
	/**
	 * reset the data filter to default settings
	 */
	public void resetFilterOptions() {
		generateTableSpecification();
	}
}
