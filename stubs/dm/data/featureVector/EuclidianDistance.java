/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.data.featureVector;

import dm.data.DistanceMeasure;

/** The Euclidean distance of two feature vectors of equal length. */
public class EuclidianDistance<T extends FeatureVector> implements DistanceMeasure<T> {
	private static final long serialVersionUID = 1L;

	public double distance(T o1, T o2) {
		if (o1.values.length != o2.values.length)
			throw new IllegalArgumentException("vectors of different length: " + o1.values.length + " != " + o2.values.length);
		double sum = 0;
		for (int i = 0; i < o1.values.length; i++) {
			double d = o1.values[i] - o2.values[i];
			sum += d * d;
		}
		return Math.sqrt(sum);
	}
}
