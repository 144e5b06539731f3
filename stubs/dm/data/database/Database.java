/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.data.database;

/** A store of data objects that answers similarity queries. */
public interface Database<T> {
	T getInstance(String key);

	void getInstanceSample(T[] samples);

	/** the next object of a ranking by distance to query, at most maxDist away; distance[0] receives its distance */
	T getNext(T query, double maxDist, double[] distance);

	String insert(T dataObject);
}
