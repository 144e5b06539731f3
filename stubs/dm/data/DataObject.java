/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.data;

import java.io.Serializable;

/** An object that can be stored, compared and found again by its primary key. */
public interface DataObject extends Serializable {
	String getPrimaryKey();

	void setPrimaryKey(String key);
}
