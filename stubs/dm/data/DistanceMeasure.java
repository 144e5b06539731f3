/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.data;

import java.io.Serializable;

/** A distance between two objects of type T. */
public interface DistanceMeasure<T> extends Serializable {
	double distance(T o1, T o2);
}
