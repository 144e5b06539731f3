/*
 * Checks that turning an IMGVolume into an Image and back keeps every property the converter
 * carries, for both the sample volume and its kidney mask. The sample volume becomes an
 * unsigned-short image with no byte buffer. The mask becomes an unsigned-char image.
 */
package de.lanvevan.indexing.data.volume;

import static de.lanvevan.indexing.TestVolumes.MASK;
import static de.lanvevan.indexing.TestVolumes.MASK_DIR;
import static de.lanvevan.indexing.TestVolumes.VOLUME;
import static de.lanvevan.indexing.TestVolumes.VOLUME_DIR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.lanvevan.util.Image;

import org.junit.Test;

public class VolumeConverterTest {

	/**
	 * Runs the conversion in both directions and compares each property of the copy with the
	 * source. Spacing and offset are compared with zero tolerance. The copy is returned so that
	 * callers can also check single voxels.
	 */
	static IMGVolume roundTrip(IMGVolume volume) {
		IMGVolume converted = VolumeConverter.convert2IMGVolume(VolumeConverter.convert2Image(volume));
		assertArrayEquals(volume.getDimension(), converted.getDimension());
		assertArrayEquals(volume.getSpacing(), converted.getSpacing(), 0);
		assertArrayEquals(volume.getOffset(), converted.getOffset(), 0);
		assertArrayEquals(volume.getIntensityRange(), converted.getIntensityRange());
		assertArrayEquals(volume.getVoxels(), converted.getVoxels());
		assertEquals(volume.isMask(), converted.isMask());
		assertEquals(volume.getOrgan(), converted.getOrgan());
		return converted;
	}

	@Test
	public void volumeAndMaskSurviveTheRoundTrip() throws Exception {
		IMGVolume volume = new IMGVolume(VOLUME_DIR + VOLUME);
		Image image = VolumeConverter.convert2Image(volume);
		assertEquals("MET_USHORT", image.getMetaIO().getElementType());
		assertNull(image.getByteData());
		roundTrip(volume);

		// the mask holds 255 inside the kidney
		IMGVolume mask = new IMGVolume(MASK_DIR + MASK);
		assertEquals("MET_UCHAR", VolumeConverter.convert2Image(mask).getMetaIO().getElementType());
		// Voxel (7,9,1) of the converted mask must still read 255. That value fits an unsigned
		// char but would read back as -1 from a signed Java byte.
		assertEquals(255, roundTrip(mask).getVoxel(new int[] {7, 9, 1}));
	}
}
