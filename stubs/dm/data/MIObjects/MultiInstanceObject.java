/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.data.MIObjects;

import dm.data.DataObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/** An object made of several instances, kept in the order they were added. */
public class MultiInstanceObject<T extends DataObject> implements DataObject {
	private static final long serialVersionUID = 1L;

	private String key;
	private final List<T> instances = new ArrayList<T>();

	public MultiInstanceObject() {
	}

	public MultiInstanceObject(Collection<T> instances, String key) {
		this.instances.addAll(instances);
		this.key = key;
	}

	public Collection<T> instances() {
		return instances;
	}

	public Iterator<T> iterator() {
		return instances.iterator();
	}

	public void add(T instance) {
		instances.add(instance);
	}

	public String getPrimaryKey() {
		return key;
	}

	public void setPrimaryKey(String key) {
		this.key = key;
	}
}
