/*
 * Stand-in for the outside dm data-mining framework, which no registry serves.
 * Written from this project's callers; only the members they call.
 */
package dm.data.MIObjects;

import dm.data.DataObject;
import dm.data.DistanceMeasure;

import java.util.Collection;

/**
 * Sum of minimum distances of two multi-instance objects A and B over an instance distance d:
 * 1/2 (mean over a in A of min over b in B of d(a,b) + mean over b in B of min over a in A of d(a,b)),
 * or only the first term when not symmetric.
 */
public class SMD<T extends DataObject> implements DistanceMeasure<MultiInstanceObject<T>> {
	private static final long serialVersionUID = 1L;

	private final DistanceMeasure<T> instanceDistance;
	private boolean symmetric = true;

	public SMD(DistanceMeasure<T> instanceDistance) {
		this.instanceDistance = instanceDistance;
	}

	public void setSymmetric(boolean symmetric) {
		this.symmetric = symmetric;
	}

	public double distance(MultiInstanceObject<T> o1, MultiInstanceObject<T> o2) {
		double forward = meanOfMinima(o1.instances(), o2.instances());
		if (!symmetric)
			return forward;
		return (forward + meanOfMinima(o2.instances(), o1.instances())) / 2;
	}

	private double meanOfMinima(Collection<T> from, Collection<T> to) {
		double sum = 0;
		for (T a : from) {
			double min = Double.POSITIVE_INFINITY;
			for (T b : to)
				min = Math.min(min, instanceDistance.distance(a, b));
			sum += min;
		}
		return sum / from.size();
	}
}
