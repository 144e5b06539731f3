package de.lanvevan.indexing.distance;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;

import dm.data.DistanceMeasure;

/**
 * MedicoMIDM is an extension of a {@link DistanceMeasure}
 * that is able to compute the distance between two
 * {@link MedicoMultiInstanceObject}.
 * Furthermore, it allows to obtain the {@link DistanceMeasure}
 * for the single instances of the multiple instance objects.
 * 
 *
 * @param <T> The type of elements handled by this MedicoMIDM by the
 * 			  inner {@link DistanceMeasure} to compute distances for.
 * 
 * @see MedicoMultiInstanceObject
 */
public interface MedicoMIDM<T extends MedicoDataObject> extends DistanceMeasure<MedicoMultiInstanceObject<T>> {
	
	/**
	 * Computes the distance between two given {@link MedicoMultiInstanceObject}s.
	 * 
	 * @param o1 The first object of the distance computation.
	 * @param o2 The second object of the distance computation.
	 * @return The distance between the two given objects.
	 */
	public double distance(MedicoMultiInstanceObject<T> o1, MedicoMultiInstanceObject<T> o2);

	/**
	 * Returns the {@link DistanceMeasure} that computes the distance between two
	 * single instances of the {@link MedicoMultiInstanceObject}.
	 * 
	 * @return The inner distance {@link DistanceMeasure} of this {@link MedicoMIDM}.
	 */
	public DistanceMeasure<T> getInstanceDistance();
	
}
