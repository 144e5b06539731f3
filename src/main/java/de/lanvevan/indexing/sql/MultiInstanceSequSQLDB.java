package de.lanvevan.indexing.sql;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.SMD;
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
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiInstanceSequSQLDB<T extends MedicoDataObject> extends SequSQLDB<MedicoMultiInstanceObject<T>> {

	private static final long serialVersionUID = 226581998296489677L;

	/**
	 * inner class MultiInstanceIterator to iterate over the multi-instance data
	 * set of table specified by the table name String tableSpecification and
	 * getting a connection from the DBRetriever
	 * 
	 * 
	 */
	class MultiInstanceIterator implements Iterator<MedicoMultiInstanceObject<T>> {

		private ResultSet rs;
		private Statement stm;
		private int volID = -1, roiID = -1;
		private boolean hasNext = false;

		/**
		 * Constructor using the given table(-join) and where-clause specified 
		 * in tableSpecification and tableJoinWhereClause, respectively. Connection 
		 * is retrieved from the DBRetriever in SequSQLDB
		 */
		public MultiInstanceIterator() {
			try {
				stm = retriever.getConnection().createStatement();

				if (tableSpecification == null) {
					generateTableSpecification();
				}

				// With no where-clause the empty string is appended, so the query ends right after
				// the table specification.
				rs = stm.executeQuery(
						"SELECT t1.VOLUME_ID, t1.ROI_ID, t1.F_DATA FROM " + tableSpecification +
						(tableJoinWhereClause != null && tableJoinWhereClause.length() > 0 ? " WHERE " : "") +
						tableJoinWhereClause +
						" ORDER BY t1.VOLUME_ID, t1.ROI_ID, t1.MI_1 ASC");

				// The first row is read ahead here so that volID/roiID always hold the key of the
				// next unread group; next() relies on the cursor already standing on that row.
				hasNext = rs.next();

				if (hasNext) {
					volID = rs.getInt(1);
					roiID = rs.getInt(2);
					// A NULL ROI_ID reads as 0 from getInt, so it is mapped to -1 to keep it
					// distinct from a real ROI 0 when grouping rows.
					if (rs.wasNull()) roiID = -1;
				} else
					close(stm);
			} catch (SQLException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				close(stm);
				throw new RuntimeException("SQLException: " + e.getMessage(), e);
			}
		}

		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@SuppressWarnings("unchecked")
		@Override
		public MedicoMultiInstanceObject<T> next() {
			if (!hasNext)
				throw new NoSuchElementException();

			MedicoMultiInstanceObject<T> mio;

			int tempVID = volID;
			int tempROID = roiID;

			try {

				List<T> instances = new ArrayList<T>();
				T next;

				// collect all consecutive rows sharing the same volume and ROI id
				while (tempVID == this.volID && tempROID == this.roiID) {
					Blob blob = rs.getBlob(3);
					InputStream is;
					if (!rs.wasNull() && blob.length() != 0) {
						is = blob.getBinaryStream();
					} else {
						log.warning("No data for a multi-instance entry of '" + volID + "," + roiID + "'");
						// An empty or NULL blob ends the call with null; the cursor moves on to the
						// next row, whose key the next call starts from.
						hasNext = rs.next();
						if (hasNext) {
							this.volID = rs.getInt(1);
							this.roiID = rs.getInt(2);
							if (rs.wasNull()) this.roiID = -1;
						} else
							close(stm);
						return null;
					}

					ObjectInputStream ois = new ObjectInputStream(is);
					Object x = ois.readObject();
					ois.close();
					next = (T) x;

					instances.add(next);

					hasNext = rs.next();
					// Leaving here keeps tempVID/tempROID equal to the current key, so the last
					// group is still emitted.
					if (!hasNext) {
						close(stm);
						break;
					}

					tempVID = rs.getInt(1);
					tempROID = rs.getInt(2);
					if (rs.wasNull()) tempROID = -1;
				}
				// Not reached: next() checks hasNext first, and a group starts with a row that holds data.
				if (instances.size() == 0) throw new NoSuchElementException();

				mio = new MedicoMultiInstanceObject<T>(volID + "," + roiID, instances, volID, roiID);
				// Store the key of the row the cursor now stands on, which starts the following
				// group. When the table is exhausted these values are stale, but hasNext is false
				// by then.
				this.volID = tempVID;
				this.roiID = tempROID;
				return mio;
			} catch (SQLException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				close(stm);
				throw new RuntimeException("SQLException when reading (" + tempVID + "," + tempROID + ") from table '" +
						tableSpecification + "':\n" + "\t" + e.getMessage(), e);
			} catch (IOException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				close(stm);
				throw new RuntimeException("IOException when reading (" + tempVID + "," + tempROID + ") from table '" +
						tableSpecification + "':\n" + "\t" + e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				log.log(Level.SEVERE, e.getMessage(), e);
				close(stm);
				throw new RuntimeException("ClassNotFoundException when reading (" + tempVID + "," + tempROID +
						") from table '" +
						tableSpecification + "'; field 't1.F_DATA' could not be interpreted as java object:" + "\n\t"
						+
						e.getMessage(), e);
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private static Logger log = Logger.getLogger(MultiInstanceSequSQLDB.class
			.getName());

	/**
	 * Constructor using the given table and connection retriever
	 * 
	 * @param tableName
	 *            - the name of the table
	 * @param retr
	 *            - DBRetriever to open the connection
	 */
	public MultiInstanceSequSQLDB(String tableName, DBRetriever retr) {
		super();

		tableNames = new ArrayList<String>();
		tableNames.add(tableName);
		// Without an explicit measure, objects are compared with SMD over Euclidean distances
		// between instances.
		this.dm = new SMD(new EuclidianDistance());
		this.retriever = retr;
	}

	/**
	 * Constructor using the given table(-join), distance measure and connection
	 * retriever
	 * 
	 * @param tableName
	 *            - the name of the table
	 * @param retr
	 *            - DBRetriever to open the connection
	 * @param dm
	 *            - distance measure to be used
	 */
	public MultiInstanceSequSQLDB(String tableName, DBRetriever retr,
			DistanceMeasure<MedicoMultiInstanceObject<T>> dm) {
		super();

		tableNames = new ArrayList<String>();
		tableNames.add(tableName);
		this.dm = dm;
		this.retriever = retr;
	}

	@Override
	public Iterator<MedicoMultiInstanceObject<T>> objectIterator() {
		return new MultiInstanceIterator();
	}
}
