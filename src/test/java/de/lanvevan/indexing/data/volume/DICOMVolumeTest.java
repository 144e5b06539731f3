/*
 * Tests that DICOMVolume reads a directory of DICOM slice files into its key, dimension, spacing,
 * voxels and intensity range, taking the slices in file name order, and that a missing or empty
 * directory raises IllegalArgumentException.
 */
package de.lanvevan.indexing.data.volume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;

import org.junit.Test;

public class DICOMVolumeTest {

	@Test
	public void readsSlicesInFileNameOrder() throws Exception {
		// slice z holds 100*z + 10*y + x
		DICOMVolume volume = new DICOMVolume("src/test/resources/dicom");
		assertEquals("1.2.3.1.1", volume.getPrimaryKey());
		assertArrayEquals(new int[] {8, 6, 3}, volume.getDimension());
		assertArrayEquals(new double[] {0.75, 0.5, 2.5}, volume.getSpacing(), 1e-9);
		assertEquals(3, volume.getOffset().length);
		// Voxel (3,2,1) holds 100*1 + 10*2 + 3 = 123.
		assertEquals(123, volume.getVoxel(new int[] {3, 2, 1}));
		assertArrayEquals(new short[] {100, 157}, volume.getIntensityRange());
		assertEquals(8, volume.getSlice(2).getWidth(null));
		// With width 8, index 8 + 1 is row 1, column 1 of slice 2, so it holds 200 + 10 + 1 = 211.
		assertEquals(211, volume.getVoxels()[2][8 + 1]);
	}

	@Test
	public void rejectsMissingOrEmptyDirectory() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> new DICOMVolume("src/test/resources/no-such-dir"));
		String empty = Files.createTempDirectory("empty").toString();
		assertThrows(IllegalArgumentException.class, () -> new DICOMVolume(empty));
	}
}
