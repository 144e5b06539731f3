package de.lanvevan.indexing.sql;

import de.lanvevan.indexing.data.MedicoDataObject;

import dm.data.DistanceMeasure;
import dm.data.featureVector.EuclidianDistance;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This class handles data which are only stored within one single table of the datamanagement backend. */
public class SimpleSequSQLDB<T extends MedicoDataObject> extends SequSQLDB<T> {
	private static final long serialVersionUID = 815690970357906831L;
	private static Logger log = Logger.getLogger(SimpleSequSQLDB.class.getName());
	
	/** Iterates over the serialized objects stored in the F_DATA column of the table */
	class SingletonIterator implements Iterator<T> {
		private Statement stm;
		private ResultSet rs;
		private int volID = -1, roiID = -1;
		private boolean hasNext = false;
		
		public SingletonIterator() {
			try {
				stm = retriever.getConnection().createStatement();
				if (tableSpecification == null)
					generateTableSpecification();
				String query = "SELECT t1.VOLUME_ID, t1.ROI_ID, t1.F_DATA FROM "+tableSpecification + (tableJoinWhereClause != null && tableJoinWhereClause.length() > 0? " WHERE " : "") + tableJoinWhereClause + " ORDER BY t1.VOLUME_ID, t1.ROI_ID ASC";
				rs = stm.executeQuery(query);
				// The cursor is always one row ahead, so hasNext() needs no database access. The
				// statement stays open until the rows run out or an error occurs.
				hasNext = rs.next();
				if (!hasNext)
					close(stm);
			} catch (SQLException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				close(stm);
				throw new RuntimeException("SQLException: "+e.getMessage(),e);
			}
		}
		
		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public T next() {
			if (!hasNext)
				throw new NoSuchElementException();
			int tempVID = -1, tempROID = -1;
			try {
				tempVID = rs.getInt(1);
				tempROID = rs.getInt(2);
				// wasNull refers to ROI_ID here, the column read last.
				if (rs.wasNull())
					tempROID = -1;
				// This check relies on the ORDER BY, which places duplicate keys next to each
				// other.
				if(tempVID == volID && tempROID == roiID)
					log.warning("duplicate entry ("+volID+","+roiID+") in table '"+tableNames.get(0)+"'");
				volID = tempVID;
				roiID = tempROID;
				Blob blob = rs.getBlob(3);
				// A row with NULL or empty F_DATA yields a null element instead of being skipped,
				// so callers receive null.
				if (rs.wasNull() || blob.length() == 0) {
					hasNext = rs.next();
					if (!hasNext)
						close(stm);
					return null;
				}
				
				InputStream is = blob.getBinaryStream();
				ObjectInputStream ois = new ObjectInputStream(is);
				Object x = ois.readObject();
				ois.close();
				@SuppressWarnings("unchecked")
				T next = (T) x;
				// The cursor moves only after the blob has been deserialized, because the blob
				// belongs to the current row.
				hasNext = rs.next();
				if (!hasNext)
					close(stm);
				return next;
			} catch (SQLException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				close(stm);
				throw new RuntimeException("SQLException when reading ("+tempVID+","+tempROID+") from table '"+tableSpecification+"':\n\t"+e.getMessage(),e);
			} catch (IOException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				close(stm);
				throw new RuntimeException("IOException when reading ("+tempVID+","+tempROID+") from table '"+tableSpecification+"':\n\t"+e.getMessage(),e);
			} catch (ClassNotFoundException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				close(stm);
				throw new RuntimeException("ClassNotFoundException when reading ("+tempVID+","+tempROID+") from table '"+tableSpecification+"'; field 't1.F_DATA' could not be interpreted as java object:\n\t"+e.getMessage(),e);
			}
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}

	/** create a sequential simple data base 
	 * @param tableName name of the (feature) table to retrieve data from
	 * @param retr DBRetriever for the given data type in the table
	 */
	public SimpleSequSQLDB(String tableName, DBRetriever retr) {
		tableNames = new ArrayList<String>();
		tableNames.add(tableName);
		// Euclidean distance is the default when no measure is given.
		dm = (DistanceMeasure) new EuclidianDistance();
		retriever = retr;
	}

	/** create a sequential simple data base 
	 * @param tableName name of the (feature) table to retrieve data from
	 * @param retr DBRetriever for the given data type in the table
	 * @param dm distance measure to use
	 */
	public SimpleSequSQLDB(String tableName, DBRetriever retr,
			DistanceMeasure<T> dm) {
		tableNames = new ArrayList<String>();
		tableNames.add(tableName);
		this.dm = dm;
		retriever = retr;
	}
	
	@Override
	public Iterator<T> objectIterator() {
		return new SingletonIterator();
	}

}
