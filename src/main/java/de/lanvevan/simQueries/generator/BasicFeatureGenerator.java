package de.lanvevan.simQueries.generator;

import de.lanvevan.indexing.data.MedicoDataObject;
import de.lanvevan.indexing.data.MedicoFeatureVector;
import de.lanvevan.indexing.data.MedicoMRDataObject;
import de.lanvevan.indexing.data.MedicoMultiInstanceObject;
import de.lanvevan.indexing.data.volume.DataVolume;
import de.lanvevan.indexing.data.volume.IMGVolume;
import de.lanvevan.simQueries.QueryContext;
import de.lanvevan.simQueries.select.RegionOfInterest;
import de.lanvevan.simQueries.select.SelectedSlice;
import de.lanvevan.simQueries.select.VolumeMask;

import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Computes features of a volume or of a region of interest within it. A feature type is also the
 * name of its table, so its numbers are separated by '_':
 * <ul>
 * <li>thumbnails&lt;W&gt;_&lt;H&gt;: per slice, the slice scaled down to W x H by averaging</li>
 * <li>histogram&lt;N&gt;: N equal bins over the intensity range, normalised to sum 1</li>
 * <li>phogs&lt;a&gt;_&lt;b&gt;_&lt;K&gt;_&lt;L&gt;: per slice, a pyramid histogram of K oriented
 * gradients over the levels 0 to L, counting pixels whose gradient exceeds a.b times the slice's
 * largest</li>
 * </ul>
 * Per-slice features are MedicoMultiInstanceObjects of one MedicoFeatureVector per slice.
 */
public class BasicFeatureGenerator {
	/**
	 * Matched with matches(), so the whole name must fit: "histogram100x" is unknown.
	 */
	private static final Pattern THUMBNAILS = Pattern.compile("thumbnails(\\d+)_(\\d+)");
	private static final Pattern HISTOGRAM = Pattern.compile("histogram(\\d+)");
	private static final Pattern PHOGS = Pattern.compile("phogs(\\d+)_(\\d+)_(\\d+)_(\\d+)");

	/** The voxels a feature is computed of: slices of width x height, and where they lie inside the region. */
	private static class Region {
		/**
		 * The size of every slice array: the volume's, or the mask's for a masked region.
		 */
		int width, height;
		List<short[]> slices = new ArrayList<short[]>();
		/** per slice, which pixels belong to the region; null where all do */
		List<boolean[]> inside = new ArrayList<boolean[]>();
		/**
		 * {min, max} of the volume; histogram falls back to the voxels when it is null or not
		 * increasing.
		 */
		short[] intensityRange;
		int volID;
		/** -1 without a region of interest */
		int roiID = -1;
	}

	/**
	 * Generates one feature per type, in order, of the whole volume.
	 */
	public MedicoDataObject[] generateFeatures(IMGVolume volume, String[] featureTypes) {
		// One region, shared by every feature type.
		Region region = wholeVolume(volume);
		MedicoDataObject[] features = new MedicoDataObject[featureTypes.length];
		for (int i = 0; i < featureTypes.length; i++)
			features[i] = generate(featureTypes[i], region);
		return features;
	}

	/**
	 * Generates the features named in qc.relevantFeatures of qc.queryImage within
	 * qc.regionOfInterest: the feature itself for one type, for several a MedicoMRDataObject
	 * whose representation i is the feature of type i.
	 */
	public MedicoDataObject generateFeatures(QueryContext qc) {
		RegionOfInterest roi = qc.regionOfInterest;
		Region region;
		if (roi == null)
			region = wholeVolume(qc.queryImage);
		else if (roi instanceof SelectedSlice)
			region = selectedSlice(qc.queryImage, ((SelectedSlice)roi).getSlice());
		else if (roi instanceof VolumeMask)
			region = masked(qc.queryImage, ((VolumeMask)roi).getMask());
		else
			throw new IllegalArgumentException("Unknown kind of region of interest: " + roi.getClass().getName());
		// Set after the region is built so every feature and its key carry the ROI id; it stays -1
		// for the whole volume.
		if (roi != null)
			region.roiID = roi.getPrimaryKey();

		// One type gives the feature itself. An empty list gives a MedicoMRDataObject with no
		// representations.
		if (qc.relevantFeatures.size() == 1)
			return generate(qc.relevantFeatures.get(0), region);
		MedicoDataObject[] features = new MedicoDataObject[qc.relevantFeatures.size()];
		for (int i = 0; i < features.length; i++)
			features[i] = generate(qc.relevantFeatures.get(i), region);
		return new MedicoMRDataObject<MedicoDataObject>(key(region), features, region.volID, region.roiID);
	}

