/*
 * Tests that the medico data objects keep their volume and ROI ids and values through Java
 * serialization, that MedicoSMD gives the same distance both ways or, made one-sided, a different
 * one per direction, and that DummyVolume takes its ids from a key or from given numbers. The
 * helper serialized round-trips an object through an in-memory object stream, and fv builds a
 * vector from a key and values alone.
 */
package de.lanvevan.indexing.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.lanvevan.indexing.data.positioning.PositioningMedicoFeatureVector;
import de.lanvevan.indexing.data.volume.DummyVolume;
import de.lanvevan.indexing.distance.MedicoSMD;

import dm.data.featureVector.EuclidianDistance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class MedicoDataTest {

	@SuppressWarnings("unchecked")
	static <T> T serialized(T o) throws Exception {
		// The object is written to a byte array and a new one is read back from it, so assertions
		// on the result check only what survives serialization; the cast is unchecked because
		// readObject returns Object.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(o);
		return (T)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	static MedicoFeatureVector fv(double... values) {
		return new MedicoFeatureVector("k", values);
	}

	@Test
	public void dataObjectsCarryTheirIdsThroughSerialization() throws Exception {
		MedicoFeatureVector unassigned = serialized(fv(1, 2));
		// A vector built without ids is expected to carry -1 for both volume and ROI id.
		assertEquals(-1, unassigned.getVolumeID());
		assertEquals(-1, unassigned.getROIID());
		assertEquals(0, new EuclidianDistance<MedicoFeatureVector>().distance(fv(1, 2), unassigned), 0);

		MedicoMultiInstanceObject<MedicoFeatureVector> mio = new MedicoMultiInstanceObject<MedicoFeatureVector>(3, 4);
		mio.add(new MedicoFeatureVector("a", new double[] {1}, 3, 4));
		mio.add(new MedicoFeatureVector("b", new double[] {2}, 3, 4));
		mio = serialized(mio);
		assertEquals(3, mio.getVolumeID());
		assertEquals(4, mio.getROIID());
		assertEquals(2, mio.instances().size());
		// Each instance keeps its own ROI id after the round trip, not only the container.
		assertEquals(4, mio.instances().iterator().next().getROIID());

		MedicoMRDataObject<MedicoFeatureVector> mr = serialized(
				new MedicoMRDataObject<MedicoFeatureVector>("3,5", new MedicoFeatureVector[] {fv(1), fv(2, 3)}, 3, 5));
		assertEquals(5, mr.getROIID());
		// Distance 0 means representation 1 still holds the values 2 and 3 after deserialization.
		assertEquals(0, new EuclidianDistance<MedicoFeatureVector>().distance(fv(2, 3), mr.representations[1]), 0);

		PositioningMedicoFeatureVector pfv = serialized(new PositioningMedicoFeatureVector("p", new double[] {1}, 6, 7, 2.5));
		assertEquals(6, pfv.getVolumeID());
		assertEquals(7, pfv.getROIID());
	}

	@Test
	public void smdIsSymmetricOrOneSided() {
		MedicoMultiInstanceObject<MedicoFeatureVector> a = new MedicoMultiInstanceObject<MedicoFeatureVector>("a", Arrays.asList(fv(0), fv(10)));
		MedicoMultiInstanceObject<MedicoFeatureVector> b = new MedicoMultiInstanceObject<MedicoFeatureVector>("b", Arrays.asList(fv(1)));
		MedicoSMD<MedicoFeatureVector> smd = new MedicoSMD<MedicoFeatureVector>(new EuclidianDistance<MedicoFeatureVector>());
		// a to b: mean of 1 and 9; b to a: 1
		assertEquals(3, smd.distance(a, b), 1e-9);
		// The symmetric distance is 3 in both directions, which matches the average of the
		// one-sided values 5 and 1 checked below.
		assertEquals(3, smd.distance(b, a), 1e-9);
		smd.setSymmetric(false);
		// One-sided, each direction gives its own value: a to b is the mean of 1 and 9, which is
		// 5, and b to a is 1.
		assertEquals(5, smd.distance(a, b), 1e-9);
		assertEquals(1, smd.distance(b, a), 1e-9);
	}

	@Test
	public void dummyVolumeFromKeyOrIds() {
		DummyVolume fromKey = new DummyVolume("42");
		// The key "42" is read as volume id 42, and no ROI is given, so the ROI id is -1.
		assertEquals(42, fromKey.getVolumeID());
		assertEquals(-1, fromKey.getROIID());
		DummyVolume fromIds = new DummyVolume(7, 3);
		assertEquals("7", fromIds.getPrimaryKey());
		assertEquals(3, fromIds.getROIID());
		// A null key gives volume id -1, and a DummyVolume is expected to hold no voxels.
		assertEquals(-1, new DummyVolume(null).getVolumeID());
		assertNull(fromIds.getVoxels());
	}
}
