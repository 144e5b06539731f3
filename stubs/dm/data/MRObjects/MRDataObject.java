/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.data.MRObjects;

import dm.data.DataObject;

/** An object with several representations, one per kind of feature. */
public class MRDataObject<T extends DataObject> implements DataObject {
	private static final long serialVersionUID = 1L;

	public T[] representations;
	private String key;

	public MRDataObject(T[] representations, String key) {
		this.representations = representations;
		this.key = key;
	}

	public String getPrimaryKey() {
		return key;
	}

	public void setPrimaryKey(String key) {
		this.key = key;
	}
}
