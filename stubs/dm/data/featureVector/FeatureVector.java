/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.data.featureVector;

import dm.data.DataObject;

/** A vector of doubles with a primary key. */
public class FeatureVector implements DataObject {
	private static final long serialVersionUID = 1L;

	private String id;
	/** read by the distances of this package */
	final double[] values;

	public FeatureVector(String id, double[] values) {
		this.id = id;
		this.values = values;
	}

	public FeatureVector(FeatureVector fv) {
		this(fv.id, fv.values.clone());
	}

	public String getPrimaryKey() {
		return id;
	}

	public void setPrimaryKey(String key) {
		id = key;
	}
}
