package de.lanvevan.indexing.distance;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;

import dm.data.DistanceMeasure;
import dm.data.MIObjects.MultiInstanceObject;
import dm.data.MIObjects.SMD;

/**
 * The Medico counterpart to {@link SMD},
 * being a {@link MedicoMIDM}.
 * 
 *
 * @param <T> The type of elements handled by this distance measure.
 * 
 */
public class MedicoSMD<T extends MedicoDataObject> implements MedicoMIDM<T> {
	
	/**
	 * The serial version uid.
	 */
	private static final long serialVersionUID = -7408276161775028457L;
	
	/**
	 * The {@link DistanceMeasure} that computes the distance between the instances
	 * of the {@link MultiInstanceObject}s.
	 */
	private DistanceMeasure<T> instanceDM;
	
	/**
	 * The {@link dm.data.MIObjects.SMD} to actually compute the distance.
	 */
	private SMD<T> smd;
	
	/**
	 * Constructor method. Initializes a MedicoSMD with the given
	 * instance {@link DistanceMeasure}.
	 * 
	 * @param instanceDM The instance {@link DistanceMeasure}.
	 */
	public MedicoSMD(DistanceMeasure<T> instanceDM){
		// The same instance measure is handed to the SMD and returned by getInstanceDistance, so
		// both always refer to one object.
		this.instanceDM = instanceDM;
		this.smd = new SMD<T>(this.instanceDM);
	}

	/**
	 * Delegates entirely to the wrapped SMD, so its symmetry setting decides the result.
	 */
	@Override
	public double distance(MedicoMultiInstanceObject<T> o1,
			MedicoMultiInstanceObject<T> o2) {
		// Compute the distance
		return this.smd.distance(o1, o2);
	}

	@Override
	public DistanceMeasure<T> getInstanceDistance() {
		return this.instanceDM;
	}

	public String getName() {
		return "MedicoSMD";
	}

	/**
	 * Sets whether the underlying {@link SMD} is computed symmetrically.
	 * 
	 * @param symmetric the symmetry flag passed to the {@link SMD}.
	 */
	public void setSymmetric(boolean symmetric) {
		// Takes effect on every later call to distance, since the SMD instance is kept for the
		// lifetime of this object.
		this.smd.setSymmetric(symmetric);
	}

}
