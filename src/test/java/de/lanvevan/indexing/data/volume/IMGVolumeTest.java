/*
 * Tests IMGVolume on the shipped sample volume and mask and on small volumes that
 * TestVolumes.write generates. The tests cover header fields, single voxels and slices read from
 * the file against the loaded voxel array, slice images, saved image files, the mapping between
 * voxel and world coordinates, and a mask shown over its masked volume.
 */
package de.lanvevan.indexing.data.volume;

import static de.lanvevan.indexing.TestVolumes.MASK;
import static de.lanvevan.indexing.TestVolumes.MASK_DIR;
import static de.lanvevan.indexing.TestVolumes.SERIES;
import static de.lanvevan.indexing.TestVolumes.VOLUME;
import static de.lanvevan.indexing.TestVolumes.VOLUME_DIR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.lanvevan.indexing.TestVolumes;

import ij.ImagePlus;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IMGVolumeTest {

	@Test
	public void readsHeaderVoxelsAndSlices() throws Exception {
		// The volume is opened by its .img path, and the header values are still expected.
		IMGVolume volume = new IMGVolume(VOLUME_DIR + VOLUME.replace(".mhd", ".img"));
		assertArrayEquals(new int[] {64, 64, 6}, volume.getDimension());
		assertArrayEquals(new double[] {0.8, 0.8, 5.0}, volume.getSpacing(), 0);
		assertArrayEquals(new short[] {0, 2000}, volume.getIntensityRange());
		assertEquals(SERIES, volume.getSeriesID());
		assertEquals("PATIENT0001", volume.getPatientID());
		assertEquals("ACC0001", volume.getAccesionNumber());

		// The single voxel and slice 2 are read before getVoxels is called. The clone keeps slice
		// 2 as it was read, and both are then compared with the loaded array.
		short fromFile = volume.getVoxel(new int[] {44, 32, 2});
		short[] slice2 = volume.getPixels(2).clone();
		short[][] voxels = volume.getVoxels();
		// With width 64, index 32*64 + 44 is row y = 32, column x = 44.
		assertEquals(voxels[2][32 * 64 + 44], fromFile);
		assertArrayEquals(voxels[2], slice2);
		assertEquals(64, volume.getSlice(2).getWidth(null));

		File dir = Files.createTempDirectory("slices").toFile();
		volume.saveImages(dir.getPath() + "/slice", "png");
		// Each of the six slices is expected to become one file, with four-digit numbers, so
		// slice0005 is the last.
		assertEquals(6, dir.list().length);
		assertEquals(64, new ImagePlus(dir.getPath() + "/slice0005.png").getWidth());
	}

	@Test
	public void mapsVoxelAndWorldCoordinates() throws Exception {
		File dir = Files.createTempDirectory("world").toFile();
		// Each voxel holds its own index.
		IMGVolume volume = new IMGVolume(TestVolumes.write(dir, "w", 4, 3, 2, "1.2.3", i -> i));
		// M = diag(0.5, 0.5, 2), offset (-10, -20, 5)
		assertArrayEquals(new double[] {-9.5, -19, 7}, volume.getRealWorldCoordinates(new int[] {1, 2, 1}), 1e-9);
		// This is the inverse mapping: (-9.5+10)/0.5 = 1, (-19+20)/0.5 = 2 and (7-5)/2 = 1.
		assertArrayEquals(new int[] {1, 2, 1}, volume.getVoxelCoordinates(new double[] {-9.5, -19, 7}));
	}

	@Test
	public void maskIsShownOverItsMaskedVolume() throws Exception {
		IMGVolume volume = new IMGVolume(VOLUME_DIR + VOLUME);
		IMGVolume mask = new IMGVolume(MASK_DIR + MASK);
		assertTrue(mask.isMask());
		assertEquals(SERIES, mask.getSeriesID());
		assertEquals("PATIENT0001", mask.getPatientID());
		assertEquals("KidneyRight", mask.getOrgan());

		// The masked volume is set and masking is enabled before getSlice. The shown slice should
		// then carry volume values inside the kidney and 0 outside it.
		mask.setMaskedVolume(volume);
		mask.setMaskEnabled(true);
		// mask slice 1 lies in slice 2 of the volume at (37,23): (7,9) is inside the kidney, (0,0) outside
		ImagePlus shown = new ImagePlus("", mask.getSlice(1));
		// The mask slice is 14 voxels wide, not the volume's 64.
		assertEquals(14, shown.getWidth());
		assertTrue(shown.getProcessor().getPixelValue(7, 9) > 0);
		assertEquals(0, shown.getProcessor().getPixelValue(0, 0), 0);
	}

	@Test
	public void fileReadsAgreeWithLoadedData() throws Exception {
		// slices of 70x70 voxels are larger than the stream's buffer
		File dir = Files.createTempDirectory("reads").toFile();
		// Voxel i holds (i*7) % 4000, so neighbouring voxels differ.
		String file = TestVolumes.write(dir, "r", 70, 70, 3, "1.2.3", i -> (i * 7) % 4000);
		short[][] expected = new IMGVolume(file).getVoxels();
		// On this second instance getVoxels is never called, so its getVoxel and getPixels results
		// are checked against the first instance's loaded array.
		IMGVolume volume = new IMGVolume(file);
		assertEquals(expected[1][2 * 70 + 3], volume.getVoxel(new int[] {3, 2, 1}));
		assertEquals(expected[1][70 + 1], volume.getVoxel(new int[] {1, 1, 1}));
		assertEquals(expected[0][0], volume.getVoxel(new int[] {0, 0, 0}));
		// Slices are read out of order, and slice 1 twice, so each read is checked after a read at
		// another position.
		assertArrayEquals(expected[1], volume.getPixels(1));
		assertArrayEquals(expected[0], volume.getPixels(0));
		assertArrayEquals(expected[1], volume.getPixels(1));
		assertArrayEquals(expected[2], volume.getPixels(2));
		// Entry i of slice 1 is voxel 4900 + i of the file. For i = 0 that gives (4900*7) % 4000 =
		// 2300.
		for (int i = 0; i < expected[1].length; i++)
			assertEquals((((70 * 70) + i) * 7) % 4000, expected[1][i]);

		// a voxels array of empty slots: the voxels are read from the file
		IMGVolume slots = new IMGVolume(-1, null, null, null, null, file, 3, 70, 70, new double[] {1, 1, 1}, new double[3],
				"1 0 0 0 1 0 0 0 1", new short[2], new short[3][], null);
		assertArrayEquals(expected, slots.getVoxels());
	}
}