	private static Region newRegion(DataVolume volume) {
		Region region = new Region();
		int[] dim = volume.getDimension();
		region.width = dim[0];
		region.height = dim[1];
		region.intensityRange = volume.getIntensityRange();
		region.volID = volume.getVolumeID();
		return region;
	}

	private static Region wholeVolume(DataVolume volume) {
		Region region = newRegion(volume);
		for (short[] slice : volume.getVoxels()) {
			region.slices.add(slice);
			region.inside.add(null);
		}
		return region;
	}

	/**
	 * slice must be an index of the volume's slices, else the array access throws.
	 */
	private static Region selectedSlice(DataVolume volume, int slice) {
		Region region = newRegion(volume);
		region.slices.add(volume.getVoxels()[slice]);
		region.inside.add(null);
		return region;
	}

	/**
	 * The slices that the mask covers, cut to its extent, with the voxels outside the mask set
	 * to 0. The mask lies in its masked volume where IMGVolume.getSlice finds it.
	 */
	private static Region masked(DataVolume volume, IMGVolume mask) {
		Region region = newRegion(volume);
		int[] dim = volume.getDimension();
		int[] maskDim = mask.getDimension();
		// The mask's offset in voxel coordinates of the volume; a volume that is not an IMGVolume
		// throws ClassCastException here.
		int[] offset = ((IMGVolume)volume).getVoxelCoordinates4RelativePoint(mask.getOffset());
		short[][] voxels = volume.getVoxels();
		short[][] maskVoxels = mask.getVoxels();
		// Slices take the mask's size, not the volume's.
		region.width = maskDim[0];
		region.height = maskDim[1];
		for (int z = 0; z < maskDim[2]; z++) {
			short[] slice = new short[maskDim[0] * maskDim[1]];
			boolean[] inside = new boolean[slice.length];
			boolean covered = false;
			for (int y = 0; y < maskDim[1]; y++) {
				for (int x = 0; x < maskDim[0]; x++) {
					// E.g. offset (37,23,1) and mask voxel (7,9,1) read volume voxel (44,32,2).
					int vx = offset[0] + x, vy = offset[1] + y, vz = offset[2] + z;
					int j = (y * maskDim[0]) + x;
					// Voxels outside the mask or past the volume's far edges stay 0 and outside.
					if ((maskVoxels[z][j] == 0) || (vx >= dim[0]) || (vy >= dim[1]) || (vz >= dim[2]))
						continue;
					slice[j] = voxels[vz][(vy * dim[0]) + vx];
					inside[j] = true;
					covered = true;
				}
			}
			// Only slices with a voxel inside are kept, so there can be fewer slices than the
			// mask's depth; a mask with none gives an empty region.
			if (covered) {
				region.slices.add(slice);
				region.inside.add(inside);
			}
		}
		return region;
	}

	/**
	 * E.g. "12,-1" for the whole of volume 12.
	 */
	private static String key(Region region) {
		return region.volID + "," + region.roiID;
	}

	private static MedicoDataObject generate(String featureType, Region region) {
		Matcher m;
		if ((m = THUMBNAILS.matcher(featureType)).matches()) {
			int w = Integer.parseInt(m.group(1)), h = Integer.parseInt(m.group(2));
			// region.width and height are the slice's size; w and h are the thumbnail's.
			return perSlice(region, slice -> thumbnail(slice, region.width, region.height, w, h));
		}
		if ((m = HISTOGRAM.matcher(featureType)).matches())
			return vector(region, histogram(region, Integer.parseInt(m.group(1))));
		if ((m = PHOGS.matcher(featureType)).matches()) {
			// The threshold's integer and fraction digits: phogs0_1_8_2 means threshold 0.1, 8
			// bins, levels 0 to 2.
			double threshold = Double.parseDouble(m.group(1) + "." + m.group(2));
			int bins = Integer.parseInt(m.group(3)), levels = Integer.parseInt(m.group(4));
			return perSlice(region, slice -> phog(slice, region.width, region.height, threshold, bins, levels));
		}
		throw new IllegalArgumentException("Unknown feature type '" + featureType + "'");
	}

	/** one vector per slice of the region, in slice order */
	private static MedicoMultiInstanceObject<MedicoFeatureVector> perSlice(Region region, Function<short[], double[]> feature) {
		// An empty region gives an object with no instances.
		List<MedicoFeatureVector> instances = new ArrayList<MedicoFeatureVector>();
		for (short[] slice : region.slices)
			instances.add(vector(region, feature.apply(slice)));
		return new MedicoMultiInstanceObject<MedicoFeatureVector>(key(region), instances, region.volID, region.roiID);
	}

	private static MedicoFeatureVector vector(Region region, double[] values) {
		return new MedicoFeatureVector(key(region), values, region.volID, region.roiID);
	}

	private static double[] thumbnail(short[] slice, int width, int height, int w, int h) {
		float[] pixels = new float[slice.length];
		for (int i = 0; i < slice.length; i++)
			pixels[i] = slice[i];
		// true averages when downsizing; the result holds w*h values, row by row.
		float[] scaled = (float[])new FloatProcessor(width, height, pixels).resize(w, h, true).getPixels();
		double[] values = new double[scaled.length];
		for (int i = 0; i < scaled.length; i++)
			values[i] = scaled[i];
		return values;
	}

	/** bins over the intensity range, or over the voxels' own minimum and maximum where there is none */
	private static double[] histogram(Region region, int bins) {
		int min, max;
		short[] range = region.intensityRange;
		// The stored range is used only when it is increasing; otherwise the range is scanned over
		// the voxels inside.
		if ((range != null) && (range[0] < range[1])) {
			min = range[0];
			max = range[1];
		} else {
			min = Integer.MAX_VALUE;
			max = Integer.MIN_VALUE;
			for (int s = 0; s < region.slices.size(); s++) {
				short[] slice = region.slices.get(s);
				boolean[] inside = region.inside.get(s);
				for (int i = 0; i < slice.length; i++) {
					if ((inside == null) || inside[i]) {
						min = Math.min(min, slice[i]);
						max = Math.max(max, slice[i]);
					}
				}
			}
		}
		double[] histogram = new double[bins];
		long count = 0;
		for (int s = 0; s < region.slices.size(); s++) {
			short[] slice = region.slices.get(s);
			boolean[] inside = region.inside.get(s);
			for (int i = 0; i < slice.length; i++) {
				if ((inside != null) && !inside[i])
					continue;
				// E.g. min 0, max 2000, 100 bins: 1000 falls in bin 50, and 2000 gives 100, which
				// is clamped to 99. Values outside a stored range go to the end bins; when max
				// equals min, all go to bin 0.
				int bin = (max > min) ? (int)((double)(slice[i] - min) * bins / (max - min)) : 0;
				histogram[Math.max(0, Math.min(bins - 1, bin))]++;
				count++;
			}
		}
		// With no voxel inside, count is 0 and the histogram stays all zeros instead of being
		// divided by 0.
		for (int i = 0; (count > 0) && (i < bins); i++)
			histogram[i] /= count;
		return histogram;
	}

	/** pyramid histogram of oriented gradients of one slice, levels 0..levels, normalised to sum 1 */
	private static double[] phog(short[] slice, int width, int height, double threshold, int bins, int levels) {
		double[] magnitude = new double[slice.length];
		int[] orientation = new int[slice.length];
		double largest = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = (y * width) + x;
				// Central differences, one-sided at the borders: at x = 0, gx is slice[1] -
				// slice[0].
				double gx = slice[(y * width) + Math.min(x + 1, width - 1)] - slice[(y * width) + Math.max(x - 1, 0)];
				double gy = slice[(Math.min(y + 1, height - 1) * width) + x] - slice[(Math.max(y - 1, 0) * width) + x];
				magnitude[i] = Math.sqrt((gx * gx) + (gy * gy));
				double angle = Math.toDegrees(Math.atan2(gy, gx));
				// Folds the angle into [0,180), so opposite gradients share a bin: -45 becomes
				// 135.
				angle = ((angle % 180) + 180) % 180;
				// The clamp keeps an angle that rounds up to bins in the last bin.
				orientation[i] = Math.min(bins - 1, (int)(angle * bins / 180));
				largest = Math.max(largest, magnitude[i]);
			}
		}
		int length = 0;
		// Level l has 4^l cells of bins values: 8 bins over levels 0 to 2 give 8 + 32 + 128 = 168.
		for (int l = 0; l <= levels; l++)
			length += bins << (2 * l);
		double[] phog = new double[length];
		double sum = 0;
		int start = 0;
		for (int l = 0; l <= levels; l++) {
			int cells = 1 << l;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = (y * width) + x;
					// Only gradients above threshold times the largest count; a flat slice has
					// largest 0, so none count and the vector stays all zeros.
					if (magnitude[i] <= threshold * largest)
						continue;
					// Row-major cell on a cells x cells grid: at level 1 in a 64 x 64 slice, pixel
					// (40,10) is cell 1.
					int cell = ((y * cells / height) * cells) + (x * cells / width);
					phog[start + (cell * bins) + orientation[i]] += magnitude[i];
					sum += magnitude[i];
				}
			}
			start += bins * cells * cells;
		}
		// Every counted pixel adds to each level once, so after this each level sums to
		// 1/(levels+1).
		for (int i = 0; (sum > 0) && (i < length); i++)
			phog[i] /= sum;
		return phog;
	}
}
